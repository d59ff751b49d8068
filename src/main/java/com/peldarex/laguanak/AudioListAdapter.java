/*
 * Binds rows straight from the playlist and cacheManager fields and keeps no copies of its own. A
 * change to items, the current index, playerState or cache state therefore shows only after the
 * owner calls a notify method; setPlaylist is the one path that notifies by itself. A row never
 * holds its item, only its position.
 */
package com.peldarex.laguanak;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item. The current item has a bold title and a play or pause mark that
 * follows the playlist's player state; a downloading or downloaded item says so at the end. A tap
 * reports the row to OnTrackClickListener; a long press opens the window's context menu, filled by
 * OnTrackContextMenuListener, so the chosen item reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Read on every bind; assigning it directly skips the refresh that setPlaylist makes.
     */
    public Playlist playlist;
    // Tells each row whether its item is downloading or downloaded; null shows no cache state
    public CacheManager cacheManager;
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The playlist must not be null, because counting and binding both dereference it.
        return playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        // A null or empty title shows the track_has_no_title string instead of a blank row.
        if (item.title != null && item.title.length() > 0) {
            holder.title.setText(item.title);
        } else {
            holder.title.setText(R.string.track_has_no_title);
        }
        // Both weights are set on every bind because a recycled row keeps its last typeface.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        // Stays empty for a row that is not current, and for the current row when the player is
        // Stopped.
        String mark = "";
        if (current) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    mark = "\u25B6";
                    break;
                case Paused:
                    mark = "\u275A\u275A";
                    break;
                default:
                    break;
            }
        }
        holder.marker.setText(mark);

        // DOWNLOADING wins over the downloaded flag; an item that is neither gets an empty mark,
        // which also clears a reused row.
        String cacheMark = "";
        if (cacheManager != null) {
            if (cacheManager.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                cacheMark = context.getString(R.string.downloading);
            } else if (cacheManager.isCached(item.uri)) {
                cacheMark = context.getString(R.string.downloaded);
            }
        }
        holder.cacheMarker.setText(cacheMark);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView marker;
        final TextView cacheMarker;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            marker = itemView.findViewById(R.id.row_marker);
            cacheMarker = itemView.findViewById(R.id.row_cache_marker);

            // The position is read when the event comes, so it follows moved rows
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be handed RecyclerView.NO_POSITION (-1) while an adapter
                    // update is pending.
                    clickListener.onTrackClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Runs while the view's context menu is being built, so items added here
                    // belong to the menu for this row.
                    contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
