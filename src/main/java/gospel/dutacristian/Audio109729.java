/*
 * Shows one audio playlist as a list screen with play, pause, stop, previous and next controls, a
 * seek bar with current and total time, and shuffle and repeat indicators, while playback runs in
 * a bound AudioService and downloads in AudioCacheService. The playlist is either built at once
 * from resources or, when it is expandable, asked from Audio109729_PlaylistManager by LOAD, EXPAND
 * and SAVE intents; the manager's broadcasts reach PlaylistManagerReceiver, which installs the
 * playlist and hands it to the service. AudioServiceReceiver turns the player's state, position,
 * now-playing text and error broadcasts into updates of the title, time, seek bar and play/pause
 * buttons. Shuffle and repeat modes live in the "gospel.dutacristian.AudioActivity" preferences,
 * which getShuffleMode and getRepeatMode read first. Services are bound and receivers registered
 * in onStart and released in onStop, so the receivers act only while the screen is started.
 */
package gospel.dutacristian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * A list activity whose row clicks, context menu and option items drive playback; it is also the
 * click listener for the control buttons and indicator boxes wired up in onCreate.
 */
public class Audio109729 extends SherlockListActivity implements View.OnClickListener {
  private static class AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio109729 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
      if (activity == null) { return; }
    }
  }
  
  /**
   * Keeps an explicit reference to the screen and reads and updates its fields directly, so it
   * must be registered only while that screen is alive, as onStart and onStop do.
   */
  private class AudioServiceReceiver extends BroadcastReceiver {
    final Audio109729 activity;
    
    public AudioServiceReceiver(Audio109729 activity) {
      super();
      this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // Broadcasts are dropped unless the service plays this screen's playlist, so the controls
      // here stay untouched while another playlist is playing.
      if (!activity.isPlayingPlaylist()) { return; }
      
      if ("gospel.dutacristian.broadcast.STATE_CHANGED".equals(action)) {
        String stateExtra = intent.getStringExtra("gospel.dutacristian.extra.STATE");
        intent.getIntExtra("gospel.dutacristian.extra.PLAYER_TYPE", 0);
        
        // Enum valueOf throws IllegalArgumentException when the state extra names no PlayerState
        // constant, and NullPointerException when the extra is missing, so the sender must always
        // include a valid state name.
        switch (PlayerState.valueOf(stateExtra)) {
        case Stopped:
          {
            activity.resetProgress();
            
            activity.updatePlayPauseButtons(false);
            
            activity.stopBlinking();
            
            // The title is blanked on stop unless it already shows the no-track message; for
            // example, a title of a song becomes empty, while the no_track text stays on screen.
            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
              activity.setTrackTitle("");
            }
          }
          break;
        case Preparing:
          {
            // A preparing track has no position yet, so its title comes from the service and the
            // bar and time restart at zero before any position broadcast arrives.
            if (activity.audioService != null) {
              activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }
            
            activity.updatePlayPauseButtons(true);
            
            activity.stopBlinking();
            
            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }
            activity.setCurrentTime("0:00");
          }
          break;
        case Playing:
          {
            // updatePlaybackUi reads the duration and position from the service and schedules the
            // next one-second progress refresh.
            activity.updatePlaybackUi();
            
            activity.updatePlayPauseButtons(true);
            
            activity.stopBlinking();
          }
          break;
        case Paused:
          {
            activity.updatePlayPauseButtons(false);
            
            // Pause starts the ticker that blinks the current time; the other three states stop
            // it, so the time shows steadily.
            activity.startBlinking();
          }
          break;
        default:
          break;
        }
        
        // Every state change makes the adapter report changed data, so the visible rows are
        // rebuilt from the playlist.
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else if ("gospel.dutacristian.broadcast.POSITION_CHANGED".equals(action)) {
        if (activity.seekBar != null) {
          // The same value feeds both the bar progress and the formatted time, so it must be in
          // the unit that getDuration gives, because updatePlaybackUi sets the bar's maximum from
          // getDuration.
          int seekPosition = intent.getIntExtra("gospel.dutacristian.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(seekPosition);
          activity.setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("gospel.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("gospel.dutacristian.extra.NOW_PLAYING_TEXT");
        // A missing or empty text falls back to the no-track string; a real text is dropped to an
        // empty title when the service is stopped and the title already shows something other than
        // no_track, matching the Stopped branch.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = activity.getString(R.string.no_track);
        }
        else {
          if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) { nowPlayingText = ""; }
          }
        }
        activity.setTrackTitle(nowPlayingText);
      }
      else if ("gospel.dutacristian.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("gospel.dutacristian.extra.ERROR_MESSAGE");
        // A broadcast with no message leaves the title as it was.
        if (errorMessage != null) { activity.setTrackTitle(errorMessage); }
      }
    }
  }
  
  private class SetRingtoneReceiver extends BroadcastReceiver {
    final Audio109729 activity;
    
    public SetRingtoneReceiver(Audio109729 activity) {
      super();
      this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"gospel.dutacristian.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "gospel.dutacristian.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Static receiver that reaches the screen only through the reference it is built with; it
   * installs the playlist that the manager exposes through its static getPlaylist after a load or
   * expand.
   */
  private static class PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio109729 activity;

    public PlaylistManagerReceiver(Audio109729 activity) {
      super();
      this.activity = activity;
    }
  
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the screen's playlist is replaced, so it compares the service with the
        // old playlist; it is also true when the service has no playlist, so a service with
        // nothing to play takes the new one.
        boolean wasPlayingPlaylist = activity.audioService != null &&
            (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSame(activity.playlist));
        
        // The modes come from preferences and overwrite those of the loaded playlist, so the
        // user's last choice holds across reloads.
        RepeatMode repeatMode = activity.getRepeatMode();
        PlaylistMode shuffleMode = activity.getShuffleMode();
        
        Playlist playlist = Audio109729_PlaylistManager.getPlaylist();
        
        if (playlist != null) {
          // The field is replaced before syncServicePlaylist runs, so inside that method the field
          // and its argument are the same playlist.
          activity.playlist = playlist;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setPlaylistMode(shuffleMode);
          
          // Carries the service's current track and player state into the new playlist, so the
          // highlighted row still matches what is playing.
          activity.syncServicePlaylist(activity.playlist);
          
          activity.bindListAdapter(activity.getListView());
          activity.updateIndicators();
          // Writes the loaded playlist back through the manager with a SAVE intent.
          activity.savePlaylist();
          
          // Skipped when the service was playing some other playlist, so loading this list does
          // not take over that playback.
          if (wasPlayingPlaylist) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.updatePlaylist();
          }
          
          activity.updatePlaybackUi();
          
          // The controls were just rebuilt, so a track paused from this playlist starts blinking
          // its time again.
          if (activity.audioService != null && activity.isPlayingPlaylist()
              && activity.audioService.getState() == PlayerState.Paused) {
            activity.startBlinking();
          }
        }
      }
      else if ("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored playlist could be used, so one is built from the resource arrays through an
        // EXPAND request.
        activity.expandPlaylist();
      }
      else if ("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as after a load, with no save here: the EXPAND intent already asks the
        // manager to save after expanding.
        boolean wasPlayingPlaylist = activity.audioService != null &&
            (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSame(activity.playlist));
        
        RepeatMode repeatMode = activity.getRepeatMode();
        PlaylistMode shuffleMode = activity.getShuffleMode();
        
        Playlist playlist = Audio109729_PlaylistManager.getPlaylist();
        
        if (playlist != null) {
          activity.playlist = playlist;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setPlaylistMode(shuffleMode);
          
          activity.syncServicePlaylist(activity.playlist);
          
          activity.bindListAdapter(activity.getListView());
          activity.updateIndicators();
          
          if (wasPlayingPlaylist) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.updatePlaylist();
          }
          
          // As after a load: the controls show the track the service plays from this playlist.
          activity.updatePlaybackUi();
          if (activity.audioService != null && activity.isPlayingPlaylist()
              && activity.audioService.getState() == PlayerState.Paused) {
            activity.startBlinking();
          }
        }
        
        // The refresh spinner is hidden even when the manager returned no playlist, so it cannot
        // keep spinning.
        activity.hideRefreshProgress();
      }
      else if ("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("gospel.dutacristian.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // Enum valueOf throws on a status name that is not a PlaylistStatus constant; only
          // ERROR_EXPANDING hides the spinner, and other errors leave it as it is.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
          case ERROR_EXPANDING:
            activity.hideRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
      else if ("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // A screen created while the manager was saving started no load, so it asks for its
        // playlist once the manager is done.
        if (activity.playlist == null && !Audio109729_PlaylistManager.isActive(activity)) {
          // 86400000 milliseconds is 24 hours, the same limit onCreate and onRestart use.
          activity.loadPlaylist(86400000L);
        }
      }
    }
  }
  
  private static boolean enabledFlag = true;
  
  /**
   * One formatter shared by all instances; onCreate uses it to build the action bar title.
   */
  private static TitleFormatter titleFormatter = new TitleFormatter();
  
  private View trackInfoView;
  /**
   * The running track-info lookup; setTrackMetadata clears it when a result arrives, and onDestroy
   * cancels it.
   */
  PendingTask pendingTask;
  /**
   * The item whose info is being looked up; onSaveInstanceState stores it under
   * "GettingTrackInfo", and onCreate treats a restored one as an open track-info dialog.
   */
  AudioItem pendingItem;
  /**
   * The last stream URI recorded for a metadata lookup; hasNewHtml compares a live stream's URI
   * against it, and it survives restarts through the saved state.
   */
  volatile String lastHtml;
  /**
   * Whether the track-info dialog is showing; onPrepareDialog fills the dialog only while it is
   * true.
   */
  boolean showingTrackInfo;
  /**
   * The track-info texts are set by fillTrackInfo, shown by onPrepareDialog and carried across
   * restarts in the saved state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the track-info dialog, saved only while the dialog shows and restored with 0
   * as its default.
   */
  int trackInfoScrollY;
  
  /**
   * Whether the playlist comes from the manager; onRestart and onStop act on the manager only when
   * it is true.
   */
  private boolean playlistExpandable;
  
  int themeIndex = -1;
  
  /**
   * Whether the options menu keeps its refresh item; it is set when the playlist is expandable and
   * saved across restarts.
   */
  private boolean needRefresh;
  
  private PendingTask metadataTask;
  
  /**
   * Set when the spinner should show before the refresh menu item exists; onCreateOptionsMenu
   * applies it once the item is created.
   */
  private boolean refreshInProgress;
  private MenuItem refreshItem;
  
  Playlist playlist;
  /**
   * True only when the screen is created without saved state; bindListAdapter uses it for a single
   * auto-play check.
   */
  boolean firstLaunch;
  /**
   * List scroll state saved in onSaveInstanceState and applied once in onResume, after the adapter
   * can be in place.
   */
  private Parcelable listState;
  
  private PlayerType playerType = PlayerType.STREAM;
  
  boolean cacheBound;
  
  private boolean retainingConfig;
  
  /**
   * One toast reused by showToast, so quick taps replace its text instead of queuing more toasts.
   */
  private Toast toast = null;
  
  private TextView trackTitleView;
  TextView currentTimeView;
  private TextView totalTimeView;
  
  /**
   * The last text given to setTrackTitle; the receivers compare it with the no_track string, and
   * it is saved across restarts.
   */
  String statusText;
  
  /**
   * Looked up again by updatePlaybackUi and resetProgress and set to null in onStop, so no stale
   * view is kept between starts.
   */
  SeekBar seekBar;
  
  AudioService audioService;
  
  private ImageView backgroundImage;
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Cleared in onStop after unbinding; onStart and playTrack bind only while it is false.
   */
  boolean serviceBound = false;
  
  /**
   * Stops onStart from sending a second bind request before the first has been answered; onStop
   * resets it together with serviceBound.
   */
  private boolean bindingStarted = false;
  
  /**
   * These flags decide which context-menu entries appear and which selected entries act; ringtone,
   * notification and alarm are off and share is on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  
  AudioCacheService audioCacheService;
  
  private AudioServiceReceiver audioServiceReceiver;
  
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  boolean timeHidden = false;
  
  /**
   * Created with the activity, so runnables posted to it run on the thread that built the
   * activity, where views may be changed.
   */
  private final Handler uiHandler = new Handler();
  
  ContextTask contextTask;
  
  /**
   * Added to list positions to turn them into playlist indices, and subtracted when scrolling to a
   * playlist index.
   */
  private int positionOffset;
  
  private SetRingtoneReceiver setRingtoneReceiver;
  
  private int displayRotation = -1;
  
  /**
   * The two connection objects passed to bindService in onStart and playTrack and to unbindService
   * in onStop.
   */
  private ServiceConnection audioConnection = new PlayerServiceConnection(this);
  private ServiceConnection cacheConnection = new CacheServiceConnection(this);
  
  // blinks the current time while playback is paused
  ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));
  
  /**
   * Posted on the seek bar a second after each updatePlaybackUi while the service is playing.
   */
  Runnable progressUpdater = new ProgressUpdateRunnable(this);
  
  /**
   * Builds the share text "Title (artist, album, year)", leaving out empty parts; for example
   * title "Song", no artist, album "A" and year "1999" give "Song (A, 1999)". A web link also gets
   * its URI appended, an item without a title uses its URI instead, and a null item gives an empty
   * title, all wrapped in the listening_to string.
   */
  private String describeItem(AudioItem audioItem) {
    String trackTitle = "";
    String artist = "";
    String album = "";
    String year = "";
    
    if (audioItem != null) {
      trackTitle = audioItem.getTitle();
      if (trackTitle != null && trackTitle.length() > 0) {
        artist = audioItem.getArtist();
        album = audioItem.getAlbum();
        year = audioItem.getYear();
        
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) { trackTitle += " ("; }
        if (hasArtist) {
          trackTitle += artist;
          if (hasAlbum) { trackTitle += ", " + album; }
          if (hasYear) { trackTitle += ", " + year; }
        }
        else if (hasAlbum) {
          trackTitle += album;
          if (hasYear) { trackTitle += ", " + year; }
        }
        else if (hasYear) {
          trackTitle += year;
        }
        if (hasArtist || hasAlbum || hasYear) { trackTitle += ")"; }
        
        if (audioItem.isWebLink()) { trackTitle += " " + audioItem.getUri(); }
      }
      else {
        trackTitle = audioItem.getUri();
        if (trackTitle == null || trackTitle.length() <= 0) { trackTitle = ""; }
      }
    }
    
    return getString(R.string.listening_to, trackTitle);
  }
  
  /**
   * Every branch taken while external storage is mounted ends with a return, so the toast about
   * missing storage at the end is reached only when storage is not mounted.
   */
  private void setRingtone(int itemPosition, int type) {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(itemPosition)
            ? playlist.getItem(itemPosition)
            : null;
        if (audioItem != null) {
          // Live streams cannot become a sound, so they are refused with a toast naming the
          // requested sound type.
          if (audioItem.getAudioUri().isLiveStream()) {
            Toast t = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG);
            t.show();
            return;
          }
          else {
            // A ringtone request is refused when isWifiOnly returns false; notification and alarm
            // requests are not checked this way.
            if (!isWifiOnly() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
              t.show();
              return;
            }

            // The item, its playlist folder and the sound type go to SetRingtoneService; the
            // screen only learns the outcome from its broadcasts.
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("gospel.dutacristian.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("gospel.dutacristian.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            setRingtoneIntent.putExtra("gospel.dutacristian.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
            return;
          }
        }
        else {
          Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
          t.show();
          return;
        }
      }
      else {
        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        t.show();
        return;
      }
    }

    // ringtoneTypeName throws IllegalArgumentException for a type other than ringtone,
    // notification or alarm.
    String outputTypeStr = ringtoneTypeName(type);

    Toast t = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, outputTypeStr), Toast.LENGTH_LONG);
    t.show();
    return;
  }
  
  /**
   * Asks the playlist manager to load the stored JSON playlist, passing the caller's age limit;
   * callers pass 86400000 (24 hours) or 0 after track info was open, and the answer comes back to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMS) {
    Intent loadIntent = new Intent("gospel.dutacristian.Audio109729.PlaylistManager.action.LOAD", null, this, Audio109729_PlaylistManager.class);
    loadIntent.putExtra("gospel.dutacristian.PlaylistManager.extra.FILENAME", "Audio109729_playlist.json");
    loadIntent.putExtra("gospel.dutacristian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
    startService(loadIntent);
  }

  /**
   * Creates the adapter on the first call and later only swaps its playlist, so the list view
   * keeps a single adapter; it then restores the list position that saveListPosition stored.
   */
  final void bindListAdapter(ListView initializedListView) {
    if (initializedListView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences sharedPreferences =
          getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        // With nothing saved both values default to 0, so the list starts at its first row.
        int listIndex = sharedPreferences.getInt("listIndex", 0);
        int listTop = sharedPreferences.getInt("listTop", 0);
        
        getListView().setSelectionFromTop(listIndex, listTop);
      }
      
      // The auto-play check runs once per fresh launch, and only after both playlist and service
      // exist; while one is missing, firstLaunch stays true and a later call can still start track
      // 0.
      if (firstLaunch && playlist != null && audioService != null) {
        boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
        // Track 0 plays when the service asks for auto-play, or when it asks for auto-play only
        // while idle and is not already playing this playlist.
        if (audioService.shouldAutoPlay() || (audioService.shouldAutoPlayIfIdle() && !isPlayingPlaylist)) { playTrack(0); }
        firstLaunch = false;
      }
    }
  }
  
  /**
   * With metadata, the title becomes the item title, a blank line and the song title, and the
   * stream text lists status, listeners, peak, maximum and bitrate on separate lines; without it
   * only the item title shows. Artist, album and year are always emptied, so the dialog hides
   * those sections.
   */
  final void fillTrackInfo(AudioItem audioItem, StreamMetadata md) {
    // The check compares by reference, so only the very object that StreamMetadata.empty() returns
    // counts as no metadata.
    if (md != null && md != StreamMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (md.getSongTitle().length() > 0) {
        trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + md.getSongTitle();
      }
      else {
        trackInfoTitle = audioItem.getTitle();
      }
      trackInfoShoutcast = new StringBuilder()
          .append(md.getOnlineStatus() != 0 ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(md.getCurrentListeners()), Integer.valueOf(md.getUniqueListeners()))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(md.getPeakListeners()))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(md.getMaxListeners()))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(md.getBitrate())))
          .toString();
    }
    else {
      trackInfoTitle = audioItem.getTitle();
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.getDescription();
  }

  /**
   * Clears the pending lookup first, so a restart after this point does not reopen the progress
   * dialog, then posts the dialog step to the UI thread, whatever thread this is called from.
   */
  final void setTrackMetadata(AudioItem audioItem, StreamMetadata md) {
    pendingTask = null;
    pendingItem = null;
    
    if (uiHandler != null) {
      uiHandler.post(new PrepareTrackRunnable(this, audioItem, md));
    }
  }
  
  /**
   * Any mode other than SHUFFLE shows the off icon; a null mode makes the switch throw
   * NullPointerException.
   */
  private void updateShuffleIndicator(PlaylistMode shuffleMode) {
    ImageView shuffleIndic = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndic != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIndic.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      case SHUFFLE:
        shuffleIndic.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;
      default:
        shuffleIndic.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      }
    }
  }
    
  /**
   * Applies the mode to this screen's playlist and to the service's playlist, persists its name
   * under PLAYLIST_MODE and shows the optional toast.
   */
  private void setShuffleMode(PlaylistMode currentMode, String toastText) {
    if (playlist != null) {
      playlist.setPlaylistMode(currentMode);
      if (currentMode == PlaylistMode.SHUFFLE) { playlist.shuffle(); }
    }
    
    Playlist curPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (curPlaylist != null) {
      curPlaylist.setPlaylistMode(currentMode);
      if (currentMode == PlaylistMode.SHUFFLE) {
        // When both playlists share one order, the shuffle done just above already covers the
        // service's playlist, so it is shuffled again only when their orders differ or this screen
        // has no playlist.
        boolean playlistsDiffer = playlist != null ? !curPlaylist.sharesOrderWith(playlist) : true;
        if (playlistsDiffer) { curPlaylist.shuffle(); }
      }
    }
    
    updateShuffleIndicator(currentMode);
    
    SharedPreferences sharedPreferences = getSharedPreferences("gospel.dutacristian.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", currentMode.name());
        // commit writes synchronously, so getShuffleMode reads the new mode straight away, for
        // example from onPrepareOptionsMenu.
        editor.commit();
      }
    }
    
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateRepeatIndicator(RepeatMode currentMode) {
    ImageView repeatIndic = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndic != null) {
      switch (currentMode) {
      case OFF:
        repeatIndic.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      case ONE_TRACK:
        repeatIndic.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        break;
      case ALL_TRACKS:
        repeatIndic.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        break;
      default:
        repeatIndic.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      }
    }
  }

  /**
   * Sets the mode on the service and on this playlist, whichever exist, updates the indicator and
   * persists the name under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(RepeatMode currentMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(currentMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(currentMode);
    }

    updateRepeatIndicator(currentMode);
    
    SharedPreferences sharedPreferences = getSharedPreferences("gospel.dutacristian.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", currentMode.name());
        editor.commit();
      }
    }
    
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }
  
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of the two buttons shows: Pause only while playing and the service plays this
    // playlist, Play otherwise; for example, playing another playlist still shows Play here.
    boolean showPlayButton = !isPlaying || !isPlayingPlaylist();
    
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (playButton != null) {
      if (showPlayButton) {
        playButton.setVisibility(View.VISIBLE);
      }
      else {
        playButton.setVisibility(View.GONE);
      }
    }
    
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null) {
      if (showPlayButton) {
        pauseButton.setVisibility(View.GONE);
      }
      else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * True only when the cache service is bound, the URI is not empty and a file exists at the path
   * the cache service gives for that URI.
   */
  final boolean isCached(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getPath(uri)).exists();
  }
  
  /**
   * A null URI counts as not new, so the lookup is skipped and empty metadata is shown.
   */
  private boolean hasNewHtml(String newHtml) {
    return newHtml != null && !newHtml.equals(lastHtml);
  }
  
  /**
   * Expects the list adapter to be set, since the item is read from it without a null check; the
   * index goes to the service as the TRACK_INDEX extra of its play action.
   */
  private void playTrack(int itemPos) {
    if (playlist != null ) { playlist.setCurrentIndex(itemPos); }
    
    AudioItem audioItem = (AudioItem) getListAdapter().getItem(itemPos);
    
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.updatePlaylist();
      audioService.setPendingResume(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("gospel.dutacristian.extra.TRACK_INDEX", itemPos);
      startService(intent);
      
      // Forgetting the title view makes the next updatePlaybackUi look it up again and refill it
      // from the service's now-playing text.
      trackTitleView = null;
      
      // When not yet bound, the play intent also binds the service; otherwise the controls are
      // refreshed at once.
      if (!serviceBound) {
        bindingStarted = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }
  
  // aligns the given playlist with the one the service is currently playing
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service's playlist is neither sameAs this screen's playlist field nor isSame the
    // new one, the method returns and the service keeps its own playlist; otherwise the current
    // index and player state are carried over.
    if (audioService != null && newPlaylist != null) {
      Playlist curPlaylist = audioService.getPlaylist();
      if (curPlaylist != null) {
        Playlist.syncState();
        if (!curPlaylist.sameAs(playlist)) {
          if (!curPlaylist.isSame(newPlaylist)) {
            return;
          }
          int curIndex = curPlaylist.getCurrentIndex();
          // The service's index is kept only when the new playlist holds the service's current
          // item at that index; otherwise the item is searched by identity and then by URI. For
          // example, a track at index 3 that moved to 7 in the new order gives index 7, and a
          // track not found gives -1.
          if (curIndex == -1 || !AudioItem.matches(newPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              curIndex = newPlaylist.indexOf(currentItem);
              if (curIndex == -1) { curIndex = newPlaylist.indexOfUri(currentItem.getUri()); }
            }
            else {
              curIndex = -1;
            }
          }
          // An index of -1 or one outside the playlist leaves the new playlist's own current
          // index.
          if (newPlaylist.isValidIndex(curIndex)) {
            newPlaylist.setCurrentIndex(curIndex);
          }
        }
        newPlaylist.setPlayerState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.updatePlaylist();
    }
  }
  
  /**
   * Empty or null text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * Gives the localized name of a sound type for the toasts; any other type throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(int type) {
    String outputTypeStr;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      outputTypeStr = getString(R.string.ringtone); break;
    case RingtoneManager.TYPE_NOTIFICATION:
      outputTypeStr = getString(R.string.notification_sound); break;
    case RingtoneManager.TYPE_ALARM:
      outputTypeStr = getString(R.string.alarm_sound); break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return outputTypeStr;
  }
  
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  final void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  /**
   * Builds an empty playlist with this screen's name and current modes, hands it to the manager
   * through its static setter, and starts an EXPAND request naming the resource arrays for files,
   * titles, descriptions and types, asking the manager to save afterwards.
   */
  final void expandPlaylist() {
    Intent intent = new Intent("gospel.dutacristian.Audio109729.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio109729_PlaylistManager.class);
    Playlist pl = new PlaylistBuilder(this).setName("Audio109729/playlist_559649_271569_109729")
        .setUseShuffledPlaylistPreference(PlaylistLoadMode.AUTOMATIC)
        .setShuffleMode(getShuffleMode())
        .setRepeatMode(getRepeatMode())
        .setActivityId(getClass().getName()).build();
    if (pl != null) {
      Audio109729_PlaylistManager.setPlaylist(pl);
      intent.putExtra("gospel.dutacristian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio109729_track_files);
      intent.putExtra("gospel.dutacristian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio109729_track_titles);
      intent.putExtra("gospel.dutacristian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio109729_track_descriptions);
      intent.putExtra("gospel.dutacristian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio109729_track_types);
      intent.putExtra("gospel.dutacristian.PlaylistManager.extra.FILENAME", "Audio109729_playlist.json");
      intent.putExtra("gospel.dutacristian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
      showRefreshProgress();
    }
    else {
      Toast t = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
      t.show();
      // Without a playlist to expand, the list is bound to whatever playlist the screen already
      // has.
      bindListAdapter(getListView());
    }
  }
  
  /**
   * The text is stored even when the view cannot be found, so onSaveInstanceState still keeps it.
   */
  final void setTrackTitle(String statusText) {
    this.statusText = statusText;
    
    if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
    if (trackTitleView != null) { trackTitleView.setText(statusText); }
  }
  
  /**
   * Returns the saved REPEAT_MODE, or OFF when nothing is saved; the playlist and service are
   * asked only if the preferences are missing. An unknown saved name makes valueOf throw.
   */
  final RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    
    SharedPreferences sharedPreferences = getSharedPreferences("gospel.dutacristian.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) { repeatMode = playlist.getRepeatMode(); }
      else if (audioService != null) { repeatMode = audioService.getRepeatMode(); }
      else { repeatMode = RepeatMode.OFF; }
    }
    return repeatMode;
  }
    
  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
   * key.
   */
  final PlaylistMode getShuffleMode() {
    PlaylistMode shuffleMode = null;
    
    SharedPreferences sharedPreferences = getSharedPreferences("gospel.dutacristian.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      shuffleMode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) { shuffleMode = playlist.getPlaylistMode(); }
      else if (audioService != null) { shuffleMode = audioService.getPlaylistMode(); }
      else { shuffleMode = PlaylistMode.SEQUENTIAL; }
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first visible row and its top offset in pixels in the activity's own preferences,
   * which bindListAdapter reads back; a list with no child rows stores a top of 0.
   */
  private void saveListPosition() {
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int top = (v == null) ? 0 : v.getTop();
    
    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        // The player state and current track are stored only while a playlist exists.
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }
  
  /**
   * False whenever the service or the playlist is missing.
   */
  final boolean isPlayingPlaylist() {
    boolean isPlayingPlaylist = false;
    
    if (audioService != null) {
      if (playlist != null) {
        isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
      }
    }
    
    return isPlayingPlaylist;
  }
  
  /**
   * Stopping the ticker always leaves the time visible, whatever blink phase it was in. The ticker
   * also stops when the time view has not been looked up yet.
   */
  final void stopBlinking() {
    if (progressTicker != null) {
      ProgressTicker ticker = progressTicker;
      ticker.handler.removeCallbacks(ticker.runnable);
      ticker.running = false;
      if (currentTimeView != null) { currentTimeView.setVisibility(View.VISIBLE); }
    }
  }

  /**
   * Its result gates both the ringtone entry of the context menu and the ringtone branch of
   * setRingtone in the same way, so the entry shows only when setRingtone would act on it.
   */
  private boolean isWifiOnly() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Builds the share text from the service's now-playing text when the service is prepared, adding
   * the URI for a web link; otherwise it describes the playlist's current item, and when both give
   * nothing it shares the app title.
   */
  private Intent buildShareIntent() {
    String trackTitle = "";
    
    if (audioService != null && audioService.isPrepared()) {
      String statusText = audioService.getNowPlayingText();
      // The no-track placeholder is not shared as if it were a track.
      if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
        trackTitle = getString(R.string.listening_to, statusText);
      }

      AudioItem audioItem = audioService.getCurrentItem();
      if (audioItem != null) {
        boolean appendUri = audioItem.isWebLink();
        if (appendUri) {
          if (trackTitle.length() > 0) { trackTitle = trackTitle + " "; }
          trackTitle = trackTitle + audioItem.getUri();
        }
      }
    }
    else {
      if (playlist != null) {
        if (playlist.getCurrentIndex() != -1) {
          trackTitle = describeItem(playlist.getCurrentItem());
        }
      }
    }
    
    if (trackTitle.length() == 0) {
      trackTitle = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
    }
    
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
    
    return shareIntent;
  }

  /**
   * When the refresh menu item does not exist yet, only the flag is set, and onCreateOptionsMenu
   * calls this again once the item is created.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshInProgress = false;
    }
    else {
      refreshInProgress = true;
    }
  }
  
  /**
   * Looks up the seek bar if onStop cleared it, then puts bar and time back to zero.
   */
  private void resetProgress() {
    if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
    if (seekBar != null) { seekBar.setProgress(0); }
    setCurrentTime("0:00");
  }

  final void hideRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    refreshInProgress = false;
  }
  
  /**
   * Enables the seek bar only while the service plays this playlist; the bar's maximum is the
   * duration and its progress the position, with -1 shown as 0:00.
   */
  final void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }
          
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          
          int duration = audioService.getDuration();
          if (duration != -1) { setTotalTime(TimeFormatter.format(duration)); }
          else { setTotalTime("0:00"); }
          
          // Schedules the next progress update in 1 second, only while the service is playing; one
          // already scheduled is replaced, so the updates never run twice.
          seekBar.removeCallbacks(progressUpdater);
          if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000L); }
        }
        else {
          seekBar.setProgress(0);
        }

        // A new listener is set on each call, replacing the one before.
        seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));

        // A preparing track shows Pause, as the state receiver shows it.
        updatePlayPauseButtons(audioService.isPlaying() || audioService.getState() == PlayerState.Preparing);
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * The playlist is handed to the manager through its static setter before the SAVE request is
   * started, since the intent carries only the file name.
   */
  final void savePlaylist() {
    Intent intent = new Intent("gospel.dutacristian.Audio109729.PlaylistManager.action.SAVE", null, this, Audio109729_PlaylistManager.class);
    intent.putExtra("gospel.dutacristian.PlaylistManager.extra.FILENAME", "Audio109729_playlist.json");
    Audio109729_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * The running flag keeps a second call from posting the blink runnable twice; the first post
   * waits the ticker's delay.
   */
  final void startBlinking() {
    if (progressTicker != null) {
      ProgressTicker ticker = progressTicker;
      if (!ticker.running) {
        ticker.handler.postDelayed(ticker.runnable, ticker.delayMillis);
        ticker.running = true;
      }
    }
  }
  
  /**
   * Both indicators follow the saved modes, not the playlist's own.
   */
  final void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    super.onActivityResult(requestCode, resultCode, resultIntent);
  }

  @Override
  public void onBackPressed() {
    // The tracker is told first, then the default back handling runs.
    ActivityTracker.onBackPressed(this);
    
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      
      // Play resumes at the playlist's current index, or at 0 with no playlist; player type 0 is
      // sent, as onStart does.
      if (id == R.id.play) {
        if (audioService != null) {
          // Before the playlist has come back, the service keeps playing from its own.
          if (playlist != null) { audioService.setPlaylist(playlist); }
          audioService.updatePlaylist();

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("gospel.dutacristian.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("gospel.dutacristian.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // When the service plays this playlist it moves itself; otherwise only the local current
        // index moves and the list is redrawn, with no playback started.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.moveToPrevious();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
        else {
          Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          t.show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.moveToNext(TrackAdvance.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
        else {
          Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          t.show();
        }
      }
      else if (id == R.id.indicator_shuffle_box) {
        // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode becomes
        // SEQUENTIAL.
        PlaylistMode nextShuffleMode = getShuffleMode();
        
        String toastText = null;
        if (nextShuffleMode == PlaylistMode.SEQUENTIAL) {
          nextShuffleMode = PlaylistMode.SHUFFLE;
          toastText = getString(R.string.audio_shuffle_is_on);
        }
        else {
          nextShuffleMode = PlaylistMode.SEQUENTIAL;
          toastText = getString(R.string.audio_shuffle_is_off);
        }
        setShuffleMode(nextShuffleMode, toastText);
      }
      else if (id == R.id.indicator_repeat_box) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unknown mode returns without any
        // change.
        RepeatMode currentRepeatMode = getRepeatMode();
        RepeatMode nextRepeatMode = currentRepeatMode;
        
        String toastText = null;
        switch (currentRepeatMode) {
        case OFF:
          nextRepeatMode = RepeatMode.ONE_TRACK;
          toastText = getString(R.string.repeating_current_song);
          break;
        case ONE_TRACK:
          nextRepeatMode = RepeatMode.ALL_TRACKS;
          toastText = getString(R.string.repeating_all_songs);
          break;
        case ALL_TRACKS:
          nextRepeatMode = RepeatMode.OFF;
          toastText = getString(R.string.repeat_is_off);
          break;
        default:
          return;
        }
        setRepeatMode(nextRepeatMode, toastText);
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // onCreateContextMenu stores the list position as the item id, so adding the offset gives the
    // playlist index; -1 marks an item this screen did not create.
    int itemPosition = item.getItemId();
    if (itemPosition == -1) { return super.onContextItemSelected(item); }
    
    itemPosition += positionOffset;
    
    // The group id selects the action.
    switch (item.getGroupId()) {
    // onCreateContextMenu adds only groups 1 to 4 and 6; the other groups are handled as well when
    // they arrive.
    case 1: // ringtone
      if (ringtoneEnabled) { setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE); }
      break;
    case 2:
      if (notificationEnabled) { setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION); }
      break;
    case 3:
      if (alarmEnabled) { setRingtone(itemPosition, RingtoneManager.TYPE_ALARM); }
      break;
    case 4: // share
      if (shareEnabled) {
        String trackTitle = "";
        
        Intent shareIntent = null;
        
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemPosition);
          if (audioItem != null) {
            trackTitle = describeItem(audioItem);
            if (trackTitle.length() == 0) {
              trackTitle = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
            }
            
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
          }
          else {
            Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            t.show();
          }
        }
        else {
          Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          t.show();
        }
        
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    case 6: // track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemPosition);
        if (audioItem != null) {
          audioItem.getAudioUri().isLiveStream();
          
          // The item is remembered before showDialog, because onPrepareDialog for dialog 3 reads
          // it to start the lookup.
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      break;
    case 11:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemPosition);
        if (audioItem != null) {
          // Downloads only cacheable items that are not live streams; group 11 asks for autoplay
          // and 12 does not, as the third download argument when the cache service is bound or as
          // the AUTOPLAY extra of a DOWNLOAD intent when it is not.
          boolean isAudio = audioItem.isCacheable();
          boolean isLiveStream = audioItem.getAudioUri().isLiveStream();

          if (isAudio && !isLiveStream) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.getUri(), false, true);
            }
            else {
              Intent intent = new Intent("gospel.dutacristian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("gospel.dutacristian.extra.FROM_URI", audioItem.getUri());
              intent.putExtra("gospel.dutacristian.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
        }
      }
      break;
    case 12:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemPosition);
        if (audioItem != null) {
          boolean isAudio = audioItem.isCacheable();
          boolean isLiveStream = audioItem.getAudioUri().isLiveStream();

          if (isAudio && !isLiveStream) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.getUri(), false, false);
            }
            else {
              Intent intent = new Intent("gospel.dutacristian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("gospel.dutacristian.extra.FROM_URI", audioItem.getUri());
              intent.putExtra("gospel.dutacristian.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
      }
      break;
    case 13:
      if (playlist != null) {
        // Cancelling needs the bound cache service; without it nothing happens.
        if (audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemPosition);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.getUri());
          }
        }
      }
      break;
    case 14:
      /* fall-through */
    case 15:
      playTrack(itemPosition);
      break;
    case 16: // pause
      if (audioService != null && playlist != null) {
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
          audioService.updatePlaylist();
          audioService.setPendingResume(false);
          
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
    case 17: // stop
      if (audioService != null && playlist != null) {
        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
          audioService.updatePlaylist();
          audioService.setPendingResume(false);
          
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
    case 18: // restart
      if (audioService != null && playlist != null) {
        // The current track is sought back to 0 and its cached position reset; any other track
        // only has its cached position reset, which needs the bound cache service.
        boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
        boolean uiChanged = false;
        if (isCurrentTrack) { // restart current track
          audioService.updatePlaylist();
          audioService.setPendingResume(false);
          audioService.seekTo(0);
          
          if (audioCacheService != null) {
            audioCacheService.setPosition(playlist.getItemUri(itemPosition), 0);
          }
          
          uiChanged = true;
        }
        else { // reset position for track
          if (audioCacheService != null) {
            audioCacheService.setPosition(playlist.getItemUri(itemPosition), 0);
            uiChanged = true;
          }
        }
        // The list is redrawn only when something was reset.
        if (uiChanged) {
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
      }
      break;
    // Deletes the item's cached copy, through the bound cache service or a DELETE intent.
    case 19:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemPosition);
        if (audioItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteItem(audioItem.getUri());
          }
          else {
            Intent intent = new Intent("gospel.dutacristian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("gospel.dutacristian.extra.FROM_URI", audioItem.getUri());
            startService(intent);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    
    // Every handled group ends here and reports the selection as consumed.
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.audio_list);
    
    // The controls come from a stub; its id is only checked against null, and when inflation gives
    // nothing the stub is hidden.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With no inflated id the inflated layout keeps its own id.
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflatedStubView = musicControlsStub.inflate();
      if (inflatedStubView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
      else {
        TextView trackTitleTextView = (TextView) inflatedStubView.findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
          try {
            // Short colour forms have each digit doubled; for example "#abc" becomes "#aabbcc" and
            // a five-character form becomes nine characters, while other lengths pass through
            // unchanged.
            final String appAccentColor = "#fb8c00";
            String computedColor;
            if ('#' == appAccentColor.charAt(0)) {
              // expand short color forms such as #rgb to #rrggbb
              switch (appAccentColor.length()) {
              case 4:
              case 5:
                computedColor = "#";
                for (int k = 1; k < appAccentColor.length(); ++k) {
                  char c = appAccentColor.charAt(k);
                  computedColor += c;
                  computedColor += c;
                }
                break;
              default:
                computedColor = appAccentColor;
                break;
              }
            }
            else {
              computedColor = appAccentColor;
            }
            // An unparsable colour throws IllegalArgumentException, which is ignored, so the title
            // keeps its layout colour.
            trackTitleTextView.setTextColor(Color.parseColor(computedColor));
          }
          catch (IllegalArgumentException e) {
          }
        }
      }
    }
    
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    View shuffleIndicatorLayout = findViewById(R.id.indicator_shuffle_box);
    if (shuffleIndicatorLayout != null) {
      shuffleIndicatorLayout.setOnClickListener(this);
    }
    
    View repeatIndicatorLayout = findViewById(R.id.indicator_repeat_box);
    if (repeatIndicatorLayout != null) {
      repeatIndicatorLayout.setOnClickListener(this);
    }
    
    // The theme index is looked up once; every later use reads the stored value.
    if (themeIndex == -1) { themeIndex = ThemeHelper.getThemeIndex(this); }
    
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ThemeHelper.setTitle(actionBar, titleFormatter.format(this, "none"));
      
      switch (themeIndex) {
      default:
        break;
      }
    }
    
    ListView listView = getListView();
    // Long presses on rows open the context menu built in onCreateContextMenu.
    registerForContextMenu(listView);
    
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      Resources res = getResources();
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      // The first decode reads only the image bounds, so the sample size can be chosen for at most
      // 1024 by 1024 before the full decode.
      bitmapOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(res, R.drawable.audio109729_background_image, bitmapOptions);
        
      bitmapOptions.inSampleSize = BitmapSampler.calculateSampleSize(bitmapOptions, 1024, 1024);
      bitmapOptions.inJustDecodeBounds = false;
      Bitmap intermediateBitmap = BitmapFactory.decodeResource(res,
          R.drawable.audio109729_background_image, bitmapOptions);
      
      if (intermediateBitmap != null) {
        backgroundImage.setImageBitmap(intermediateBitmap);
      }
    }
    
    View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null) {
      backgroundFrosting.setBackgroundColor(0x7f333333);
    }
    
    boolean trackInfoWasOpen = false;
    
    if (savedInstanceState != null) {
      // trackInfoWasOpen also becomes true when a track info lookup was in progress, so the
      // playlist is reloaded without the 24-hour cache in that case too.
      trackInfoWasOpen = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) { trackInfoWasOpen = true; }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) { setTrackTitle(statusText); }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // Only a fresh start may auto-play; a restored screen keeps whatever the service is doing.
    firstLaunch = savedInstanceState == null;
    
    // While the manager is busy, no second request is started; the screen waits for its broadcasts
    // and only shows the spinner when an expansion is running.
    if (!Audio109729_PlaylistManager.isActive(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefresh = true;
        
        // Playlists younger than 86400000 ms (24 hours) are acceptable; 0 is passed when track
        // info was open.
        long maxAgeMS = 86400000;
        if (showingTrackInfo || trackInfoWasOpen) { maxAgeMS = 0; }
        loadPlaylist(maxAgeMS);
      }
      else {
        // A playlist that is not expandable is built at once from resources with the saved modes
        // and bound straight away, with no manager round trip.
        playlist = new PlaylistBuilder(this).setName("Audio109729/playlist_559649_271569_109729")
            .setResources(this)
            .setUseShuffledPlaylistPreference(PlaylistLoadMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setActivityId(getClass().getName()).build();
        bindListAdapter(listView);
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        // A restored screen keeps its saved values; only a fresh one works them out again.
        needRefresh = playlistExpandable;
      }
      
      if (Audio109729_PlaylistManager.isExpanding(this)) { showRefreshProgress(); }
    }
    
    // The hardware volume keys control music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    ActivityTracker.attach(this, (LinearLayout) findViewById(R.id.contentLayout));

    AppSetupHelper.init(this);
    
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    // The cast holds for the list registered in onCreate, the only view registered for a context
    // menu here.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    
    // Item ids keep the raw list position, and onContextItemSelected adds the offset again.
    int itemPos = info.position + positionOffset;
    if (playlist != null && playlist.isValidIndex(itemPos)) {
      AudioItem audioItem = playlist.getItem(itemPos);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.getTitle());
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info); // track info
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // The ringtone entry needs both its flag and isWifiOnly, matching the check in setRingtone.
      if (ringtoneEnabled && isWifiOnly()){ menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone); }
      if (notificationEnabled){ menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound); }
      if (alarmEnabled){ menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound); }
      if (shareEnabled){ menu.add(4, info.position, 0, R.string.audio_context_menu_share); }
    }
  }

  /**
   * Dialog 0 comes from DialogFactory, 2 shows track info and 3 is the progress shown while info
   * is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    
    AlertDialog.Builder builder;
    switch (id) {
    case 0:
      dialog = DialogFactory.create(this);
      break;
    case 2:
      LayoutInflater factory = LayoutInflater.from(this);
      // The inflated view is kept, because onPrepareDialog fills it and onSaveInstanceState reads
      // its scroll offset.
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      builder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
          .setOnCancelListener(new DismissOnCancelListener(this));
      dialog = builder.create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog goes to CancelLoadListener.
      progressDialog.setOnCancelListener(new CancelLoadListener(this));
      dialog = progressDialog;
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share intent is built when the menu is created, so it reflects the state at that moment.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
        if (provider != null) {
          provider.setShareHistoryFileName("share_history.xml");
          provider.setShareIntent(buildShareIntent());
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    
    inflater.inflate(R.menu.default_options_menu, menu);
    
    // The refresh item is kept only for an expandable playlist, and a spinner requested before the
    // menu existed is applied now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) { showRefreshProgress(); }
    }
    else {
      refreshItem = null;
      
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  protected void onDestroy() {
    ActivityTracker.onDestroy(this);
    
    super.onDestroy();
    
    // A lookup still running is cancelled, since its result would arrive after the screen is gone.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    
    pendingItem = null;
    audioService = null;
    
    // Clearing the image releases the large background bitmap decoded in onCreate.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView listview, View v, int position, long id) {
    // Row positions become playlist indices; a negative result is ignored and nothing plays.
    int itemPos = position + positionOffset;
    
    if (itemPos >= 0) {
      playTrack(itemPos);
    }
    
    super.onListItemClick(listview, v, position, id);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    // Unhandled items, the shuffle items included, are passed to ThemeHelper and then to the
    // default handling.
    switch (item.getItemId()) {
    case R.id.shuffle_mode_on:
      // The shuffle items set handled to false, so ThemeHelper and the default handling still see
      // them after the mode is set.
      setShuffleMode(PlaylistMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(PlaylistMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      // The repeat items need a playlist; without one they fall through to the other handlers.
      if (playlist != null) { setRepeatMode(RepeatMode.OFF, null); }
      else { handled = false; }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) { setRepeatMode(RepeatMode.ONE_TRACK, null); }
      else { handled = false; }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) { setRepeatMode(RepeatMode.ALL_TRACKS, null); }
      else { handled = false; }
      break;
    case R.id.goto_current_track:
      if (playlist != null) {
        // The break inside skips the toast, so the toast appears only when there is no playlist,
        // the service plays another one, or the current index is invalid.
        if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
          getListView().setSelection(playlist.getCurrentIndex() - positionOffset);
          break;
        }
      }
      Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
      t.show();
      break;
    case R.id.refresh:
      // The list position is saved first, so bindListAdapter can restore it once the expanded
      // playlist arrives.
      saveListPosition();
      
      expandPlaylist();
      break;
    case R.id.share:
      startActivity(buildShareIntent());
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    default:
      handled = false;
      break;
    }
    
    // ThemeHelper is asked before the default handling, and its result counts as handled.
    if (!handled && !ThemeHelper.handleMenuItem(this, item)) {
      handled = super.onOptionsItemSelected(item);
    }
    else {
      handled = true;
    }
    
    return handled;
  }
  
  @Override
  protected void onPause() {
    ActivityTracker.onPause(this);
    
    super.onPause();
    
    // Saves the list position each time the screen leaves the front, for bindListAdapter to
    // restore.
    saveListPosition();
    
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    // Each optional section of the track-info dialog, with its heading, line and text, shows only
    // when its text is not empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title = "";
          // An empty title shows the track_has_no_title text instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) { title = trackInfoTitle; }
          else { title = getString(R.string.track_has_no_title); }
          titleText.setText(title);
        }
        
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
          if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
          if (artistLine != null) { artistLine.setVisibility(View.GONE); }
          if (artistText != null) { artistText.setVisibility(View.GONE); }
        }
        
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
          if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
          if (albumLine != null) { albumLine.setVisibility(View.GONE); }
          if (albumText != null) { albumText.setVisibility(View.GONE); }
        }
        
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
          if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
          if (yearLine != null) { yearLine.setVisibility(View.GONE); }
          if (yearText != null) { yearText.setVisibility(View.GONE); }
        }
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
          if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
          if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
          if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
        }
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
          if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted, so it runs after the dialog has laid out its text.
              scrollView.post(new ScrollToPositionRunnable(this, scrollView));
            }
          }
        }
        else {
          if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
          if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
          if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the lookup for the remembered item; each result path ends in
      // setTrackMetadata or a posted runnable.
      AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        boolean isLiveStream = audioItem.getAudioUri().isLiveStream();
        if (isLiveStream) {
          String pendingHtml = audioItem.getUri();
          // A live stream whose URI differs from lastHtml gets a network lookup; the same URI
          // shows empty metadata at once.
          if (hasNewHtml(pendingHtml)) {
            pendingItem = audioItem;
            TrackResolveListener listener = new TrackResolveListener(this, audioItem);
            MetadataFetchTask task = new MetadataFetchTask(listener);
            pendingTask = task;
            task.execute(new String[] { audioItem.getUri() });
          }
          else {
            StreamMetadata md = StreamMetadata.empty();
            setTrackMetadata(audioItem, md);
          }
        }
        else {
          pendingItem = audioItem;
          MetadataResultListener listener = new MetadataResultListener(this, audioItem);
          if (audioItem.isAsset()) {
            MetadataLoadTask task = new MetadataLoadTask(listener);
            pendingTask = task;
            
            try {
              String fileName = audioItem.getUri();
              // Restored after a restart, the dialog can come before the playlist: the assets are in
              // the folder that this screen's playlist name gives.
              String folderName = playlist != null ? playlist.getFolder() : "Audio109729";
              // The asset path joins folder and file name; for example folder "Audio109729" and
              // "a.mp3" give "Audio109729/a.mp3", and an empty folder leaves just "a.mp3".
              String fromPath = folderName != null && !"".equals(folderName) ? (folderName + "/" + fileName) : fileName;
              
              AssetFileDescriptor afd = getAssets().openFd(fromPath);
              task.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e) {
              // When the asset cannot be opened, the lookup is dropped and the info dialog is
              // shown for the item without metadata.
              e.printStackTrace();
              
              pendingTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new ShowTrackInfoRunnable(this, audioItem));
              }
            }
          }
          else {
            InfoFetchTask task = new InfoFetchTask(listener);
            pendingTask = task;
            task.execute(new String[] { audioItem.getUri() });
          }
        }
      }
      else { // fail and display toast
        // Without a remembered item nothing can be looked up, so only the unavailable toast is
        // posted.
        if (uiHandler != null) { uiHandler.post(new ShowUnavailableToast(this)); }
        return;
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the shuffle and repeat submenu items that match the saved modes, each time the menu
      // is about to show.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
          PlaylistMode shuffleMode = getShuffleMode();
          int shuffleItemId = shuffleMode == PlaylistMode.SEQUENTIAL
              ? R.id.shuffle_mode_off
              : R.id.shuffle_mode_on;
          MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
          if (shuffleItem != null) { shuffleItem.setChecked(true); }
        }
      }
      
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
          RepeatMode repeatMode = getRepeatMode();
          int repeatItemId = R.id.repeat_mode_off;
          switch (repeatMode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          default:
            repeatItemId = R.id.repeat_mode_off;
            break;
          }
          MenuItem repeatItem = subMenu.findItem(repeatItemId);
          if (repeatItem != null) { repeatItem.setChecked(true); }
        }
      }
      
      return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();

    // Only the manager path needs work after a restart: an expanded playlist is expanded again,
    // and a saved one is loaded.
    if (playlistExpandable) {
      ActivityTracker.onRestart();
      
      PlaylistStatus curStatus = Audio109729_PlaylistManager.getStatus(this);
      if (curStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (curStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
      // The answer came while the screen was stopped and is gone, so the playlist is asked for again.
      else if (playlist == null && !Audio109729_PlaylistManager.isActive(this)) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    
    // The state is kept and applied in onResume rather than here.
    listState = state.getParcelable("listState");
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    
    ActivityTracker.onResume(this);
  }
  
  @Override
  public Object onRetainNonConfigurationInstance() {
    // onPause resets this flag.
    retainingConfig = true;
    
    return super.onRetainNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    
    // The list scroll state is stored for onRestoreInstanceState.
    listState = getListView().onSaveInstanceState();
    state.putParcelable("listState", listState);
    
    if (pendingItem != null) {
      state.putParcelable("GettingTrackInfo", pendingItem);
    }
    state.putString("LastBad7Html", lastHtml);
    
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is updated only while the dialog is showing; otherwise no value is stored
    // and a restore gets 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollViewV = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewV != null) {
        trackInfoScrollY = scrollViewV.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    
    // Carries a spinner request that came before the menu item existed across the restart.
    state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    
    state.putBoolean("NeedRefreshAction", needRefresh);
    
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    state.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart() {
    super.onStart();

    ActivityTracker.onStart(this);
    
    getSupportActionBar();
    
    switch (themeIndex) {
    default:
      break;
    }
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Both services are bound once per start, together, while no binding is pending.
    if (!serviceBound) {
      if (!bindingStarted) {
        bindingStarted = true;
        Intent audioServiceIntent = new Intent("gospel.dutacristian.audio.action.START", null, this, AudioService.class);
        
        // Player type 0 is sent, as the play button does.
        audioServiceIntent.putExtra("gospel.dutacristian.extra.PLAYER_TYPE", 0);
        bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
    }
    
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("gospel.dutacristian.broadcast.STATE_CHANGED");
      filter.addAction("gospel.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("gospel.dutacristian.broadcast.POSITION_CHANGED");
      filter.addAction("gospel.dutacristian.broadcast.TRACK_CHANGED");
      filter.addAction("gospel.dutacristian.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver(this);
      
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("gospel.dutacristian.SetRingtoneService.RINGTONE_SET");
      filter.addAction("gospel.dutacristian.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("gospel.dutacristian.Audio109729.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver(this);
      
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // Brings the controls in line with the service as far as it is known at this point.
    updatePlaybackUi();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    // An expandable playlist is saved when the screen stops, unless the manager is busy.
    if (playlistExpandable && !Audio109729_PlaylistManager.isBusy(this)) { savePlaylist(); }
    
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    
    // Both services are unbound together, because they are bound together in onStart.
    if (serviceBound) {
      unbindService(audioConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindingStarted = false;
    }
    
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // Views are looked up again on the next start.
    trackTitleView = null;
    
    // The blink ends with the screen; onServiceConnected starts it again for a paused track.
    stopBlinking();
    seekBar = null;
    
    // The spinner is hidden so no stale progress stays in the menu.
    hideRefreshProgress();
    
    ActivityTracker.onStop(this);
  }
}
