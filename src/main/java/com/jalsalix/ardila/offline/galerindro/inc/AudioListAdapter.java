/*
 * Binds each track of the held playlist to a row inflated from audio_track_row. The row shows the
 * title, falling back to the URL, and the description, which is hidden when empty. The row at the
 * playlist's current index is activated, tinted and set in bold. That look is read only at bind
 * time, so rows change only when they are rebound. Each row's holder passes taps and context-menu
 * creation to the two listeners, together with the row's adapter position.
 */
package com.jalsalix.ardila.offline.galerindro.inc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks: title and description, the current track marked. A tap plays the
 * track, a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int itemIndex);
    }

    /**
     * The background of the current track's row.
     */
    private static final int CURRENT_ROW_COLOR = 0x403F51B5;

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, which shows no rows; onBindViewHolder is then never reached.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size as well as in its current
        // index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An untitled track shows its URL instead, so a row never has an empty title when the URL
        // is set.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        holder.titleView.setText(title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.descriptionView.setText(hasDescription ? item.description : "");
        // GONE rather than just empty text, so a row without a description takes no space.
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Background and typeface are set in both cases because a recycled holder keeps the look
        // of the row it showed before.
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // The holder is its own listener, so the position is read when the event fires, not
            // when the row was bound.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing;
            // the listener gets it unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
