// Stand-in for the flask colour picker, which no registry serves: only the wheel type names.
package com.flask.colorpicker;

public class ColorPickerView {
    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }
}
