package com.garlabex.rahayauchungumarioonyimbompya;

import android.content.Context;

/**
 * The app's label, as the manifest gives it.
 */
final class AppLabel
{
    private AppLabel()
    {
    }

    /**
     * @return The string resource of the app's label, or 0 if the label is plain text.
     */
    static int getLabelResId(Context context)
    {
        // This is 0 when the manifest gives the label as literal text.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @param resId The label's string resource; 0 or -1 reads the label from the manifest instead.
     * @return The app's label.
     */
    static String getLabel(Context context, int resId)
    {
        // Only positive values are taken as resource ids, so 0 and -1 both fall through.
        if (resId > 0)
            return context.getString(resId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
