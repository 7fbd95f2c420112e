/*
 * Keeps one MediaPlayer for the loaded track and moves it through Stopped, Preparing, Playing and
 * Paused; setState mirrors each state into the playlist and broadcasts only real changes.
 * onStartCommand maps each action to play, pause, stop or a playlist move, and moveToNext or
 * moveToPrevious picks the index that play then loads. play releases the previous player before
 * building the next, prepares it asynchronously and lets onPrepared start it. Completion asks the
 * playlist for the next track, and errors go through fail, which stops before reporting.
 */
package gospel.dutacristian;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Commands arrive through startService, the
 * screen reads the rest through the binder, and every change is announced by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_START    = "gospel.dutacristian.audio.action.START";
    public static final String ACTION_PLAY     = "gospel.dutacristian.audio.action.PLAY";
    public static final String ACTION_PAUSE    = "gospel.dutacristian.audio.action.PAUSE";
    public static final String ACTION_STOP     = "gospel.dutacristian.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "gospel.dutacristian.audio.action.PREVIOUS";
    public static final String ACTION_NEXT     = "gospel.dutacristian.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED            = "gospel.dutacristian.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED         = "gospel.dutacristian.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "gospel.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED            = "gospel.dutacristian.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR                    = "gospel.dutacristian.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX      = "gospel.dutacristian.extra.TRACK_INDEX";
    public static final String EXTRA_STATE            = "gospel.dutacristian.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE      = "gospel.dutacristian.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION    = "gospel.dutacristian.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "gospel.dutacristian.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE    = "gospel.dutacristian.extra.ERROR_MESSAGE";

    private Playlist playlist;
    /** The item loaded into the player; it stays after a stop so the screen can find it again. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /** Used only while there is no playlist to hold the mode. */
    private RepeatMode repeatMode = RepeatMode.OFF;
    private boolean pendingResume;
    /** Pause was asked for while the track was still preparing. */
    private boolean pauseWhenPrepared;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without the extra the index is -1; the next check treats any index the playlist
            // rejects as no track chosen.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // With no current track yet, play starts where Next goes: the first track of the play order.
            if (playlist != null && !playlist.isValidIndex(index) && playlist.moveToNext(TrackAdvance.MANUAL)) {
                index = playlist.getCurrentIndex();
            }
            // With no playlist, play returns at once and leaves the player and state as they are.
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while Stopped or Paused changes nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                // A player cannot pause before it is prepared; the track stays paused once it is.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist moves first; when it refuses, the current track is left playing.
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
    }

    /**
     * A paused track is resumed; any other track is loaded from the start. Assets are read from
     * the playlist's folder, everything else is a URL.
     */
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Only a paused player holding the same URI resumes in place; PLAY on another track while
        // paused loads that track from the start.
        if (state == PlayerState.Paused && AudioItem.matches(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The old player is released before the index moves and the new player is built, so at
        // most one MediaPlayer is held at a time.
        release();
        playlist.setCurrentIndex(index);
        // currentItem survives a stop, so replaying the same track after STOP sends no
        // TRACK_CHANGED; only a different URI does.
        if (!AudioItem.matches(item, currentItem)) {
            sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        }
        currentItem = item;
        // The title broadcast is skipped when the text is unchanged, for instance when two tracks
        // share a title.
        if (!item.getTitle().equals(nowPlayingText)) {
            nowPlayingText = item.getTitle();
            sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist folder: folder "x" and URI "a.mp3" open
                // "x/a.mp3" from the app's assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.getUri());
            }
        } catch (IOException | IllegalArgumentException e) {
            // A bad path or URI never reaches Preparing: fail stops the player and reports the
            // error at once.
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        // Preparation continues in the background and ends in onPrepared or onError; meanwhile the
        // state stays Preparing, so a PAUSE is deferred rather than sent to the player.
        player.prepareAsync();
    }

    /**
     * Stopped is announced before the error, because the screen blanks its title on Stopped and
     * the message must stay visible.
     */
    private void fail() {
        // play sets currentItem before any player exists, so the message always names the track
        // that failed.
        stop();
        sendBroadcast(broadcast(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, currentItem.getTitle())));
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        // Clearing the deferred pause here keeps a pause asked for one track from carrying over to
        // the next one loaded.
        pauseWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        // The playlist receives every call, but listeners hear only changes: setting Playing twice
        // sends one broadcast.
        if (newState != state) {
            state = newState;
            sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                    .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        }
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The deferred pause takes effect here: the player stays prepared but not started, in
        // Paused, so a later PLAY on the same track resumes it through play's paused branch.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlayerState.Paused);
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The playlist decides what follows from its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Unlike NEXT, which passes MANUAL, a track end passes AUTOMATIC, so the playlist can
        // answer the two cases differently; when it declines, playback stops and the player is
        // released.
        if (playlist != null && playlist.moveToNext(TrackAdvance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The playlist's current index is the service's: PLAY, PREVIOUS and NEXT play it. The playlist
     * is given this service's state so its rows show it.
     */
    public void updatePlaylist() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    public void preparePlaylist() {
        updatePlaylist();
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public int getPosition() {
        // Gives -1 while Stopped or Preparing, when no prepared player has a position to report.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setPendingResume(boolean pendingResume) {
        this.pendingResume = pendingResume;
    }

    public boolean shouldAutoPlay() {
        return false;
    }

    public boolean shouldAutoPlayIfIdle() {
        return false;
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.getRepeatMode() : repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        // The field is written too, so after the playlist is cleared getRepeatMode still returns
        // the last mode set here.
        repeatMode = mode;
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        // Without a playlist the order is reported as sequential.
        return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
