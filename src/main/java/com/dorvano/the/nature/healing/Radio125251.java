/*
 * Runs a screen that lists audio tracks and plays them. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by a playlist manager service. The screen binds to
 * an audio playback service and an audio cache service, and shows their state in the list, the
 * play and pause buttons, the title and the time text. Local broadcasts are received between
 * onStart and onStop, the same span in which the bindings are held. The click handlers, receivers,
 * a background cache sync task and the track info dialogs all share the playlist, audioService and
 * cacheService fields.
 */
package com.dorvano.the.nature.healing;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Gets row clicks and row context menu requests from PlaylistAdapter, and button clicks through
 * onClick. The row position becomes the menu item id, so onContextItemSelected can read the track
 * back from the item id.
 */
public class Radio125251 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * All instances share this one checker; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means unset, and onCreate then fills it from AppInfo.getNameId. It is passed to
	 * AppInfo.getAppName whenever share text would otherwise be empty.
	 */
	int themeColor = -1;
	private int toolbarColor;

	/**
	 * Request code of a ringtone action that is waiting on a permission: 1 for ringtone, 2 for
	 * notification, 3 for alarm. It is -1 when nothing waits. It outlives the trip to the system
	 * settings screen so that onActivityResult can resume the action.
	 */
	private int pendingRequest = -1;
	/**
	 * Playlist position of the track that belongs to pendingRequest, or -1.
	 * onRequestPermissionsResult passes it to setRingtone once storage access is granted.
	 */
	private int pendingType = -1;
	/**
	 * Replaced in onStart from PodcastPreferences each time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * showToast creates this once and reuses it, so each new message replaces the text of the one
	 * on screen instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * The last text passed to setTrackTitle. It is compared with the no_track string to decide
	 * whether stopped playback blanks the title, and it is saved and restored with the instance
	 * state.
	 */
	private String statusText;

	/**
	 * Tint for the control icons and the title and time texts. applyToolbarColors overwrites it,
	 * either from the argument it is given or from the toolbar theme.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * True from onServiceConnected until onStop unbinds. While it is false, playTrack binds again
	 * instead of refreshing progress.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, so that onStart and playTrack do not bind a second time before
	 * the connection arrives. onStop clears it together with serviceBound.
	 */
	private boolean serviceStarted = false;
	/**
	 * These three flags gate the ringtone, notification and alarm entries, both when the context
	 * menu is built and when its items are handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
	 */
	private boolean shareMenuShown = true;
	/**
	 * Flips on each blinker tick, so that every two ticks make one full hide-and-show cycle of the
	 * time text.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity, so posted work runs on the main thread. showTrackInfo and
	 * onPrepareDialog post dialog work through it from task callbacks.
	 */
	final private Handler uiHandler = new Handler();

	private RecyclerView recycler;
	private LinearLayoutManager layoutManager;
	private Playlist playlist;

	private AudioService audioService;
	private PlaylistLoader serviceTask;
	private AudioCacheService cacheService;

	private TextView titleText;
	private TextView timeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private MenuItem refreshItem;
	private View trackInfoView;

	/**
	 * Track index from the intent's AutoPlayTrack extra, or -1 for none. It is played once both
	 * the service and the playlist are ready, in either onServiceConnected or updateList, and then
	 * reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Vertical scroll offset of the track info dialog's scroll view. It is saved in
	 * onSaveInstanceState and reapplied in onPrepareDialog; showTrackInfo resets it to 0.
	 */
	int infoScrollY;
	/**
	 * True while track info dialog 2 is meant to be shown. It is cleared by the OK button or by
	 * cancel, and it is saved so that a recreated activity shows the dialog again.
	 */
	boolean showingTrackInfo;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Compared by isNewHtml with a stream uri, and kept across recreation under the LastBad7Html
	 * key.
	 */
	volatile String lastHtml;
	/**
	 * The item whose info the progress dialog (id 3) is fetching. It is saved as GettingTrackInfo,
	 * so a recreated activity counts as restoring track info.
	 */
	AudioItem pendingItem;
	/**
	 * The info task in flight. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask runningTask;
	private int rotation = -1;
	/**
	 * True when the track resources need expanding by the playlist manager. It decides whether
	 * onCreate loads, whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the service and playlist are ready; autoPlayTrack takes
	 * precedence. onCreate resets it.
	 */
	private boolean pendingPlay;
	private boolean retainingInstance;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needsRefresh;
	/**
	 * Records that refresh progress was requested while the refresh menu item did not yet exist,
	 * so that onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean refreshSpinning;
	private boolean cacheBound;
	/**
	 * The latest cache sync run. A new one is started each time the cache connects or a playlist
	 * arrives, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * These six fields hold what the track info dialog shows. showTrackInfo or the helper classes
	 * fill them, onPrepareDialog reads them, and onSaveInstanceState stores them under the
	 * TrackInfo keys.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	// Toggles the visibility of the current time text while playback is starting or stopped.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows the time text if the last tick hid it, and hides it otherwise. When
		// timeText is null, blinkState is left unchanged until the view exists.
		public void run()
		{
			if (timeText != null) {
				if (blinkState)
					timeText.setVisibility(View.VISIBLE);
				else
					timeText.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Builds the shared text in the form title (artist, album, year) uri. Empty parts and their
	 * commas are dropped. For example, "Rain", "", "Sounds", "2010" gives "Rain (Sounds, 2010)".
	 * Without a title only the uri is used, and a null item gives the wrapper around an empty
	 * string.
	 */
	private String buildListeningText(AudioItem audio)
	{
		String text = "";
		if (audio != null) {
			String title = audio.title;
			String artist = audio.artist;
			String album = audio.album;
			String year = audio.year;
			// Counts the parts already written, so that a comma goes only between parts. For
			// example, artist "A" with an empty album and year "1999" counts 1 after the artist,
			// and the year then adds ", 1999", which gives "(A, 1999)".
			int technicalDataCount = 0;
			if (title != null && title.length() > 0) {
				text = title;
				// The parenthesis is opened only when at least one part is non-empty, so a bare
				// title never ends in "()".
				if ((artist != null && artist.length() > 0)
						|| (album != null && album.length() > 0)
						|| (year != null && year.length() > 0)) {
					text += " (";
					if (artist != null && artist.length() > 0) {
						text += artist;
						++technicalDataCount;
					}
					if (album != null && album.length() > 0) {
						text += (technicalDataCount > 0) ? ", " : "";
						text += album;
						++technicalDataCount;
					}
					if (year != null && year.length() > 0) {
						text += (technicalDataCount > 0) ? ", " : "";
						text += year;
					}
					text += ")";
				}
				// Remote items also get their uri after a space. Local items with a title show
				// only the title and metadata.
				if (audio.isRemote()) {
					text += (text.length() > 0 ? " " : "");
					text += audio.uri;
				}
			}
			else {
				// Without a title, the uri is used for local and remote items alike, and a null or
				// empty uri leaves the text empty.
				if (audio.uri != null && audio.uri.length() > 0)
					text += audio.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Stores the request first, then checks storage write access. When access is held, codes 1 to
	 * 3 set the sound at once and the pending values are cleared. When it is missing, the method
	 * returns early, leaving the pending values for onRequestPermissionsResult. A rationale dialog
	 * comes first if the platform says one should be shown.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		pendingRequest = requestCode;
		pendingType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Passes the stored pendingRequest as the request code, so
								// onRequestPermissionsResult sees the same 1, 2 or 3 that chose
								// the sound type.
								ActivityCompat.requestPermissions(Radio125251.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining the rationale drops the request, so a later permission
								// result finds no pending track.
								pendingRequest = -1;
								pendingType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						pendingRequest = -1;
						pendingType = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}
			else {
				// Asks directly, with no rationale. The return skips the clearing below so the
				// stored position is still there when the result arrives.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}
		else {
			// Codes outside 1 to 3 do nothing here, but the pending values are still cleared
			// below.
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
		}
		pendingRequest = -1;
		pendingType = -1;
	}

	/**
	 * Used when system settings cannot be written. After the user confirms, this opens the system
	 * screen for that permission with request code 50. onActivityResult then checks
	 * canWriteSettings again and re-enters requestRingtonePermission with the stored code and
	 * position.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequest = requestCode;
		pendingType = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri selects which app the settings screen shows, so it names
						// this app's package.
						intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequest = -1;
						pendingType = -1;
						break;
				}
			}
		};
		// Dismissing the dialog with back or by touching outside clears the request the same way
		// the cancel button does.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dlg) {
				pendingRequest = -1;
				pendingType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * an extra. onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000 milliseconds,
	 * or one day. onCreate passes 0 while track info is shown or being restored.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.action.LOAD", null, this, Radio125251_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125251_playlist.json");
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * May be called from a background task's callback, so all UI work is posted to the main
	 * thread. The progress dialog (3) is removed before the info dialog (2) is shown.
	 */
	// The track info steps that the helper classes share with showTrackInfo: the lookup state is
	// cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
	// afresh.
	static void clearPendingTrackInfo(Radio125251 radio)
	{
		radio.runningTask = null;
		radio.pendingItem = null;
	}

	static void resetTrackInfoScroll(Radio125251 radio)
	{
		radio.infoScrollY = 0;
	}

	static void removeTrackInfoDialog(Radio125251 radio)
	{
		radio.removeDialog(2);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
	{
		// These are cleared at once on the calling thread, so onSaveInstanceState stops storing
		// the item and a progress dialog cancel finds no task to cancel.
		runningTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run()
				{
					// The progress dialog goes first, so the info dialog does not appear on top of
					// a spinner.
					removeDialog(3);
					String info;
					// Stream details are used only for a real result. The check compares by
					// identity against the ShoutcastInfo.empty() instance, which onPrepareDialog
					// passes when the uri is not new.
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// A non-empty station name follows the item title after a blank line; an
						// empty name leaves just the item title.
						trackTitle = shoutcast.getName().length() > 0 ? (item.title + newLine + newLine + shoutcast.getName()) : item.title;
						// The five stream facts go on separate lines: status (online when online
						// is non-zero), current and unique listeners, peak, maximum and bitrate.
						info = getString(shoutcast.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, shoutcast.bitrate);
					}
					else {
						trackTitle = item.title;
						info = "";
					}
					trackShoutcast = info;
					// Artist, album and year are blanked so that onPrepareDialog hides those rows
					// for this item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// The fields above have to be set before this call, because onPrepareDialog
					// reads them to fill the dialog views.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by its which argument. Dismissal
		// by back or by touching outside goes to the separate cancel listener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		final android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	private boolean isNewHtml(String html)
	{
		// A null uri never counts as new. The same uri as lastHtml means the stream info is not
		// fetched again.
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Shows one of the two buttons. Pause appears only when the caller reports playing and the
	 * service plays this screen's playlist; otherwise play shows. The buttons are looked up lazily
	 * because the fields may still be null.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the mode on both the screen's playlist and the service's active playlist, which may be
	 * a different object. It saves the mode name under PLAYLIST_MODE in the shared prefs file.
	 * Menu callers pass null text so that no toast appears.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist activePlaylist = null;
		if (audioService != null)
			activePlaylist = audioService.getPlaylist();
		if (activePlaylist != null)
			activePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Sets the repeat mode on the service and on the screen's playlist, and saves its name under
	 * PLAYLIST_MODE's neighbour key REPEAT_MODE. As with shuffle, empty or null text shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Both references must exist and the lists must be the same. Progress updates, the pause
	 * button and the whole audio receiver depend on this check.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void showToast(String text)
	{
		// Empty or null text is ignored, so callers can pass optional text directly.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTimeText(String text)
	{
		if (timeText == null)
			timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * Only acts while the service plays this playlist. While playing, it schedules progressUpdater
	 * one second later on timeText, and progressUpdater then reschedules itself. A position of -1
	 * shows "0:00".
	 */
	private void updateProgress()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is refilled only when titleText has not yet been found. playTrack
				// clears titleText, so the update after a new track sets the title.
				if (titleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				}
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && timeText != null) {
					timeText.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private SharedPreferences getPrefs()
	{
		// This named file is shared by every screen that opens it. savePlaybackState and
		// updateList use getPreferences instead, which is private to this activity.
		return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the screen playlist's mode if there is a playlist. Otherwise it returns the
	 * service's mode, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Loaded and expanded playlists start with this repeat mode.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onClick(View v)
	{
		// Play hands the playlist to the service and sends the play action with the playlist's
		// current index, or 0 when there is no playlist. Previous and next go through the service
		// only while it plays this list. Otherwise they only move the local current index and
		// redraw, so the next Play starts from there.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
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
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						// The list is redrawn so the row marking the current index follows the
						// move.
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
				// counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			}
		}
	}

	/**
	 * Before Android 6.0 (M) there is no runtime check for writing settings, so the result stays
	 * true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE makes this false, for
	 * example on a Wi-Fi-only tablet.
	 */
	private boolean isPhoneCapable()
	{
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhone;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position and the group id the action. Every listed
		// group reaches the return true below, even when its flag is off or nothing could be done;
		// only unknown groups and id -1 go to the base class.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// The write-settings check comes first. Storage permission is requested only
					// after that check passes, through requestRingtonePermission.
					if (ringtoneAllowed) {
						if (canWriteSettings())
							requestRingtonePermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
						return true;
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings())
							requestRingtonePermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
						return true;
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings())
							requestRingtonePermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
						return true;
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audio = playlist.getItem(position);
							if (audio != null) {
								String text = buildListeningText(audio);
								// An empty share text falls back to "listening to" the app name.
								if (text.length() == 0) {
									String info = AppInfo.getAppName(this, themeColor);
									text = getString(R.string.listening_to, info);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6:
					{
						if (playlist != null) {
							AudioItem audio = playlist.getItem(position);
							if (audio != null) {
								audio.type.isLiveStream();
								// Showing dialog 3 triggers onPrepareDialog, which reads
								// pendingItem and starts the matching info task.
								pendingItem = audio;
								showDialog(3);
							}
						}
					}
					break;
				case 11:
					{
						if (playlist != null) {
							AudioItem audio = playlist.getItem(position);
							// Only downloadable items that are not live streams can be cached.
							if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
								// Each PendingIntent gets its own request code. Intents that
								// differ only in extras would otherwise match an existing
								// PendingIntent and reuse its extras.
								int cacheRequest = IdGenerator.next();
								Playlist localQueue = playlist;
								String title = audio.title;
								// This intent plays the item's position in this playlist. It
								// carries the playlist id, the manager's action prefix and a
								// PendingIntent that reloads the playlist file, and it is given to
								// the cache service as the autoplay intent for the download.
								Intent resumeIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
								resumeIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
								resumeIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
								if (localQueue != null)
									resumeIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", localQueue.id);
								resumeIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125251_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									resumeIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
								Intent loadIntent = Radio125251_PlaylistManager.createLoadIntent(this, "Radio125251_playlist.json");
								PendingIntent resumePendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
								resumeIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", resumePendingIntent);
								PendingIntent pendingResume = PendingIntent.getService(this, cacheRequest, resumeIntent, 0);
								if (pendingResume != null) {
									// The bound service is called directly. Without a binding, a
									// started-service intent carries the same uri and autoplay
									// data.
									if (cacheService != null)
										cacheService.startDownload(audio.uri, false, true, pendingResume);
									else {
										Intent intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audio.uri);
										intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
										intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", pendingResume);
										startService(intent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					{
						if (playlist != null) {
							AudioItem audio = playlist.getItem(position);
							if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
								// The bound cache service queues the item; otherwise a DOWNLOAD
								// intent with autoplay off asks for the same.
								if (cacheService != null)
									cacheService.queueDownload(audio.uri);
								else {
									Intent intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audio.uri);
									intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					{
						// Cancelling needs the bound cache service; without it this case does
						// nothing.
						if (playlist != null && cacheService != null) {
							AudioItem audio = playlist.getItem(position);
							if (audio != null)
								cacheService.cancelDownload(audio.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					{
						boolean canPause = false;
						// The pause and stop cases act only on the track the service is currently
						// on, and only within this same list.
						if (audioService != null && playlist != null) {
							Playlist activePlaylist = audioService.getPlaylist();
							// Pause and stop act only on this list's own playback. isCurrentIndex
							// decides whether the position qualifies.
							if (playlist.isSameAs(activePlaylist)) {
								if (playlist.isCurrentIndex(position))
									canPause = true;
							}
						}
						if (canPause) {
							// Auto start is turned off before pausing.
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					{
						boolean canStop = false;
						if (audioService != null && playlist != null) {
							Playlist activePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(activePlaylist)) {
								if (playlist.isCurrentIndex(position))
									canStop = true;
							}
						}
						if (canStop) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 18:
					{
						if (audioService != null && playlist != null) {
							// Resetting the current track also stops playback. Any other track
							// only has its cache value set to 0, and only if the cache is bound.
							// The list is redrawn only when something changed.
							boolean doReset = false;
							boolean changed = false;
							Playlist activePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(activePlaylist)) {
								if (playlist.isCurrentIndex(position))
									doReset = true;
							}
							if (doReset) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.stopPlayback();
								if (cacheService != null)
									cacheService.setItemValue(playlist.getUri(position), 0);
								changed = true;
							}
							else if (cacheService != null) {
								cacheService.setItemValue(playlist.getUri(position), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					{
						if (playlist != null) {
							AudioItem audio = playlist.getItem(position);
							if (audio != null) {
								if (cacheService != null)
									cacheService.deleteCache(audio.uri);
								else {
									Intent intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audio.uri);
									startService(intent);
								}
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// A missing playlist or an invalid position gives no menu. Every entry uses the position
		// as its item id and the group id that onContextItemSelected switches on.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track info entry is added only when the item exists; the header falls back to a
			// generic title otherwise.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed) {
			// The ringtone entry also needs a phone-capable device, while notification and alarm
			// sounds do not.
			if (isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * The checks run in order: storage mounted, playlist present, valid item, not a live stream,
	 * and a phone for ringtones. Each failure shows its own toast. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audio = null;
				if (playlist.isValidIndex(position))
					audio = playlist.getItem(position);
				if (audio != null) {
					if (audio.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", audio);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeName = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeName);
	}

	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			//called when the connection is made
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateProgress();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					// A paused track of this playlist stops the blinker as soon as the screen
					// reconnects.
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.stop();
					}
				}
			}
			// If the service has no playlist or an empty one, it is given this one with auto start
			// off. If the service already holds this same list, the screen adopts the service's
			// instance so the rows show its live current index.
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					boolean matches = playlist.isSameAs(current);
					if (matches) {
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(current);
						}
					}
				}
				// Deferred play waits for the connection. An AutoPlayTrack index beats a pending
				// play of track 0, and both are cleared after use.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlay = false;
				}
				else if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			//called when the connection is made
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Selects the shared audio_cache.dat first and then merges this screen's own cache
			// file into it, before the sync task checks the entries.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Radio125251_cache.dat");
			// The cache entries are then checked against the files and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio125251.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			serviceTask = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays some other list, so another screen's
			// playback does not change this UI.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
				intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						{
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (timeText != null) {
									// Preparing, Stopped and Playing all start the blinker and
									// force the time text visible at once. Paused stops the
									// blinker.
									blinker.start();
									timeText.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
						}
						break;
					case Stopped:
						{
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null) {
								if (timeText != null) {
									blinker.start();
									timeText.setVisibility(View.VISIBLE);
								}
							}
							// Stopping blanks the title unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					case Playing:
						{
							updateProgress();
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (timeText != null) {
									blinker.start();
									timeText.setVisibility(View.VISIBLE);
								}
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.stop();
						break;
					default:
						break;
				}
				// Any state change redraws the rows, so per-track indicators match the service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only if it was already found; the time text follows the
				// position either way.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text arriving while stopped is
				// blanked unless the title shows no_track, which matches the Stopped case above.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
					}
				}
				else
					trackTitle = getString(R.string.no_track);
				setTrackTitle(trackTitle);
			}
			else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED takes the manager's playlist with the default repeat mode, hands it to the
			// service, shows it and saves it. NOT_LOADED falls back to expanding from resources.
			// EXPANDED does the same as LOADED without saving and stops the refresh progress. Each
			// playlist arrival starts a new cache sync.
			if ("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoAdvance = false;
				// This is decided before playlist is replaced, so it compares the service's list
				// with the screen's old one. It can only be true when audioService exists, which
				// the setPlaylist call below relies on.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
						autoAdvance = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				// This is read before the swap, so it takes the old playlist's shuffle mode and
				// the user's choice carries over to the loaded list.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio125251_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// selectPlaylistInService runs before updateList, so the carried-over current
					// index is already set when the adapter draws and any deferred play starts.
					selectPlaylistInService(playlist);
					updateList();
					savePlaylist();
					if (autoAdvance) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgress();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinker != null)
									blinker.stop();
							}
						}
					}
				}
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Radio125251.this;
				cacheTask.execute();
			}
			else if ("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoAdvance = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
						autoAdvance = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio125251_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectPlaylistInService(playlist);
					updateList();
					if (autoAdvance) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Radio125251.this;
				cacheTask.execute();
			}
			else if ("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only an expanding
					// error stops the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the player is doing, off the
	 * main thread. It returns a Boolean that says whether rows changed. The activity field must be
	 * set before execute, and the loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio125251 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean needsRefresh = false;
			// Without a playlist or a bound cache service, it reports no change.
			if (activity.playlist == null || activity.cacheService == null) {
				return new Boolean(needsRefresh);
			}

			String trackPath;
			boolean downloadMatch;
			AudioItem currentAudio;
			boolean isCurrentTrack;
			int count;
			int i;
			// Both settings are read once per run.
			boolean keepCached = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			boolean exists;
			if (activity.audioService != null) {
				// When the service plays another list, currentAudio is the empty item, so no row
				// matches it.
				isCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				currentAudio = isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
				count = activity.playlist.size();
				for (i = 0; i < count && !isCancelled(); ++i) {
					AudioItem audio = activity.playlist.getItem(i);
					if (audio != null) {
						trackPath = audio.uri;
						downloadMatch = audio.isSameAs(currentAudio);

						CacheItem cache;
						if (activity.cacheService.contains(trackPath)) {
							cache = activity.cacheService.getItem(trackPath);
							// A downloaded entry counts as present only while keeping cache is enabled
							// and its file still exists on disk. Otherwise it is marked as not
							// downloaded.
							if (cache.downloaded) {
								// The file counts only if caching is on and the stored path is
								// non-empty and resolves to an existing file. For example, a
								// deleted file, or caching switched off, clears the downloaded
								// flag and asks for a redraw.
								exists = keepCached && activity.cacheService != null && cache.path != null && cache.path.length() > 0 && new File(activity.cacheService.getPath(cache.path)).exists();
								if (!exists) {
									activity.cacheService.setDownloaded(trackPath, false);
									needsRefresh = true;
								}
							}
							else {
								CacheItem.CacheState cacheState = cache.state;
								// An entry in the DOWNLOADED state without the flag gets the flag
								// if its file exists. Otherwise its state is reset to NONE.
								if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									exists = keepCached && activity.cacheService != null && cache.path != null && cache.path.length() > 0 && new File(activity.cacheService.getPath(cache.path)).exists();
									if (exists)
										activity.cacheService.setDownloaded(trackPath, true);
									else
										activity.cacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
									needsRefresh = true;
								}
							}
							CacheItem.CacheState state = cache.state;
							// With auto download on, entries left QUEUED are queued again, but
							// only for downloadable, non-live items.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (audio.isDownloadable() && !audio.type.isLiveStream())
									activity.cacheService.queueDownload(audio.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on a track that is not the service's
								// current one is turned into STOPPED.
								if (!isCurrentTrack || !downloadMatch) {
									activity.cacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
									needsRefresh = true;
								}
							}
						}

						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. For any other state, continue skips
						// the redraw flag.
						if (isCurrentTrack && downloadMatch) {
							if (activity.audioService.isPlaying())
								activity.cacheService.setStatus(trackPath, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							else if (activity.audioService.isPaused())
								activity.cacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
							else
								continue;
							needsRefresh = true;
						}
					}
				}
			}
			else {
				// Without the playback service, only the downloaded flag is reconciled. Entries
				// that are already consistent continue without asking for a redraw.
				count = activity.playlist.size();
				for (i = 0; i < count && !isCancelled(); ++i) {
					AudioItem audio = activity.playlist.getItem(i);
					if (audio != null) {
						trackPath = audio.uri;
						CacheItem cache;
						if (activity.cacheService.contains(trackPath)) {
							cache = activity.cacheService.getItem(trackPath);
							if (cache.downloaded) {
								exists = keepCached && activity.cacheService != null && cache.path != null && cache.path.length() > 0 && new File(activity.cacheService.getPath(cache.path)).exists();
								if (exists)
									continue;
								activity.cacheService.setDownloaded(trackPath, false);
							}
							else {
								CacheItem.CacheState cacheState = cache.state;
								if (cacheState != CacheItem.CacheState.DOWNLOADED)
									continue;
								exists = keepCached && activity.cacheService != null && cache.path != null && cache.path.length() > 0 && new File(activity.cacheService.getPath(cache.path)).exists();
								if (exists)
									activity.cacheService.setDownloaded(trackPath, true);
								else
									activity.cacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
							}
							needsRefresh = true;
						}
					}
				}
			}
			return new Boolean(needsRefresh);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean needsRefresh = (Boolean)result;
			// A cancelled run never touches the adapter, and an unchanged result skips the redraw.
			if (!isCancelled()) {
				if (needsRefresh && activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is stored even when the view is missing, so it can be saved and restored later.
		statusText = text;
		if (titleText == null)
			titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Sets the current index, then takes the item from the adapter. Without an item or a service
	 * it stops there, leaving only the index moved. Otherwise it hands over the playlist and sends
	 * the play action for that position. If the service is not bound yet, it binds with the same
	 * intent.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem audio = adapter != null ? adapter.getItem(position) : null;
		if (audio != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the view reference makes the next updateProgress fetch the now-playing
			// title again.
			titleText = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateProgress();
			}
		}
	}

	private void expandPlaylist()
	{
		// The manager receives an empty expander playlist together with the resource array ids for
		// files, titles, descriptions and types, and the flag to save after expanding. Refresh
		// progress starts immediately.
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125251_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio125251/radio_playlist_505860_260045_125251";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// This is the same id that onCreate gives the playlist it builds directly.
		expander.id = this.getClass().getName();
		Radio125251_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125251_track_files);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125251_track_titles);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125251_track_descriptions);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125251_track_types);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125251_playlist.json");
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void selectPlaylistInService(Playlist newPlaylist)
	{
		// Hands the new playlist to the service and carries over the service's current track and
		// player state. If the service's list matches neither the screen's list nor the new one,
		// the method returns and the service keeps its list.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist))
						return;
					// Carry the service's current track over to the newly loaded playlist.
					int index = current.getCurrentIndex();
					// An index of -1 means the old playlist has no current track. A mismatch means
					// its current slot no longer holds the item the service is playing. In either
					// case the playing item is located again in the new list, first by item and
					// then by uri.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index that is still invalid, such as -1 when the item is not found,
					// leaves the new playlist's own index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service state is copied so that savePlaybackState can store its name.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaybackState()
	{
		// Stores the first fully visible row, or 0 when none is, so that updateList can scroll
		// back. When there is a playlist, it also stores its player state and current track.
		// Nothing is saved before the layout manager exists.
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			int currentTrack = -1;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						// playerState.name() requires the playlist's playerState to be
						// non-null.
						editor.putString("playerState", playlist.playerState.name());
						currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	private void updateList()
	{
		// The first call creates the adapter, with this activity as click and menu listener; later
		// calls swap its playlist. Both then scroll to the saved row.
		if (recycler == null)
			return;
		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio125251);
			recycler.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int offset = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(offset);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist current = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(current);
				// A deferred play is run only if the service is stopped, or if it is paused on a
				// different playlist. A paused track of this same list is left where it is. The
				// request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingPlay = false;
			}
			else if (pendingPlay) {
				Playlist current = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(current);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
				pendingPlay = false;
			}
		}
	}

	private void savePlaylist()
	{
		// The manager's current playlist is set before the intent is sent, because the intent
		// carries only the file name.
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.action.SAVE", null, this, Radio125251_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125251_playlist.json");
		Radio125251_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshProgress()
	{
		boolean startSpinning = true;
		// Without the menu item, the request is only recorded, and onCreateOptionsMenu starts the
		// progress once it finds the item.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startSpinning = false;
		}
		refreshSpinning = startSpinning;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private static String analyticsEventName()
	{
		// Returns "radio_event", built from the lowercased type.
		String activityType = "Radio";
		String event = activityType.toLowerCase() + "_event";
		return event;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio125251_activity_title);
	}

	private void applyToolbarColors(int textColor)
	{
		// An argument of 0xffffffff, which is the -1 that onCreate passes, means the text color is
		// taken from the toolbar theme when that resolves. If it does not resolve, the current
		// color is kept. The toolbar text color then takes the theme's accent, and the icons and
		// texts are tinted.
		if (textColor == 0xffffffff) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
				this.textColor = textColor;
			}
		}
		else {
			this.textColor = textColor;
		}
		this.toolbarTextColor = this.textColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarThemeResId), this.textColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.textColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.textColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int rgbPrimary, int textColor)
	{
		// An all-white primary color leaves the controls background unchanged; the text colors are
		// still applied.
		if (rgbPrimary != 0xffffffff) {
			this.toolbarColor = rgbPrimary;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio125251_activity_title);
		// The controls stub is filled with the radio layout. NO_ID keeps the inflated root's own
		// id instead of replacing it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// The theme value is fetched only once, on the first create.
		if (themeColor == -1)
			themeColor = AppInfo.getNameId(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was in progress, so the screen counts as
			// restoring track info.
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Only AutoPlayTrack is used from the launch intent; pendingPlay starts false.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlay = false;

		// When the manager is not busy, an expandable playlist is loaded from its saved file.
		// Otherwise the playlist is built straight from the resource arrays and shown at once.
		if (!Radio125251_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio125251_track_types, R.array.Radio125251_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio125251/radio_playlist_505860_260045_125251";
				Playlist.PlaylistExpander filled = expander.addTracks(this,
						R.array.Radio125251_track_files,
						R.array.Radio125251_track_titles,
						R.array.Radio125251_track_descriptions,
						R.array.Radio125251_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.id = getClass().getName();
				playlist = filled.build();
				updateList();
			}
		}
		else {
			// While the manager is loading, the flags are recomputed only on a fresh start,
			// because a saved state already restored them. Refresh progress shows if the manager
			// is expanding.
			if (savedInstanceState == null)
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio125251_track_types, R.array.Radio125251_track_files);
			if (Radio125251_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		applyToolbarColors(-1);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react: an EXPANDED status expands again, and a SAVED status
		// reloads with the one-day age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio125251_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onDestroy()
	{
		// The info task is cancelled so its callback does not act on a destroyed screen.
		if (runningTask != null) {
			runningTask.cancel(true);
			runningTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			// pendingItem is stored only when a fetch is running; onCreate reads it back under the
			// same key.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				infoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action. serviceStarted keeps repeated starts from binding again
		// before the connection arrives.
		if (!serviceBound) {
			if (!serviceStarted) {
				serviceStarted = true;
				Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound too; its connection selects this screen's caches.
		if (cacheBound == false) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, so repeated starts do not
		// register twice. onStop unregisters each one and nulls its field.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125251.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Brings the time and buttons up to date, in case the service was already bound.
		updateProgress();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Radio125251_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync task is cancelled before the cache is unbound, because the task calls the cache
		// service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are cleared so they are looked up again on return; refresh progress is
		// stopped.
		titleText = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is found before the recorded progress is replayed, because
		// showRefreshProgress needs the item.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean noMenuItem = true;
		switch (item.getItemId())
		{
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				noMenuItem = false;
				break;
			}
			case R.id.share: {
				String trackText = "";
				// The share text prefers the service's now-playing title, plus the uri when the
				// current item is remote. Failing that, it uses the screen playlist's current
				// item, and finally "listening to" the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (trackText.length() > 0)
							trackText += " ";
						trackText += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					trackText = buildListeningText(item1);
				}
				if (trackText.length() == 0) {
					String info = AppInfo.getAppName(this, themeColor);
					trackText = getString(R.string.listening_to, info);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);
				noMenuItem = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					noMenuItem = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					noMenuItem = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					noMenuItem = false;
				}
				break;
			case R.id.goto_current_track:
				// There is only a toast for this option.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				noMenuItem = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				noMenuItem = false;
				break;
			default:
				noMenuItem = true;
				break;
		}
		// Items not handled here go to the base class.
		if (noMenuItem) {
			boolean baseResult = super.onOptionsItemSelected(item);
			if (baseResult)
				return true;
			else
				return false;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				return dialog;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Only a running task is cancelled. Removing dialog 3 makes the next
							// request build a fresh progress dialog.
							if (runningTask != null) {
								runningTask.cancel(true);
								runningTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled once the dialog was dismissed or has no view.
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
				}
				// Each optional section, with its heading, line and text, shows only when its
				// field is non-empty. The title falls back to track_has_no_title.
				View optionalInfo = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artist_text != null) {
						artist_text.setText(trackArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artist_text != null)
						artist_text.setVisibility(View.GONE);
				}
				optionalInfo = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (album_text != null) {
						album_text.setText(trackAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (album_text != null)
						album_text.setVisibility(View.GONE);
				}
				optionalInfo = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (year_text != null) {
						year_text.setText(trackYear);
						year_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (year_text != null)
						year_text.setVisibility(View.GONE);
				}
				optionalInfo = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (shoutcast_text != null) {
						shoutcast_text.setText(trackShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (shoutcast_text != null)
						shoutcast_text.setVisibility(View.GONE);
				}
				optionalInfo = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (description_text != null) {
						description_text.setText(trackDescription);
						description_text.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after layout; before layout the
							// offset could not be reached. It is restored only when a description
							// is shown.
							scroll.post(new Runnable()
								{
									public void run()
									{
										scroll.scrollTo(0, infoScrollY);
									}
								});
						}
					}
				}
				else {
					if (optionalInfo != null)
						optionalInfo.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (description_text != null)
						description_text.setVisibility(View.GONE);
				}
				break;
			case 3:
				final AudioItem audio = pendingItem;
				if (audio != null) {
					// Live streams use StreamInfoTask when the uri is new. Otherwise the dialog
					// opens at once with empty stream info.
					if (audio.type.isLiveStream()) {
						// Stream info is fetched only for a uri different from lastHtml. A repeat
						// request shows the dialog with empty stream info.
						if (isNewHtml(audio.uri)) {
							pendingItem = audio;
							LoadCallbackAdapter callback = new LoadCallbackAdapter(this, audio);
							StreamInfoTask task = new StreamInfoTask(callback);
							runningTask = task;
							task.execute(new String[]{audio.uri});
						}
						else {
							showTrackInfo(audio, ShoutcastInfo.empty());
						}
						break;
					}
					else {
						pendingItem = audio;
						TrackInfoCallback callback = new Radio125251TrackInfoCallback(this, audio);
						// Asset items open a descriptor inside the playlist folder for
						// AssetInfoTask. Other items go to FileInfoTask by uri.
						if (audio.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							runningTask = task;
							try {
								String playPath = audio.uri;
								// The folder is prefixed to the uri: folder "F" with uri "a.mp3"
								// gives "F/a.mp3". An empty folder leaves the uri alone, and with
								// no playlist the screen's own folder is used.
								String trackFolder = playlist != null ? playlist.folder : "Radio125251/radio_playlist_505860_260045_125251";
								if (trackFolder != null && !"".equals(trackFolder))
									playPath = trackFolder + "/" + playPath;
								AssetFileDescriptor fd = getAssets().openFd(playPath);
								task.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException e) {
								// When opening fails, the fetch state is cleared and a
								// ShowTrackRunnable is posted for the item.
								e.printStackTrace();
								runningTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new ShowTrackRunnable(this, audio));
								}
							}
						}
						else {
							FileInfoTask task = new FileInfoTask(callback);
							runningTask = task;
							task.execute(new String[]{audio.uri});
						}
						break;
					}
				}
				else {
					if (uiHandler != null) {
						// With no pending item, a TrackInfoErrorRunnable is posted instead of
						// starting a task.
						uiHandler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every second while the service plays. It prefers the seek bar and
		// falls back to the time text alone. A position of -1 shows "0:00".
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeText.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are this screen's ringtone requests. A grant sets the stored track's sound;
		// a denial does nothing. Other codes go to the base class. The pending values are cleared
		// either way.
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case 1:
							setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
							break;
						default:
							break;
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequest = -1;
		pendingType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// Code 50 comes back from the write-settings screen. If writing is now allowed, the
			// stored request resumes with the storage permission step. Otherwise it is dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingType != -1) {
						requestRingtonePermission(pendingRequest, pendingType);
					}
				}
				else {
					pendingRequest = -1;
					pendingType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
