/*
 * Rows are drawn from the playlist and cache controller held in the fields, so both setters call
 * notifyDataSetChanged to redraw every row. Binding reads the item by position, formats its date
 * string, and works out the status line. For the current row that status comes from the playlist's
 * playbackState; for other rows, and for a stopped current row, it comes from the cache
 * controller's status for the item's uri. Click and long-press callbacks receive the holder's
 * adapter position, not an item.
 */
package com.mivorio.dev295341.app1010503;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a podcast playlist: title, date, and a status line that shows the playing state of the
 * current row or else the cache status of the item. A click opens the row through the
 * ItemClickListener; a long press builds its context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * The position comes from getAdapterPosition, which RecyclerView gives as NO_POSITION (-1)
     * while a row is being removed; getItem returns null for it.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0 rows.
     */
    private Playlist playlist;
    private CacheController cacheController;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, CacheController cacheController, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null detaches the rows from a cache service that is gone; they then show no cache status.
     */
    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null for an invalid position.
     */
    public Object getItem(int position) {
        // isValidIndex also turns away -1, so a null playlist or a stale position yields null
        // rather than an exception.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        if (holder.titleView != null) {
            holder.titleView.setText(item.title);
        }
        if (holder.dateView != null) {
            // If DateParser can't read the date, the raw string is shown; if the date is missing
            // or empty, the date view is hidden with GONE so it takes no space.
            String dateText = "";
            if (item.date != null && item.date.length() > 0) {
                Date date = DateParser.parse(item.date);
                dateText = date != null ? DateUtils.formatDateTime(context, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL) : item.date;
            }
            holder.dateView.setText(dateText);
            holder.dateView.setVisibility(dateText.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // playlist can't be null here, because a non-null item was returned. With currentIndex -1
        // no row is current.
        boolean isCurrent = position == playlist.getCurrentIndex();
        // The activated state lets the row layout's selectors highlight the current row.
        holder.itemView.setActivated(isCurrent);
        if (holder.statusView != null) {
            holder.statusView.setText(getStatusText(item, isCurrent));
        }
    }

    private String getStatusText(AudioItem item, boolean isCurrent) {
        AudioService.PlaybackState state = playlist.playbackState;
        // A null or Stopped state falls through to the cache status, even for the current row.
        if (isCurrent && state != null && state != AudioService.PlaybackState.Stopped) {
            switch (state) {
                case Playing:
                    return CacheItem.CacheStatus.PLAYING.getLabel(context);
                case Paused:
                    return CacheItem.CacheStatus.PAUSED.getLabel(context);
                // Every other playback state is shown as buffering.
                default:
                    return context.getString(R.string.buffering);
            }
        }
        // Live streams are never cached, so they show no cache label.
        if (cacheController != null && !item.source.isLiveStream()) {
            CacheItem.CacheStatus status = cacheController.getStatus(item.uri);
            // Like the episode status line, stopped and ready items show no label.
            if (status != CacheItem.CacheStatus.NONE && status != CacheItem.CacheStatus.READY
                    && status != CacheItem.CacheStatus.STOPPED) {
                return status.getLabel(context);
            }
        }
        return "";
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView dateView;
        final TextView statusView;

        RowHolder(View view) {
            super(view);
            // Any of these views may be absent from the row layout; the field is then null and
            // binding skips it.
            titleView = (TextView) view.findViewById(R.id.row_title);
            dateView = (TextView) view.findViewById(R.id.row_date);
            statusView = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
