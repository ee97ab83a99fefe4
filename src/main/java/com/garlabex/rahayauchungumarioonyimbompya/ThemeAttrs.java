package com.garlabex.rahayauchungumarioonyimbompya;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme.
 */
final class ThemeAttrs
{
    /**
     * The text colours of a style.
     */
    static final class ThemeColors
    {
        /**
         * Primary and secondary text colours; null where the style sets none.
         */
        final ColorStateList textColor, secondaryTextColor;

        ThemeColors(ColorStateList textColor, ColorStateList secondaryTextColor)
        {
            this.textColor = textColor;
            this.secondaryTextColor = secondaryTextColor;
        }
    }

    private ThemeAttrs()
    {
    }

    /**
     * @return The colour the theme gives the attribute, or 0 if it gives none.
     */
    static int resolveColor(Context context, int attr)
    {
        // Read against the context's theme, and 0 is what the call gives when the attribute is
        // unset.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        // The colour is read first, because the array must not be used once recycled.
        values.recycle();
        return color;
    }

    /**
     * @return The resource (such as a style) the theme's attribute refers to, or 0 if none.
     */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // true follows references to the final resource. An attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The text colours the style sets.
     */
    static ThemeColors getThemeColors(Context context, int themeResId)
    {
        // The attributes must be in ascending order.
        TypedArray values = context.obtainStyledAttributes(themeResId,
                new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
        // Indexes 0 and 1 follow the order of the attribute array above.
        ThemeColors colors = new ThemeColors(values.getColorStateList(0), values.getColorStateList(1));
        values.recycle();
        return colors;
    }

    /**
     * @return The primary text colour, or 0 if the style sets none.
     */
    static int getTextColor(ThemeColors colors)
    {
        // getDefaultColor gives the colour for the default state and ignores states such as
        // pressed or disabled.
        return colors.textColor != null ? colors.textColor.getDefaultColor() : 0;
    }

    /**
     * @return The secondary text colour, or the fallback if the style sets none.
     */
    static int getSecondaryTextColor(ThemeColors colors, int fallback)
    {
        return colors.secondaryTextColor != null ? colors.secondaryTextColor.getDefaultColor() : fallback;
    }
}
