package com.beldanix.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points to, 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour with the alpha of the theme's secondary text colour; the primary colour
     * itself when the theme has no secondary text colour.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        int secondaryColor = resolveColor(context, android.R.attr.textColorSecondary);
        if (secondaryColor == 0) return primaryColor;
        return (secondaryColor & 0xFF000000) | (primaryColor & 0x00FFFFFF);
    }

    /**
     * The colour of a theme attribute (the default colour of a colour state list), 0 when unset.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
