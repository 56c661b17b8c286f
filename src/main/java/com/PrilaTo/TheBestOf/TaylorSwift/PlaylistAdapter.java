/*
 * Adapts a Playlist to a RecyclerView: item count and rows come from the playlist held now, and
 * setPlaylist swaps it and redraws every row. Each RowHolder forwards a tap to the click listener
 * and a long press to the menu listener, then appends cache entries via addCacheEntries. The
 * menu's group id tells which action was picked, and the row's adapter position is passed as the
 * item id.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks with the row layout given: title and description, the current track
 * marked. A tap plays the track; a long press opens the row's context menu, filled by the screen
 * and then, while caching is on, with the download entries (groups 11 to 19) that fit the track
 * on the screens that handle them.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** The cache file the screens keep their downloads in. */
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Background for the current track's row; every other row gets 0, which clears the color a
     * recycled row may still carry.
     */
    static final int CURRENT_ROW_COLOR = 0xFFBBDEFB;

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Fills the context menu before the cache entries are appended, so the screen's own entries
     * come first.
     */
    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; the count is then 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, because the new playlist can differ in size and in its current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Bold title, activated state and background all follow the same flag, so a reused row
        // drops the old marking.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
    }

    /** Adds the download entries that fit the track's place in the cache. */
    void addCacheEntries(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null || !CachePreferences.isCacheEnabled()) return;
        // With no cache map the track counts as empty, so it gets the download entries.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        CacheItem cached = map != null ? map.getItem(item.uri) : CacheItem.empty();
        // Live streams and tracks that can't be cached get no download entries, only play, pause,
        // stop or reset.
        if (item.isCacheable() && !item.source.isLiveStream()) {
            if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.downloaded) {
                menu.add(15, index, 0, R.string.audio_context_menu_play);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        // A downloaded track already has Play in group 15, so group 14 only appears for one that
        // isn't downloaded. Example: an undownloaded cacheable track that isn't playing gets 11,
        // 12 and 14; the playing downloaded one gets 15, 19, 16 and 17.
        if (playlist.isCurrentIndex(index) && playlist.state == AudioService.State.Playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        } else if (!cached.downloaded) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        // A saved position above zero adds the reset entry to whichever entries came before.
        if (cached.progress > 0)
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int index = getAdapterPosition();
            menuListener.onCreateTrackContextMenu(menu, index);
            // Audio575158 offers track info only.
            if (!(menuListener instanceof Audio575158)) addCacheEntries(menu, index);
        }
    }
}
