/*
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager (no support-library
 * artifact is served here): the vertical layout of the stand-in RecyclerView, through which the app scrolls
 * the list and reads its scroll position.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Vertical list layout; works on the RecyclerView it is set on.
 */
public class LinearLayoutManager
{
    /**
     * The view this layout is set on; null until RecyclerView.setLayoutManager.
     */
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context)
    {
    }

    /**
     * Scrolls so that the row at the position is at the top, as far as the list allows.
     */
    public void scrollToPosition(int position)
    {
        if (recyclerView != null)
            recyclerView.scrollToRow(position);
    }

    /**
     * The position of the first row shown whole, or RecyclerView.NO_POSITION.
     */
    public int findFirstCompletelyVisibleItemPosition()
    {
        return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : RecyclerView.NO_POSITION;
    }
}
