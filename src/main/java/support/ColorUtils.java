package support;

import android.graphics.Color;

public class ColorUtils {
    /** The colour with its red, green and blue each lowered by the given fraction (0 to 1). */
    public static int darken(int color, double fraction) {
        double keep = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
