package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content-ad service: no ad network is configured, so no ad is ever shown and the ad
 * container is left empty and hidden.
 */
final class AdManager
{
    private AdManager()
    {
    }

    /**
     * Shows the content ad in the container; with no ad network the container stays empty and is hidden.
     * @param container The ad container, or null.
     */
    static void showContentAd(Activity activity, LinearLayout container)
    {
        // A null container is allowed, and then nothing happens.
        if (container != null)
        {
            // Emptied and set to GONE, so the container takes no room in the layout.
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the loaded ads; with no ad network nothing is loaded, so there is nothing to refresh.
     */
    static void refresh()
    {
    }
}
