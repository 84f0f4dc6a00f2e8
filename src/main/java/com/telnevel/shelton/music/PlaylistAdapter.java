/*
 * A RecyclerView adapter over a Playlist that may be null, in which case it shows no rows. Rows
 * read the playlist when they are bound, so changes to its items or current index show only after
 * the adapter is told to rebind. Clicks and long presses go from each RowHolder to the two
 * listeners given at construction.
 */
package com.telnevel.shelton.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one title a row, with the current track in bold. A click reports
 * the row's position; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void buildItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Swapping the playlist rebinds every row.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the row layout must be a TextView, or the cast throws ClassCastException.
        return new RowHolder((TextView) LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // position is below getItemCount here, so both playlist and item are non-null.
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // Falls back to the URL when a track has no title.
        holder.text.setText(item.title != null ? item.title : item.url);
        holder.text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Also sets the activated state, which selectors in the row layout can react to.
        holder.text.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView text;

        RowHolder(TextView text) {
            super(text);
            this.text = text;
            // The holder handles its own row's clicks and menus, so the listeners are wired once
            // for each created row, not on every bind.
            text.setOnClickListener(this);
            text.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reads the position at click time, not at bind time, and gives
            // RecyclerView.NO_POSITION (-1) while the row has no position, so the listener may
            // receive -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The position is read when the menu opens and can likewise be NO_POSITION.
            menuListener.buildItemContextMenu(menu, getAdapterPosition());
        }
    }
}
