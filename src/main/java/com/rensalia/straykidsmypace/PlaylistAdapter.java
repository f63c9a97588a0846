/*
 * Binds each Playlist index to one row: getItemCount and onBindViewHolder read the shared Playlist
 * directly, and clicks and context-menu requests are passed on to the two listeners as adapter
 * positions. The adapter keeps no copy of the tracks, so when the playlist's current index or
 * playerState changes, the owner must call a notify method before rows refresh; setPlaylist
 * refreshes everything.
 */
package com.rensalia.straykidsmypace;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist. The current track is shown bold, with an icon for the player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null without a playlist or for an invalid index. */
    public AudioItem getItem(int index) {
        if (playlist == null) return null;
        return playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutResId, parent, false);
        // Declared final so the listeners read the holder's position at click time rather than at
        // creation, since that position changes as rows are recycled.
        final TrackViewHolder holder = new TrackViewHolder(row);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update is
                // pending, so the listener must accept -1.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });

        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same position lookup as the click, so the menu refers to the row's
                // current index, which may be -1.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The position lies below getItemCount, so it is a valid index and getItem returns an item
        // here.
        AudioItem item = playlist.getItem(position);

        if (TextUtils.isEmpty(item.title)) {
            // An empty or null title shows a placeholder string instead of a blank line.
            holder.title.setText(R.string.track_has_no_title);
        } else {
            holder.title.setText(item.title);
        }
        holder.description.setText(item.description);

        // Compared with the raw current index, so with -1 no row is bold.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // The state icon shows only on the current row, and only while a track is loaded.
        int iconResId = 0;
        if (current) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    // Preparing and Playing share the play icon; every other state leaves
                    // iconResId at 0.
                    iconResId = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    iconResId = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }

        if (iconResId != 0) {
            holder.state.setImageResource(iconResId);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so the row layout does not shift, and a recycled
            // row that showed an icon is hidden again.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;

        public TrackViewHolder(View row) {
            super(row);
            // The row layout given to the adapter must contain these three ids.
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
