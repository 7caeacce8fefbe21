/*
 * Runs the settings screen against an HTTP server on a free local port and checks what
 * WallpaperLoadTask does with the answers. Each test points the photolock.server property at its
 * server through serve, then builds SettingActivity so the fetch runs, and inspects
 * AppConfig.appList, the preferences or later screens. AsyncTask bodies run inline, and static
 * state is reset before and after each test, so no test sees another test's lists.
 */
package com.privolor.photo.lock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubserver.AppServer;

import static com.privolor.photo.lock.activity.TestSupport.idle;
import static com.privolor.photo.lock.activity.TestSupport.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app list and HD wallpapers that WallpaperLoadTask fetches from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
    /**
     * Holds the image files that AppServer serves; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void setUp() {
        // appList is static and outlives a test, so it starts at null each time.
        AppConfig.appList = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Without clearing, later tests in the same JVM would still use the stopped server's
        // address.
        System.clearProperty("photolock.server");
        AppConfig.appList = null;
    }

    private void serve(HttpServer started) {
        server = started;
        // Servers are bound to port 0, so the real port is read back from the bound address.
        System.setProperty("photolock.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void image(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        TestSupport.picture(width, height, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Two app icons and one 36x64 magenta wallpaper; the tests expect AppServer to list them as
     * two apps and one HD wallpaper.
     */
    private void serveFolder() throws Exception {
        File root = folder.getRoot();
        image(new File(root, "apps/com.example.alpha.png"), 8, 8, Color.GREEN);
        image(new File(root, "apps/com.example.beta.png"), 8, 8, Color.BLUE);
        image(new File(root, "wallpapers/hd1.png"), 36, 64, Color.MAGENTA);
        serve(AppServer.start(root, 0));
    }

    /** A server that answers every list with the same body. */
    private void serveBody(final String body) throws Exception {
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 200 answer, so both lists read body.
        fixed.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        serve(fixed);
    }

    private static SettingActivity settings() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void theExitDialogListsTheServedAppsAndARowOpensItsRedirect() throws Exception {
        serveFolder();
        SettingActivity activity = settings();
        assertEquals(2, AppConfig.appList.length());

        // Back on the settings screen opens the exit dialog that holds the app list.
        activity.onBackPressed();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listAdApp);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.viewExtra).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("beta", ((TextView) row.findViewById(R.id.txtAdAppTitle)).getText().toString());
        assertEquals("com.example.beta", ((TextView) row.findViewById(R.id.txtAdAppPackage)).getText().toString());

        list.performItemClick(row, 1, 1);
        AlertDialog redirect = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("beta", TestSupport.title(redirect));
        redirect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store;
        // Skips the other activities the settings screen started, stopping at the first
        // ACTION_VIEW intent or when none remain.
        while ((store = shadowOf(activity).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
        }
        assertTrue(store.getData().toString().endsWith("details?id=com.example.beta"));
    }

    @Test
    public void aFailedOrUnparsableAnswerLeavesTheListsAlone() throws Exception {
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "hd_wallpaper_array", "[\"http://old\"]");
        // The first body is valid JSON with success 0 and empty lists, and the second is not JSON
        // at all; neither may replace the stored values.
        for (String body : new String[]{"{\"success\":0,\"app_list\":[],\"img_list\":[]}", "<html>garbage</html>"}) {
            serveBody(body);
            settings();
            assertNull(body, AppConfig.appList);
            assertEquals(body, "[\"http://old\"]", pref("hd_wallpaper_array"));
            // Stopped here so the next iteration can start its own server; tearDown stops the last
            // one.
            server.stop(0);
        }
    }

    @Test
    public void theAppWallpapersOfferBundledAndServedOnesAndAPickIsUsedEverywhere() throws Exception {
        serveFolder();
        settings();
        SelectAppWallpaperActivity activity = Robolectric.buildActivity(SelectAppWallpaperActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gridAppWallpaper);
        assertEquals(AppConfig.wallpapers.length + 1, grid.getAdapter().getCount());

        // Position 3 is taken from the bundled set, so the wallpaper applies at once and the
        // checks need no waiting.
        grid.performItemClick(null, 3, 3);
        assertEquals(pref("set_bit_wallpaper_app"), pref("set_bit_wallpaper_all"));
        assertEquals(3, PrefUtil.getInt(activity, PrefUtil.KEY_POSITION, -1));
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockStylePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(3, preview.getIntExtra("position", -1));

        // The first served tile comes right after the bundled ones, at index wallpapers.length.
        final int served = AppConfig.wallpapers.length;
        grid.performItemClick(null, served, served);
        // The served image loads asynchronously, so the test waits until KEY_POSITION holds the
        // served index.
        TestSupport.idleUntil(() -> PrefUtil.getInt(activity, PrefUtil.KEY_POSITION, -1) == served);
        Bitmap stored = LockScreenActivity.decodeBitmap(pref("set_bit_wallpaper_all"));
        assertEquals(Color.MAGENTA, stored.getPixel(5, 5));
        assertEquals(pref("set_bit_wallpaper_app"), pref("set_bit_wallpaper_all"));

        // The same stored string must show on the wallpaper chooser and as the lock-screen
        // background.
        SelectWallpaperActivity wallpapers = Robolectric.buildActivity(SelectWallpaperActivity.class).setup().get();
        Bitmap tile = ((BitmapDrawable) ((android.widget.ImageView) wallpapers.findViewById(R.id.imgViewSelectApp)).getDrawable()).getBitmap();
        assertEquals(Color.MAGENTA, tile.getPixel(5, 5));
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        Bitmap background = ((BitmapDrawable) lock.rootLayout.findViewById(R.id.ll_app_bg).getBackground()).getBitmap();
        assertEquals(Color.MAGENTA, background.getPixel(5, 5));
    }

    @Test
    public void thePreviewShowsTheStoredWallpaperAndApplyStoresTheBlur() throws Exception {
        // An empty body makes every fetch fail to parse, so nothing from the server affects the
        // preview.
        serveBody("");
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "set_bit_wallpaper_all",
                SelectWallpaperActivity.encodeBitmap(TestSupport.picture(90, 160, Color.BLUE)));
        ActivityController<LockStylePreviewActivity> controller = Robolectric.buildActivity(LockStylePreviewActivity.class).setup();
        LockStylePreviewActivity activity = controller.get();
        Bitmap shown = ((BitmapDrawable) activity.findViewById(R.id.linSlideBg).getBackground()).getBitmap();
        assertEquals(90, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(45, 80));

        ((android.widget.SeekBar) activity.findViewById(R.id.seekBarStyleBlur)).setProgress(7);
        activity.findViewById(R.id.imgLockStyleYes).performClick();
        assertEquals(7f, PrefUtil.getFloat(activity, "lock_wallpaper_blur_radious", 0f), 0f);
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Waits up to 2 s for the clock thread, which must end once the activity is destroyed.
        activity.clockThread.join(2000);
        assertFalse("the clock stops with the screen", activity.clockThread.isAlive());
    }
}
