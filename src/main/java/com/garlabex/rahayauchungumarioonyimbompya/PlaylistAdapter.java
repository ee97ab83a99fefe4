package com.garlabex.rahayauchungumarioonyimbompya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: its title and description, and on the current track a mark for playing or
 * paused. A tap plays the row; a long press opens the row's context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Fills the context menu of a row.
     */
    public interface ContextMenuCreator
    {
        /**
         * @param index The row's position; menu items take it as their item id.
         */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Told of a tap on a row.
     */
    public interface ItemClickListener
    {
        void onItemClick(int index);
    }

    /**
     * A row's views and the position it shows.
     */
    static final class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title, description;

        final ImageView state;

        /**
         * Stays -1 until the row is first bound. The listeners read it when they fire, so a
         * recycled row reports the position it shows now.
         */
        int position = -1;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;

    private final ContextMenuCreator menuCreator;

    private final ItemClickListener clickListener;

    private final int rowLayout;

    private Playlist playlist;

    /**
     * @param playlist The items to show, or null for none.
     * @param rowLayout The layout of a row, with row_title, row_description and row_state.
     */
    PlaylistAdapter(Context context, ContextMenuCreator menuCreator, ItemClickListener clickListener,
            Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.menuCreator = menuCreator;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows the playlist in place of the current one.
     * @param playlist The items to show, or null for none.
     */
    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list is redrawn, because the old and new playlists may differ in size and
        // order.
        notifyDataSetChanged();
    }

    /**
     * @return The AudioItem at the position, or null.
     */
    Object getItem(int index)
    {
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The listeners are attached once per holder, not on each bind. They read holder.position
        // when they fire, never the position the row was created for.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickListener.onItemClick(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menuCreator.onCreateItemContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        holder.position = position;
        // Runs only while getItemCount is above 0, which needs a non-null playlist. A null item
        // clears the title and the description.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description hides its line, so the title has the row to itself.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // 0 means no mark. Preparing shows the play mark like Playing, and every other state shows
        // none.
        int mark = 0;
        if (position == playlist.currentIndex())
        {
            switch (playlist.playerState)
            {
                case Preparing:
                case Playing:
                    mark = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    mark = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        // The image is always set or cleared, because a recycled row may still carry the mark of
        // the row it showed before.
        if (mark != 0)
            holder.state.setImageResource(mark);
        else
            holder.state.setImageDrawable(null);
    }
}
