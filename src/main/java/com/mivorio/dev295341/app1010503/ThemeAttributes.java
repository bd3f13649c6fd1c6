package com.mivorio.dev295341.app1010503;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from theme attributes, used to tint the episode controls after the toolbar theme.
 * Each method returns 0 when nothing resolves.
 */
public class ThemeAttributes {
    /**
     * Light and dark text; neither is -1 (Color.WHITE), which the screens read as "no colour".
     */
    private static final int LIGHT_TEXT = 0xdfffffff;
    private static final int DARK_TEXT = 0xdf000000;

    /**
     * The resource (e.g. a style) a theme attribute points to.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The toolbar's background: colorPrimary as seen through the style laid over the context's theme.
     */
    public static int getBackgroundColor(Context context, int styleRes) {
        TypedValue value = new TypedValue();
        if (createThemedContext(context, styleRes).getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }

    /**
     * Light text on a dark colour, dark text on a light one.
     */
    public static int getContrastingColor(int color) {
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness < 128 ? LIGHT_TEXT : DARK_TEXT;
    }
}
