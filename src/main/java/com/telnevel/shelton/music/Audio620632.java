package com.telnevel.shelton.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the control buttons, as the row click listener that starts
 * playback, and as the builder of each row's long-press menu, so the adapter is created with this
 * activity passed three times.
 */
public class Audio620632 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Filled from the binder in playerConnection.onServiceConnected and cleared only in onDestroy;
     * almost every control path checks it for null and does nothing when the service has not
     * connected yet.
     */
    private AudioService audioService;
    /**
     * Position of this class in R.array.activity_000_classes, searched once in onCreate; it stays
     * -1 when no entry matches and is passed to AppNameResolver.getTitle for the fallback share
     * text.
     */
    int activityIndex = -1;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The trackInfo fields hold what dialog 2 displays; they go into the saved instance state and
     * come back in onCreate, so an open info dialog shows the same content after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is up; if it is still set in the saved
     * state, onCreate treats the restart as an unfinished fetch and loads the playlist with max
     * age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it; every completion path sets it back to null.
     */
    InfoLoadingTask infoTaskRef;
    /**
     * Compared by hasNewInfoHtml with a live stream's URL; when they are equal the stream info is
     * shown at once with empty metadata instead of starting a fetch. It is saved and restored
     * under the key "LastBad7Html".
     */
    volatile String lastInfoHtml;
    /**
     * True when the playlist goes through the playlist manager rather than being built from fixed
     * resources; this decides whether onStop saves the playlist file and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a set-sound request that is
     * waiting on a dialog, a permission prompt or the write-settings screen; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode; both are reset to -1 together whenever the
     * request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * When true, track 0 is started once both the playlist and the service are ready, unless
     * autoPlayTrack names a specific track; onCreate always starts it at false.
     */
    private boolean autoPlayPending = false;

    private Playlist playlist;

    /**
     * Read from PodcastPreferences in every onStart; the intents built in this class pass 0 as
     * their own player-type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Tint for the play, pause, previous and next buttons and colour for the title and time text;
     * applyThemeColor replaces the starting value with the theme's or swatch's colour.
     */
    private int defaultColor = 0xdfffffff;
    /**
     * Primary colour from the toolbar swatch, painted behind the music controls when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int themeColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; when the mode is on, the
     * indicator uses defaultColor instead.
     */
    private int themeIconColor = 0xdfffffff;

    /**
     * True between a connection callback and either a disconnect or the unbind in onStop;
     * playTrack binds again only when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, so that a second onStart before the connection arrives
     * does not bind twice; onStop resets it after unbinding.
     */
    private boolean serviceStarted = false;

    /**
     * These flags decide both whether buildItemContextMenu adds each entry and whether
     * onContextItemSelected acts on it; the ringtone entry also needs a phone radio.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * When true the share item is pinned to the toolbar with a share icon; when false it is
     * removed from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick, so the elapsed-time view alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the instance state and compared with R.string.no_track to decide whether a new title may
     * overwrite it.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown text rather
     * than queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Created along with the activity on its main thread; info-task callbacks post their dialog
     * and field updates through it so the views are only touched on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; it is played once the service and
     * playlist are both ready and then reset to -1 so it fires only once.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * In-process LocalBroadcastManager obtained in onCreate; onStart and onStop use it to register
     * and unregister the three receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, meaning the
     * activity is being recreated for a configuration change.
     */
    private boolean retainingInstance;

    private TrackCacheSyncTask cacheSyncTask;
    private CacheTask activeCacheTask;

    /**
     * View inflated for dialog 2 in onCreateDialog; refreshTrackInfoView fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is open; the OK button and cancel both clear it, and
     * refreshTrackInfoView does nothing when it is false.
     */
    boolean showingTrackInfo;

    /**
     * Receives the service's local broadcasts and mirrors them in the controls; the broadcasts
     * carry only strings and ints, so the receiver reads the rest from audioService when needed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before the action is looked at, so state, position, title and error
            // broadcasts about another screen's playlist are all ignored here.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.sample.artist.music.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra(
                        "com.sample.artist.music.extra.STATE");
                // valueOf needs the extra to hold an exact constant name; a missing extra gives a
                // NullPointerException and an unknown name an IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // While preparing, the pause button shows at once, the blink stops, and the
                    // seek bar and time go back to zero because the duration is not known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updateControls reads the duration and position, sets the seek bar maximum
                    // and starts progressUpdater while playing.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // On pause the play button comes back and the elapsed time starts blinking
                    // until the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart has to look the view up again.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked on stop unless it already shows the no-track text,
                        // which is left in place.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                }

                // Rows are rebound after every state change; recyclerView is set in onCreate,
                // before the receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.sample.artist.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as audioService.getDuration, which is the
                    // seek bar's maximum, and defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra(
                            "com.sample.artist.music.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }

            else if ("com.sample.artist.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra(
                        "com.sample.artist.music.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. Otherwise, if the service is
                // stopped and the title shows something other than no-track, the title is blanked,
                // matching the Stopped case above.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                Audio620632.this.setTitleText(newText);
            }

            else if ("com.sample.artist.music.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.sample.artist.music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.sample.artist.music.extra.ERROR_MESSAGE");
                // The error text replaces the title; a broadcast without a message leaves the
                // title unchanged.
                if (errorMessage != null) {
                    Audio620632.this.setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sample.artist.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.sample.artist.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist while keeping the user's shuffle and repeat modes; NOT_LOADED falls back to
     * expanding, and ERROR only stops the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // made against the new object. A service with no playlist counts as playing this
                // one, so it receives the new list.
                final boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before playlist is replaced, because currentRepeatMode and
                // currentShuffleMode fall back to the old playlist's modes when no saved
                // preference is available.
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist newPlaylist = Audio620632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list and hands the list to the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // Only the LOADED path writes the file again; the EXPANDED path does not,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylistFile();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        // retryCount is reset each time the service is given a playlist, here and
                        // in every other place this class calls setPlaylist.
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // If the service is paused on this playlist, the blink is started again,
                    // because updateControls just made the time visible.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            }

            else if ("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is expanded from resources, which
                // also starts the refresh spinner.
                expandPlaylist();
            }

            else if ("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist newPlaylist = Audio620632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist to adopt.
                hideRefreshAction();
            }

            else if ("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.sample.artist.music.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name it does not know. Only ERROR_EXPANDING needs
                    // handling here, because only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connection, takes the service from the binder, then makes the activity and the service
     * agree on one playlist object before running any deferred autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef is a reference the service exposes through its binder; if get() yields
            // null, only the control refresh and icon updates below run.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's object, so both share one current index and shuffle order,
                        // and the adapter is switched to it.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A specific autoPlayTrack wins over autoPlayPending; both are cleared after
                    // use so the autoplay happens once per launch.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are updated even when the service is null, using the saved preferences or
            // the playlist's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            ensurePrimaryCacheActive();

            applyPendingMergeIfConfigured();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            activeCacheTask = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists or when no refresh
     * is needed, in which case showRefreshAction only records a request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before the menu existed; onCreateOptionsMenu applies
     * it, and it is saved so the request survives recreation.
     */
    private boolean pendingProgressStart;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable when the
     * playlist is set up and is saved in the instance state.
     */
    private boolean needRefreshAction;

    // Blinks the elapsed time while playback is paused.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the time and the next shows it, so the
                // time appears to blink at the controller's interval.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Checks each precondition in turn and shows a toast for the first one that fails; on success
     * it only sends the item, the playlist folder and the sound type to SetRingtoneService, which
     * does the actual work.
     */
    private void startSetRingtone(final int itemIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An index outside the playlist yields null, which ends at the could-not-get-item toast
        // below.
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs a phone radio; notification and alarm sounds can still
            // be set on devices without one.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.sample.artist.music.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.sample.artist.music.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.sample.artist.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request and asks the user to confirm before opening the system
     * write-settings screen; the screen returns with request code 50 to onActivityResult, which
     * resumes the flow.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the write-settings entry for this app itself.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, or any other button, abandons the request, the same as
                        // dismissing the dialog.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound: checks WRITE_EXTERNAL_STORAGE. When it is missing, it asks
     * (after a rationale dialog if the platform suggests one) and returns;
     * onRequestPermissionsResult then continues using the stored pendingTrackIndex.
     */
    private void checkStoragePermissionThenSave(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620632.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            // The early return leaves the pending code and index set for
            // onRequestPermissionsResult to use.
            return;
        }

        // Request codes 1, 2 and 3 are the same numbers as the context-menu group ids, so one
        // value selects the sound type throughout the permission flow.
        switch (requestCode) {
            case 1:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The pending values are cleared after a direct run so a later result cannot replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. Its result code is not used; canWriteSettings
        // reads the permission directly, and -1 in either pending value means there is nothing to
        // resume.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSave(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the clicked view's id; buttons that need the service do nothing until it
        // has connected.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed over before the play intent, so the service plays
                    // this list even if it was holding another one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist the play intent carries track index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.sample.artist.music.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.sample.artist.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                // Same split as previous: the service advances if it holds this list; otherwise
                // the local playlist moves with reason MANUAL and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Any shuffle mode other than SEQUENTIAL counts as on, so a click always switches
                // between the two modes.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Each click moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620632_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same string array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.sample.artist.music.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.sample.artist.music.extra.PLAYER_TYPE", 0);
            // The connection callback arrives later, so the updateControls call at the end of this
            // method may still see no service on a first start and show the no-track state.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters them and
        // sets the fields to null, so every onStart after an onStop registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sample.artist.music.broadcast.STATE_CHANGED");
            filter.addAction("com.sample.artist.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sample.artist.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.sample.artist.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.sample.artist.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sample.artist.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sample.artist.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sample.artist.music.Audio620632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620632_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubChild = stub.inflate();
            if (stubChild == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so adapter updates do not trigger a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each entry is prefixed with the package name and compared with this class's name; for
        // example, with getPackageName() returning "com.telnevel.shelton.music", the entry
        // "Audio620632" matches this class.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(
                    R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String packageNamePrefix = getPackageName() + ".";
            int length = activityClassNames.length;
            activityIndex = -1;
            for (int i = 0; i < length; ++i) {
                String className = packageNamePrefix + activityClassNames[i];
                if (myClassName.equals(className)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean showTrackInfoOnRestart = false;
        // Reads back the keys written in onSaveInstanceState, including "LastBad7Html", and shows
        // the saved title before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was unfinished, which makes the playlist
            // load below use max age 0.
            if (pendingTrackInfoItem != null) {
                showTrackInfoOnRestart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            pendingProgressStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for; any other value is played once the service and
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent. Expandability
        // is worked out only on a fresh start, and the spinner is shown only for expanding, not
        // for loading.
        if (Audio620632_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio620632_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }
        else {
            // Otherwise an expandable playlist is loaded from its file with a max age of 86400000
            // ms, that is 24 hours, or 0 while track info is shown or being fetched.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = showingTrackInfo || showTrackInfoOnRestart ? 0L :
                        86400000L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built directly from four string arrays that are
                // matched by position, with the same id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio620632/playlist_0";
                builder.loadMode = Playlist.PlaylistBuilder.BuilderLoadMode.FROM_RESOURCES;
                Resources r = getResources();
                String[] trackFiles = r.getStringArray(R.array.Audio620632_track_files);
                String[] trackTitles = r.getStringArray(R.array.Audio620632_track_titles);
                String[] trackDescriptions = r.getStringArray(R.array.Audio620632_track_descriptions);
                String[] trackTypes = r.getStringArray(R.array.Audio620632_track_types);
                builder.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written out unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio620632_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // serviceStarted is reset with serviceBound so the next onStart binds again.
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes setTitleText and updateControls look them up again after a
        // restart.
        titleView = null;
        seekBar = null;

        // Hiding also clears pendingProgressStart, so a spinner is not shown again after a restart
        // unless something requests it.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio620632_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (infoTaskRef != null) {
            infoTaskRef.cancel(true);
            infoTaskRef = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch has no primary colour, so the control background is left as it is;
        // the accent colour is always passed on, where -1 again means the theme's colour.
        if (primaryColor != -1) {
            themeColor = primaryColor;
            LinearLayout controlsContainer = findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(themeColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (pendingProgressStart) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // OFF and any unexpected mode leave the default repeat-off item checked.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(modeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text: with a prepared service it is "listening to" plus the now-playing
                // text (unless that is the no-track text), followed by the item's URL when remote;
                // otherwise the local current item is described through buildNowPlayingText.
                String currentItemDesc = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            currentItemDesc = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentItemDesc.length() > 0) {
                            // A space separates the now-playing text from the URL; when there is
                            // no text, the URL alone is used.
                            currentItemDesc = currentItemDesc + " ";
                        }
                        currentItemDesc = currentItemDesc + currentItem.url;
                    }
                }
                else if (playlist != null) {
                    // -1 means the playlist has no current track, so the text stays empty and the
                    // app title is used below.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        currentItemDesc = buildNowPlayingText(currentItem);
                    }
                }
                if (currentItemDesc.length() == 0) {
                    // The fallback names the app, using the title AppNameResolver finds for
                    // activityIndex.
                    currentItemDesc = getString(R.string.listening_to,
                            AppNameResolver.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentItemDesc);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved before expanding so restoreListScroll can return to the
                // same row when the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart until the next onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", pendingProgressStart);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void buildItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in buildItemContextMenu; -1 means the item did not
        // come from that menu and goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 check write-settings first and storage second; the group number is
            // also the request code that picks the sound type later.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSave(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSave(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSave(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                // Shares one row's description; if the row has no item, or there is no playlist, a
                // toast replaces the share sheet.
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String itemDesc = buildNowPlayingText(audioItem);
                            if (itemDesc.length() == 0) {
                                itemDesc = getString(R.string.listening_to,
                                        AppNameResolver.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemDesc);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows dialog 3; onPrepareDialog then starts the matching
                // info task for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track into the cache and then plays it: a PLAY intent wrapped in a
            // PendingIntent, plus a second PendingIntent that loads the saved playlist file, go
            // with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // RequestCodeGenerator.next(), so the play and load intents are kept
                        // apart.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist myPlaylist = playlist;
                        String trackName = audioItem.title;
                        Intent intent = new Intent("com.sample.artist.music.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.sample.artist.music.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.sample.artist.music.extra.PLAYER_TYPE", 0);
                        if (myPlaylist != null) {
                            intent.putExtra("com.sample.artist.music.extra.PLAYLIST_ID",
                                    myPlaylist.id);
                        }
                        intent.putExtra("com.sample.artist.music.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620632_PlaylistManager.getPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            intent.putExtra("com.sample.artist.music.extra.TITLE", trackName);
                        }
                        Intent playlistLoadIntent = Audio620632_PlaylistManager.createLoadIntent(this,
                                "Audio620632_playlist.json");
                        intent.putExtra("com.sample.artist.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(),
                                        playlistLoadIntent, 0));
                        // With flags 0, PendingIntent.getService can still return null, which is
                        // reported with a toast.
                        PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (serviceIntent != null) {
                            String chapterURL = audioItem.url;
                            // With the cache service connected, the request goes to it directly;
                            // otherwise an equivalent DOWNLOAD intent with autoplay is sent to
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(chapterURL, false, true, serviceIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.telnevel.shelton.music.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", chapterURL);
                                downloadIntent.putExtra("com.telnevel.shelton.music.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telnevel.shelton.music.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queues a download without autoplay, either through the cache service or through
                // a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String chapterURL = audioItem.url;
                        if (cacheService == null) {
                            Intent intent = new Intent("com.telnevel.shelton.music.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", chapterURL);
                            intent.putExtra("com.telnevel.shelton.music.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.queueDownload(chapterURL);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download of this track.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String chapterURL = audioItem.url;
                        // A cancel is sent only for QUEUED or DOWNLOADING entries, carrying the
                        // URL, the current time and the name of the open cache file.
                        if (service.currentCache != null && chapterURL != null && chapterURL.length() > 0) {
                            CacheItem.CacheState state = service.currentCache.getState(chapterURL);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent intent = new Intent("com.telnevel.shelton.music.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", chapterURL);
                                intent.putExtra("com.telnevel.shelton.music.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.telnevel.shelton.music.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemIndex);
                break;
            case 16:
                // Pauses only when the service holds this playlist and this row is its current
                // track; any other row is ignored.
                if (audioService != null && playlist != null) {
                    boolean isPlayingFocusedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (isPlayingFocusedTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingFocusedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (isPlayingFocusedTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Resets the saved position to 0. For the current track the service also seeks to
                // 0; for any other row only the cache's recorded progress changes. The list is
                // redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(itemIndex), 0);
                        }
                        positionReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(itemIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the track's cached file, through the cache service when connected or
                // through a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String chapterURL = audioItem.url;
                        if (cacheService == null) {
                            Intent intent = new Intent("com.telnevel.shelton.music.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", chapterURL);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(chapterURL);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group returns true, even when its show flag or guard stopped it from doing
        // anything.
        return true;
    }

    /**
     * Builds "title (album, album artist, artist)" from only the non-empty parts, adds the URL for
     * remote items, and wraps the result in R.string.listening_to; for example title "Song" with
     * only artist "Band" gives "Song (Band)", and all three give "Song (LP, Various, Band)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String itemDesc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String albumArtist = audioItem.albumArtist;
                String artist = audioItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // The parentheses are added only when at least one of album, album artist or
                // artist is non-empty.
                if (hasAlbum || hasAlbumArtist || hasArtist) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasAlbumArtist) {
                            title = title + ", " + albumArtist;
                        }
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    }
                    else {
                        if (hasAlbumArtist) {
                            title = title + albumArtist;
                            if (hasArtist) {
                                title = title + ", " + artist;
                            }
                        }
                        else if (hasArtist) {
                            title = title + artist;
                        }
                    }
                    title = title + ")";
                }
                itemDesc = title;
                if (audioItem.isRemote()) {
                    if (itemDesc.length() > 0) {
                        itemDesc = itemDesc + " ";
                    }
                    itemDesc = itemDesc + audioItem.url;
                }
            }
            else {
                // With no title, the description is the URL alone; with neither title nor URL,
                // listening_to receives an empty string.
                String chapterUrl = audioItem.url;
                if (chapterUrl != null && chapterUrl.length() > 0) {
                    itemDesc = audioItem.url;
                }
            }
        }
        itemDesc = getString(R.string.listening_to, itemDesc);
        return itemDesc;
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Asks the playlist manager to load its JSON file if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        final String playlistFilename = "Audio620632_playlist.json";
        Intent intent = new Intent("com.sample.artist.music.Audio620632.PlaylistManager.action.LOAD",
                null, this, Audio620632_PlaylistManager.class);
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Replaces the refresh item with a progress layout; before the menu exists, it only records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pendingProgressStart = false;
        }
        else {
            pendingProgressStart = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Clearing the action view brings the refresh item's normal icon back.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        pendingProgressStart = false;
    }

    /**
     * Publishes a playlist that has the id, source, modes and class name but no tracks, then asks
     * the manager to expand it from the resource ids and save it; the answer is PLAYLIST_EXPANDED
     * or an ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sample.artist.music.Audio620632.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620632_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio620632/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager reads this back through getCurrentPlaylist, so it is set before the intent
        // is sent.
        Audio620632_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620632_track_files);
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620632_track_titles);
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620632_track_descriptions);
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620632_track_types);
        final String playlistFilename = "Audio620632_playlist.json";
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
        showRefreshAction();
    }

    /**
     * Publishes the current playlist to the manager's holder and then asks it to save that
     * playlist to the JSON file.
     */
    private void savePlaylistFile() {
        final String playlistFilename = "Audio620632_playlist.json";
        Intent intent = new Intent("com.sample.artist.music.Audio620632.PlaylistManager.action.SAVE",
                null, this, Audio620632_PlaylistManager.class);
        intent.putExtra("com.sample.artist.music.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio620632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the list
     * position, then runs any deferred autoplay if the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts when the service is stopped, or paused on another playlist; a
                // service that is playing, or paused on this list, is left alone. The flags are
                // cleared in every case.
                if (autoPlayTrack >= 0) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    }
                    else if (audioService.isPaused()) {
                        if (!playingCurrentPlaylist) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else if (audioService.isPaused()) {
                        if (!playingCurrentPlaylist) {
                            playTrack(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                Playlist current = playlist;
                // unchanged stays true only when the activity's playlist is the service's own
                // object, or all ten compared fields are equal.
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsUtils.areEqual(servicePlaylist.name, current.name)
                                || !EqualsUtils.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtils.areEqual(servicePlaylist.activityClassName, current.activityClassName)
                                || !EqualsUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtils.areEqual(servicePlaylist.source, current.source)
                                || !EqualsUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtils.areEqual(servicePlaylist.loadMode, current.loadMode)
                                || !EqualsUtils.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    }
                    else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // A different playlist is not handed over: the method returns and the service
                    // keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the one being played.
                    // Otherwise the item is searched in the new list, first by equals and then by
                    // URL ignoring case; for example "A.mp3" finds "a.mp3" at index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no match is found (index -1), the new playlist keeps whatever current
                    // index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so that saveListScroll stores what the
                // service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both after reconciling and when the service had no playlist, in which case
            // the new one is given to it directly.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the list position kept
     * through getPreferences.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.sample.artist.music.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListScroll() {
        // The position comes from the activity-private preferences that saveListScroll writes,
        // with 0 when none is saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example with an empty list; it is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current track index are saved with the list
                    // position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, a playlist exists, and the service's playlist
        // is the same playlist as this one.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M) writing system settings needs no runtime grant, so this always
        // returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
        // phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String filename) {
        // Null or empty names return false, as does a missing cache service; otherwise it checks
        // the file under the cache path.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(), filename).exists();
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode returns null only when there are no preferences, because its read
        // defaults to OFF; the playlist, service and OFF fallbacks apply only in that case.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Same order as the repeat mode: saved preference first, then the playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            // Stored under "REPEAT_MODE" as the enum name; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String savedRepeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatModeString);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            // The shuffle mode is stored under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL.
            String savedShuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist, reshuffling when turned on, then to the service's
     * playlist, then updates the icon, saves the preference and shows any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copies the local shuffle order when its list is empty or the same
                // size, so both play one order; for example 10 local and 10 service items share
                // the order, while 10 and 12 make the service shuffle on its own.
                boolean handled = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0) {
                            // A new ArrayList is made so the two playlists do not share one
                            // mutable order list.
                            servicePlaylist.shuffleOrder = new ArrayList<>(
                                    playlist.shuffleOrder);
                            handled = true;
                        }
                        else {
                            if (playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                                servicePlaylist.shuffleOrder = new ArrayList<>(
                                        playlist.shuffleOrder);
                                handled = true;
                            }
                        }
                    }
                }
                if (!handled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, saves it under
     * "REPEAT_MODE" and toasts any message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up again when null because onStop and playTrack may clear the cached views.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded before the view check, so the saved state keeps the text even
        // when no title view exists.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            // The running flag stops a second post while a blink is already scheduled; the first
            // tick comes after intervalMillis.
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.intervalMillis);
                timeBlinker.running = true;
            }
        }
    }

    private void resetTimeBlink() {
        // Stopping and making the time visible both need currentTimeView; while it is null the
        // blinker is not stopped either.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when playing this activity's playlist; exactly one of the
        // two buttons is visible after each call.
        boolean show_pause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time once, then posts itself again after 1000 ms only while
     * the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run() {
            if (audioService != null) {
                int pos = 0;
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    // A position of -1 shows 0:00; the progress bar clamps the -1 progress to its
                    // minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again and then either shows the live state of this playlist's playback
     * or resets everything to the no-track state.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when none is shown or it shows
                    // no-track, so error or stream text set by broadcasts is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // fromTouch excludes the updater's own setProgress calls, which would
                        // otherwise seek the service to where it already is.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetTimeBlink();

                // The list is redrawn so rows drop any playing marks when this playlist is not the
                // one being played.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with defaultColor; SEQUENTIAL, or any other value, resets the
     * shuffle drawable and uses the muted themeIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode currentMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = themeIconColor;
            switch (currentMode) {
                case SHUFFLE:
                    color = defaultColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * defaultColor; OFF uses the plain drawable with themeIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode currentMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            int color = themeIconColor;
            switch (currentMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyThemeColor(int primaryColor) {
        // -1 takes the primary colour of the toolbar theme, keeping the current value if the theme
        // attribute resolves to 0; any other value is used as it is.
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            defaultColor = primaryColor;
        }

        themeIconColor = defaultColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The indicator colour is the theme's secondary colour, with defaultColor as the
            // fallback value passed in.
            themeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), defaultColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Brings cache entries in line with the files on storage and the service's playback in the
     * background; it returns whether anything changed, and onPostExecute redraws the list only
     * then. activity must be assigned before execute.
     */
    final class TrackCacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio620632 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changes = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean mounted = false;

                final String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because the task only checks whether files
                // exist.
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    mounted = true;
                }

                boolean wifiOnly = WifiOnlyFlag.isEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    AudioItem serviceItem;
                    // When another playlist is playing, AudioItem.empty() is used instead of the
                    // service's item, and playingThisPlaylist keeps the later playback branches
                    // off.
                    if (playingThisPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }

                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        boolean isServiceItem = false;
                        if (serviceItem != null && item.url != null && serviceItem.url != null) {
                            // Both URLs are normalized and compared ignoring case, so small
                            // differences in form still match the service's current track.
                            String itemTrack = AudioItem.normalizeUrl(item.url);
                            String serviceItemTrack = AudioItem.normalizeUrl(serviceItem.url);
                            isServiceItem = itemTrack.equalsIgnoreCase(serviceItemTrack);
                        }

                        if (activity.cacheService.isItemCached(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // A downloaded flag whose file is gone, or whose storage is not
                            // mounted, is cleared; a DOWNLOADED state without the flag gets the
                            // flag when the file exists, or is set back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(mounted && activity.cachedFileExists(cacheItem.filename))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changes = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (mounted && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // In wifi-only mode, QUEUED downloadable tracks that are not live
                            // streams are queued again through queueDownload.
                            if (wifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.url);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isServiceItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changes = true;
                            }
                        }

                        // The current row gets STREAMING, PLAYING or PAUSED according to the
                        // service's state.
                        if (playingThisPlaylist && isServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changes = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (activity.cacheService.isItemCached(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.downloaded) {
                                if (mounted && activity.cachedFileExists(cacheItem.filename)) {
                                    // A file that is present needs no change, so the loop moves on
                                    // without setting changes.
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (mounted && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changes = true;
                        }
                    }
                }
            }

            return changes;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changes) {
            // Nothing is redrawn after a cancel or when no entry changed.
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasNewInfoHtml(String html) {
        // Null counts as not new; otherwise the text is new when it differs from lastInfoHtml.
        return html != null && !html.equals(lastInfoHtml);
    }

    /**
     * Ends a stream-info fetch: clears the task references, then on the main thread closes dialog
     * 3, fills the trackInfo fields from the stream metadata and opens dialog 2.
     */
    void presentTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTaskRef = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String finalString;
                    // The reference comparison with StreamMetadata.empty() matches the value
                    // onPrepareDialog passes when it skips the fetch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty server title follows the item title after two line
                        // separators, for example "Radio One", a blank line, then the server's
                        // title.
                        trackInfoTitle = metadata.getServerTitle().length() > 0
                                ? item.title + newLine + newLine + metadata.getServerTitle() : item.title;
                        // A non-zero status shows as online and zero as offline, followed by
                        // listener counts and bitrate on separate lines.
                        finalString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        finalString += newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        finalString += newLine + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        finalString += newLine + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        finalString += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        finalString = "";
                    }
                    trackInfoShoutcast = finalString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has an item at that index and the service is
     * connected, hands the playlist over with autoplay off and sends PLAY with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // With no adapter or no item at that index nothing is sent, although the local current
        // index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.sample.artist.music.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing titleView makes the next setTitleText look up the title view again.
                titleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    // When not bound, it binds using the same PLAY intent; updateControls then
                    // runs when the connection arrives.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * The same listener handles both buttons, and callers switch on which one was pressed;
     * cancelListener covers back or outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            refreshTrackInfoView();
        }
        else if (dialogId == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched through StreamMetadataTask only when its URL
                    // differs from lastInfoHtml; otherwise info is presented at once with empty
                    // metadata.
                    if (hasNewInfoHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        InfoLoadingTasksListener listener = new InfoLoadingTasksListener() {

                            @Override
                            public void onPageLoaded(String pageHtml) {
                            }

                            @Override
                            public void onMetadataRetrieved(MediaMetadataRetriever metadataRetriever) {
                            }

                            @Override
                            public void onStreamMetadataLoaded(StreamMetadata metadata) {
                                presentTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask getInfoTask = new StreamMetadataTask(listener);
                        infoTaskRef = getInfoTask;
                        getInfoTask.execute(item.url);
                        return;
                    }
                    presentTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // For tracks that are not live streams, a page load shows only the title and
                // description, while retrieved media metadata also fills artist, album and year.
                InfoLoadingTasksListener listener = new InfoLoadingTasksListener() {

                    @Override
                    public void onPageLoaded(String pageHtml) {
                        infoTaskRef = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void onMetadataRetrieved(final MediaMetadataRetriever metadataRetriever) {
                        // The tags are read in the callback, and only the UI changes are posted;
                        // the retriever is released after dialog 2 is shown.
                        final String retrievedTitle =
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        final String retrievedAlbum =
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        final String retrievedArtist =
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        final String retrievedYear =
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

                        infoTaskRef = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            // An empty or missing title tag falls back to the
                                            // playlist item's title.
                                            trackInfoTitle =
                                                    retrievedTitle != null && retrievedTitle.length() > 0
                                                            ? retrievedTitle : item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = retrievedArtist != null ?
                                                    retrievedArtist : "";
                                            trackInfoAlbum = retrievedAlbum != null ?
                                                    retrievedAlbum : "";
                                            trackInfoYear = retrievedYear != null ?
                                                    retrievedYear : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);

                                            try {
                                                metadataRetriever.release();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void onStreamMetadataLoaded(StreamMetadata metadata) {
                    }

                };
                if (item.isAsset()) {
                    AssetMetadataTask getInfoTask = new AssetMetadataTask(listener);
                    infoTaskRef = getInfoTask;
                    try {
                        String filename = item.url;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder plus the item URL; for example
                        // folder "tracks" and URL "a.mp3" give "tracks/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        getInfoTask.execute(afd);
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        infoTaskRef = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    }
                            );
                        }
                    }
                    return;
                }
                // Any other item is treated as a page and fetched by its URL through PageInfoTask.
                PageInfoTask getInfoTask = new PageInfoTask(listener);
                infoTaskRef = getInfoTask;
                getInfoTask.execute(item.url);
                return;
            }
            // The removal is posted rather than done here, so it runs after the current showDialog
            // call has finished.
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        }
                );
            }
        }
    }

    /**
     * Fills dialog 2's view from the trackInfo fields while the dialog is shown.
     */
    void refreshTrackInfoView() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the no-title string; every other section below shows its
                // heading, divider and text only when its value is non-empty.
                String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(text);
            }
            View itemView = trackInfoView.findViewById(R.id.artist_heading);
            View itemView2 = trackInfoView.findViewById(R.id.artist_line);
            TextView textView2 = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            itemView = trackInfoView.findViewById(R.id.album_heading);
            itemView2 = trackInfoView.findViewById(R.id.album_line);
            textView2 = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(trackInfoAlbum);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            itemView = trackInfoView.findViewById(R.id.year_heading);
            itemView2 = trackInfoView.findViewById(R.id.year_line);
            textView2 = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(trackInfoYear);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
            itemView2 = trackInfoView.findViewById(R.id.shoutcast_line);
            textView2 = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(trackInfoShoutcast);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            itemView = trackInfoView.findViewById(R.id.description_heading);
            itemView2 = trackInfoView.findViewById(R.id.description_line);
            textView2 = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(trackInfoDescription);
                    textView2.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description has been laid out,
                    // restoring the saved position after recreation.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            }
            else {
                if (itemView != null) {
                    itemView.setVisibility(View.GONE);
                }
                if (itemView2 != null) {
                    itemView2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the trackInfo fields before a new result fills them.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Ends the info load once its result is in the trackInfo fields.
     */
    void applyTrackInfo() {
        infoTaskRef = null;
        pendingTrackInfoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a task is registered: it cancels the task,
                        // clears the pending item and removes the dialog.
                        if (infoTaskRef != null) {
                            infoTaskRef.cancel(true);
                            infoTaskRef = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    // Switches the cache service over to the shared cache file, saving any other open cache first.
    private void ensurePrimaryCacheActive() {
        AudioCacheService service = cacheService;
        if ("audio_cache.dat".length() > 0) {
            if (service.currentCache != null) {
                if (!"audio_cache.dat".equals(service.currentFilename)) {
                    // A cache with no file name is switched directly; a cache open under another
                    // name is saved and closed first, then switched with false.
                    if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                        service.switchCache("audio_cache.dat", true);
                    }
                    else {
                        service.saveCache(service.currentFilename);
                        service.closeCache(service.currentFilename);
                        service.switchCache("audio_cache.dat", false);
                    }
                }
            }
            else {
                service.switchCache("audio_cache.dat", false);
            }
        }
    }

    // Merges this activity's own cache file into the shared one and deletes it.
    private void applyPendingMergeIfConfigured() {
        AudioCacheService service = cacheService;
        // The merge runs only when that file exists and is not already the open cache;
        // AudioCacheLoader merges it and then deletes it.
        if ("Audio620632_cache.dat".length() > 0
                && !AudioCacheService.isNotFound(service, "Audio620632_cache.dat")
                && !"Audio620632_cache.dat".equals(service.currentFilename)) {
            Intent intent = new Intent(service, AudioCacheLoader.class);
            intent.putExtra("com.telnevel.shelton.music.extra.FILENAME", "Audio620632_cache.dat");
            intent.putExtra("com.telnevel.shelton.music.extra.MERGE_AND_DELETE", true);
            service.startService(intent);
        }
    }


}
