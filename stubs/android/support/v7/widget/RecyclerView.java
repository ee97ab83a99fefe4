/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView (no support-library artifact is
 * served here): a vertically scrolling view that holds one row view per adapter position. Rows are created
 * through the adapter's onCreateViewHolder, filled through its onBindViewHolder, and filled again on
 * notifyDataSetChanged. The rows sit in one vertical LinearLayout, the only child of this ScrollView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list of the rows an Adapter provides.
 */
public class RecyclerView extends ScrollView
{
    /**
     * No position: no row, or none that fits.
     */
    public static final int NO_POSITION = -1;

    /**
     * Provides the rows: creates a holder for a row view and binds a position's data into it.
     */
    public abstract static class Adapter<VH extends ViewHolder>
    {
        /**
         * The view showing this adapter's rows, or null.
         */
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Redraws every row from the adapter's current data.
         */
        public final void notifyDataSetChanged()
        {
            // Rows are rebound at once here, unlike the support RecyclerView, which rebinds them
            // on its next layout pass.
            if (recyclerView != null)
                recyclerView.bindRows();
        }
    }

    /**
     * Holds one row view.
     */
    public abstract static class ViewHolder
    {
        public final View itemView;

        public ViewHolder(View itemView)
        {
            this.itemView = itemView;
        }
    }

    private final LinearLayout rows;

    /**
     * One holder per shown row, in row order.
     */
    private final List<ViewHolder> holders = new ArrayList<>();

    private Adapter<?> adapter;

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The rows scroll inside this view, so its own size never follows the adapter's data and is always
     * fixed: the hint changes nothing here.
     */
    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager)
    {
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    /**
     * Shows the adapter's rows in place of the previous adapter's.
     */
    public void setAdapter(Adapter adapter)
    {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null)
            adapter.recyclerView = this;
        bindRows();
    }

    /**
     * Makes one row per adapter position, reusing the rows already there, and binds each.
     */
    @SuppressWarnings("unchecked")
    private void bindRows()
    {
        Adapter<ViewHolder> rowAdapter = (Adapter<ViewHolder>) adapter;
        int count = rowAdapter != null ? rowAdapter.getItemCount() : 0;
        while (holders.size() > count)
        {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        // Every position gets its own row view, unlike the support RecyclerView, which creates
        // views only for the rows on screen.
        for (int position = 0; position < count; position++)
        {
            if (position == holders.size())
            {
                ViewHolder holder = rowAdapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            rowAdapter.onBindViewHolder(holders.get(position), position);
        }
    }

    /**
     * Scrolls the row at the position to the top once the rows are laid out.
     */
    void scrollToRow(final int position)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (position >= 0 && position < rows.getChildCount())
                    scrollTo(0, rows.getChildAt(position).getTop());
            }
        });
    }

    /**
     * The position of the first row that lies wholly in the visible part, or NO_POSITION.
     */
    int firstCompletelyVisibleRow()
    {
        int top = getScrollY();
        int bottom = top + getHeight();
        for (int position = 0; position < rows.getChildCount(); position++)
        {
            View row = rows.getChildAt(position);
            if (row.getTop() >= top && row.getBottom() <= bottom)
                return position;
        }
        return NO_POSITION;
    }
}
