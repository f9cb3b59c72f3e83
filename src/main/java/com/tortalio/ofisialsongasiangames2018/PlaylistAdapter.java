/*
 * Shows a playlist's tracks in a RecyclerView, with one row per track filled from the row layout's
 * text1 and text2 views and the playlist's current track highlighted. Each row's holder passes
 * taps and context-menu requests to the two listeners given at construction, along with the row's
 * adapter position. The playlist may be null or replaced later through setPlaylist, and the row
 * count follows it.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows each track of a playlist as a row with its title and description, and marks the current
 * track. A tap plays the row's track, and a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Gets the adapter position of a tapped row.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Fills a row's context menu, given the menu and the row's adapter position.
     */
    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * ARGB colour for the current row; the top byte 0x40 makes it about a quarter opaque, so the
     * row's content still shows through.
     */
    private static final int CURRENT_ROW_COLOR = 0x401E88E5;

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * The row layout must hold TextViews with ids android.R.id.text1 and text2, because
     * TrackHolder looks them up by those ids.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports 0 rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the new items and the new current-row highlight both show.
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives an empty list rather than an error.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Both the activated state and the background are set on every bind because holders are
        // reused. If the transparent branch were dropped, a recycled row would keep an earlier
        // row's highlight.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    /**
     * A non-static inner class, so each holder can reach the adapter's two listeners.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at tap time, which may differ from the
            // position it was bound at if items moved since.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
