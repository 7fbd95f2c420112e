/*
 * Feeds a ListView with one row per track of a Playlist, reusing recycled rows or inflating
 * audio_list_item ones. setPlaylist swaps the playlist and asks the list to redraw. getView reads
 * the track's title and, only for the current index, the playlist's player state.
 */
package gospel.dutacristian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track: its title, and for the current track the word for its player state.
 */
public final class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The screen binds the list even when no playlist could be built.
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return this.playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays tied to a track only until the playlist is
        // replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(this.context).inflate(R.layout.audio_list_item, parent, false);
        ((TextView) row.findViewById(R.id.item_title)).setText(this.playlist.getItem(position).getTitle());
        // Every other row counts as Stopped, so at most the current row shows a state word.
        PlayerState state = this.playlist.isCurrentIndex(position) ? this.playlist.getPlayerState() : PlayerState.Stopped;
        // Stopped, and any state not listed here, maps to 0, which leaves the state text empty;
        // for example, a Paused current track shows state_paused and its neighbours show nothing.
        int word = state == PlayerState.Preparing ? R.string.state_preparing
                : state == PlayerState.Playing ? R.string.state_playing
                : state == PlayerState.Paused ? R.string.state_paused : 0;
        ((TextView) row.findViewById(R.id.item_state)).setText(word == 0 ? "" : this.context.getString(word));
        return row;
    }
}
