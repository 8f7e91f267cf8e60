/*
 * Replacement for the colour picker library's OnColorSelectedListener (the library is not served
 * from Maven Central).
 */
package com.flask.colorpicker;

public interface OnColorSelectedListener {

    void onColorSelected(int selectedColor);
}
