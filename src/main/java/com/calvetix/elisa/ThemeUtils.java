package com.calvetix.elisa;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Theme lookups for the toolbar and music-control colours.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the attribute points to in the context's theme, or 0 when none. */
    static int getAttrResId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }

    /** The context's theme with the given theme (an overlay such as the toolbar's) applied on top. */
    static Resources.Theme resolveThemeRes(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme untouched by the overlay.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, used for the active icons and texts. */
    static int getBaseColor(Resources.Theme theme) {
        // Falls back to white with alpha 0xdf when the theme sets no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The colour blended half-way with the theme's secondary text colour, for inactive icons. */
    static int blendColor(Resources.Theme theme, int color) {
        // Falls back to the colour itself, which leaves it unchanged.
        int other = getColor(theme, android.R.attr.textColorSecondary, color);
        int blended = 0;
        // average each 8-bit channel: alpha, red, green, blue
        for (int shift = 0; shift < 32; shift += 8) {
            // The unsigned shift stops alpha's top bit from sign-extending; for example channels
            // 0xff and 0x80 give 0xbf.
            int channel = (((color >>> shift) & 0xff) + ((other >>> shift) & 0xff)) / 2;
            blended |= channel << shift;
        }
        return blended;
    }

    /** The colour the attribute holds in the context's theme, or -1 ("none") when it is not set. */
    static int getAttrColor(Context context, int attr) {
        // -1 is also opaque white (0xffffffff), so that colour cannot be told apart from "none".
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
