/*
 * Holds one colour, set through the chainable setColor, and calls it dark when its relative
 * luminance, which runs from 0 to 1, is below the midpoint.
 */
package color;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

/**
 * Tells whether a colour is dark, from its luminance.
 */
public class ContrastChecker {
    private int color;

    public ContrastChecker(Context context) {
    }

    public ContrastChecker setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isDark() {
        // For example, black has luminance 0 and is dark, while white has 1 and is not.
        return ColorUtils.calculateLuminance(color) < 0.5;
    }
}
