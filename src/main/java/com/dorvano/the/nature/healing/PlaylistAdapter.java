package com.dorvano.the.nature.healing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a station's playlist, one row per track with its title, description and state: the
 * current track's player state, else its cache state. A click reports the row to the screen; a
 * long press opens the row's context menu, which the screen fills and to which the adapter adds
 * the playback and cache entries the row's state allows. As in the screen's entries, the group id
 * is the action and the item id the track's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the row's adapter position at click time; it can be RecyclerView.NO_POSITION (-1)
     * if the row is being removed.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds its own entries, so the screen's entries come first in the
     * menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache that the screens select; its records hold each track's download state.
     */
    private static final String CACHE_NAME = "audio_cache.dat";
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * Looks up the three text views once per row view, so binding only sets their text.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_title);
            description = (TextView) itemView.findViewById(R.id.audio_description);
            status = (TextView) itemView.findViewById(R.id.audio_status);
        }
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Redraws every row. Null is accepted and shows an empty list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return The track at this position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No rows while no playlist is set, so binding never runs without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        // The position is read from the holder when the click happens, not captured at bind time,
        // so it stays correct after rows move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A screen without a menu listener has no context menu on its rows.
        if (menuListener == null) {
            // Without a menu listener, no context-menu listener is set, so a long press opens
            // nothing.
            return holder;
        }
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Read when the menu opens, for the same reason as the click position.
                int position = holder.getAdapterPosition();
                menuListener.onCreateItemContextMenu(menu, position);
                // Added after the screen's entries, and only for a position that still has a
                // track.
                addTrackActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Not null-checked: rows exist only while a playlist is set.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        int status = getStatusText(position, item);
        // A status of 0 means nothing to show, so the text is set empty rather than left from a
        // recycled row.
        holder.status.setText(status != 0 ? context.getString(status) : "");
    }

    private CacheItem getCacheItem(AudioItem item) {
        // With no cache map, every track reads as the empty record, so it shows no download
        // status.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_NAME);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private boolean isCurrent(int position, AudioService.PlaybackState state) {
        // True only for the current index with the player in exactly this state.
        return playlist.isCurrentIndex(position) && playlist.playerState == state;
    }

    /**
     * The current track shows its player state; another track its download state.
     */
    private int getStatusText(int position, AudioItem item) {
        // Player state wins over cache state for the current track; in any other player state it
        // falls through to its cache state.
        if (isCurrent(position, AudioService.PlaybackState.Playing)) {
            return R.string.status_playing;
        } else if (isCurrent(position, AudioService.PlaybackState.Paused)) {
            return R.string.status_paused;
        } else if (isCurrent(position, AudioService.PlaybackState.Preparing)) {
            return R.string.status_buffering;
        }
        CacheItem cached = getCacheItem(item);
        // An active or queued job is checked before the downloaded flag, so it shows even over an
        // earlier completed download.
        if (cached.state == CacheItem.CacheState.DOWNLOADING) {
            return R.string.status_downloading;
        } else if (cached.state == CacheItem.CacheState.QUEUED) {
            return R.string.status_queued;
        } else if (cached.downloaded) {
            return R.string.status_cached;
        }
        return 0;
    }

    /**
     * Adds the entries for the row's state: play, or pause / resume and stop for the current track;
     * for a downloadable track, download (and play), cancel, reset after a failed download, or
     * remove from the cache.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // A row without a track gets only the screen's entries.
        if (item == null) {
            return;
        }
        // A current track that is only preparing gets "play", like any other track.
        if (isCurrent(position, AudioService.PlaybackState.Playing)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else if (isCurrent(position, AudioService.PlaybackState.Paused)) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Live streams and non-downloadable tracks get only the playback entries.
        if (!item.isDownloadable() || item.type.isLiveStream()) {
            return;
        }
        CacheItem cached = getCacheItem(item);
        // A queued or running download offers only cancel.
        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cached.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
        } else {
            // Reset appears only after a failed or cancelled download, and always ahead of the two
            // download entries.
            if (cached.state == CacheItem.CacheState.ERROR || cached.state == CacheItem.CacheState.CANCELLED) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
            }
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }
}
