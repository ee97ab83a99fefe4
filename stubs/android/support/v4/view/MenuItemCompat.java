/*
 * Stand-in for the support library's android.support.v4.view.MenuItemCompat (no support-library artifact is
 * served here), with the two calls the app makes under the names it calls them by: b starts an indeterminate
 * spinner in place of a menu item's icon, a takes it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Spinner action view for a menu item.
 */
public final class MenuItemCompat
{
    private MenuItemCompat()
    {
    }

    /**
     * Stops the spinner: the item shows its icon again.
     */
    public static void a(MenuItem item)
    {
        item.setActionView(null);
    }

    /**
     * Starts an indeterminate spinner as the item's action view.
     */
    public static void b(MenuItem item)
    {
        // The menu inflates a layout in its own themed context; the spinner is made in that context and
        // replaces the inflated view.
        item.setActionView(android.R.layout.simple_list_item_1);
        ProgressBar spinner = new ProgressBar(item.getActionView().getContext());
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }
}
