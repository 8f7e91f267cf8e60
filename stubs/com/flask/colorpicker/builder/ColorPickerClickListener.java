/*
 * Replacement for the colour picker library's ColorPickerClickListener: the dialog button that hands
 * on the selected colour.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {

    void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors);
}
