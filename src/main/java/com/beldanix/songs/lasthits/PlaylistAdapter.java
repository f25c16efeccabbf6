/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field,
 * and each row's holder passes taps and context-menu creation to the two listeners given at
 * construction, along with the row's adapter position. setPlaylist swaps in another playlist and
 * redraws every row, and a null playlist shows no rows. The bold title follows whatever index the
 * playlist reports as current, so the bold only moves when rows are bound again.
 */
package com.beldanix.songs.lasthits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, the current track's title in bold. A tap plays the track and
 * a long press opens its context menu; both report the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public, and read on every bind. Assigning it directly instead of through setPlaylist leaves
     * rows that are already bound showing the old items.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuCreator contextMenuCreator;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuCreator contextMenuCreator, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The adapter holds only a reference to the playlist, so rows already on screen keep the
        // old titles until this redraw.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so onBindViewHolder, which reads playlist without a
        // null check, is never reached for it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // NORMAL is set explicitly because holders are recycled, and a holder last used for the
        // current track would otherwise stay bold.
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        // GONE rather than INVISIBLE, so a row with a null or empty description shrinks to the
        // height of its title.
        holder.descriptionView.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.list_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.list_item_description);
            itemView.setOnClickListener(this);
            // The activity's onContextItemSelected receives the chosen item of this menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not stored at bind, so it reflects rows
            // inserted or removed since this one was bound.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The holder adds no items of its own. The creator fills the menu for the position
            // read at the moment of the long press.
            contextMenuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
