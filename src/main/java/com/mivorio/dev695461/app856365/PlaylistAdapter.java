/*
 * Binds each row by reading the item and the current-index check from the playlist the adapter
 * holds, which setPlaylist may replace at any time, rebinding every row. Holders are inflated once
 * from the given layout and reused, so binding must reset every view it can change. Taps and long
 * presses go from the row holder to the two listeners given to the constructor, with the holder's
 * adapter position at the moment of the event.
 */
package com.mivorio.dev695461.app856365;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the screen's row layout: each shows the track's title and
 * description, and the current track's row also the player's state. A tap reports the row's
 * position; a long press opens the row's context menu, which the screen fills for that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports zero, so RecyclerView never binds a row against it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // No finer change is known when the whole playlist is swapped, so every visible row is
        // rebound.
        notifyDataSetChanged();
    }

    /** Null outside the playlist. */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // This zero guards onBindViewHolder, which reads playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row its layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        RowHolder row = (RowHolder) holder;
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // The state view is hidden again on other rows because holders are recycled: a holder that
        // last showed the current track would otherwise keep its state visible at a new position.
        if (playlist.isCurrentIndex(position))
        {
            row.state.setText(stateText(playlist.playerState));
            row.state.setVisibility(View.VISIBLE);
        }
        else
        {
            row.state.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a string resource id; any state other than the three named, such as a stopped one,
     * shows the stopped text.
     */
    private static int stateText(AudioService.PlayerState state)
    {
        switch (state)
        {
            case Preparing:
                return R.string.row_state_preparing;
            case Playing:
                return R.string.row_state_playing;
            case Paused:
                return R.string.row_state_paused;
            default:
                return R.string.row_state_stopped;
        }
    }

    /** Reports with the row's adapter position, which is -1 while the row is being removed. */
    private class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (TextView) view.findViewById(R.id.row_state);
            // The whole row is both the tap target and the source of the long-press context menu.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
