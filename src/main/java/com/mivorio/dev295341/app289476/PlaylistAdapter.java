/*
 * Binds each track of the current Playlist to an inflated row and highlights the row at the
 * playlist's current index. Taps and context-menu requests from a row are passed to the two
 * listeners with the row's adapter position. The playlist can be swapped at any time with
 * setPlaylist, which rebinds every row.
 */
package com.mivorio.dev295341.app289476;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title, description and an indicator on the current
 * track). A tap and a long press are passed on with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Called with the adapter position of the tapped row, which is also the index into the
     * playlist.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Lets the owner fill the long-press context menu for the track at the given position.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, row_description and
     * row_indicator.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because a different playlist can differ in size and in current track
        // from the old one.
        notifyDataSetChanged();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist means onBindViewHolder is only called while a playlist
        // is set.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A row with an empty description collapses that line (GONE), so the title takes the
        // space.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned whether
        // or not a row is current.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets the row's background show the current track through a
        // state-list drawable.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View indicator;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            indicator = view.findViewById(R.id.row_indicator);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than stored at bind time, so it reflects
            // later inserts or removals; NO_POSITION occurs while the row is being removed or laid
            // out, and such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
