// Stand-in for the app's server, which this project does not have: a small HTTP server on this
// machine that builds the app list and the HD wallpaper list from the files of a folder.
//   <folder>/apps/<package name>.png   one app each, the file is its icon
//   <folder>/wallpapers/<any image>    one HD wallpaper each
// Start: java stubs/stubserver/AppServer.java <folder> [port, default 8765]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class AppServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer server = start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one). */
    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app_list", exchange -> {
            StringBuilder apps = new StringBuilder();
            for (File icon : files(folder, "apps")) {
                String pkg = icon.getName().replaceFirst("\\.[^.]*$", "");
                String title = pkg.substring(pkg.lastIndexOf('.') + 1);
                apps.append(apps.length() == 0 ? "" : ",")
                        .append("{\"app_name\":").append(quote(title))
                        .append(",\"package_name\":").append(quote(pkg))
                        .append(",\"icon_url\":").append(quote(url(exchange, "apps", icon))).append('}');
            }
            send(exchange, 200, "application/json", ("{\"success\":1,\"app_list\":[" + apps + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/wallpaper_list", exchange -> {
            StringBuilder images = new StringBuilder();
            for (File image : files(folder, "wallpapers")) {
                images.append(images.length() == 0 ? "" : ",").append(quote(url(exchange, "wallpapers", image)));
            }
            send(exchange, 200, "application/json", ("{\"success\":1,\"img_list\":[" + images + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            File file = parts.length == 4 ? new File(new File(folder, parts[2]), parts[3]) : null;
            if (file != null && file.isFile() && !parts[3].startsWith(".")) {
                send(exchange, 200, "image/*", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static File[] files(File folder, String kind) {
        File[] files = new File(folder, kind).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String url(HttpExchange exchange, String kind, File file) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + kind + "/" + file.getName();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
