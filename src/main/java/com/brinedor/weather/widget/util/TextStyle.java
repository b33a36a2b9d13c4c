package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class TextStyle {

    /**
     * The typeface of the temperature text: the system's, no font file.
     */
    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }
}
