package util;

import android.graphics.Color;

public class ColorParser {
    /** Parses "#RRGGBB" or "#AARRGGBB" (and the colour names Color knows). */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * The colour for icons and text drawn on the given background: white on a dark background,
     * near-black on a light one.
     */
    public static int getForegroundColor(String background) {
        int color = parseColor(background);
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : 0xDE000000;
    }
}
