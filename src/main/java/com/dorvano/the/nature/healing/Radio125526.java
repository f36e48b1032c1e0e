/*
 * This activity shows a radio playlist and controls playback through a bound audio service, with a
 * cache service and a playlist manager service working alongside it. onCreate either asks the
 * manager to load or expand the playlist, or builds it at once from resource arrays. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. Playlists from the manager arrive by broadcast through a shared static slot.
 * They are handed to the audio service and the list adapter, and then a CacheSyncTask checks the
 * cache entries. Track details go through a progress dialog (id 3) and then an info dialog (id 2),
 * whose text lives in the trackInfo fields and is saved across recreation.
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
 * Serves as the click listener for the transport buttons and as the row-click and context-menu
 * listener of the PlaylistAdapter it creates in refreshTrackList.
 */
public class Radio125526 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@SuppressWarnings("unused")
	private static boolean enabled = true;
	/**
	 * This checker is static and so shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager	broadcastManager;
	/**
	 * A value of -1 means no name id has been read yet. onCreate fills it from AppInfo.getNameId,
	 * and both share paths then use it to fall back to the app name when no track text is
	 * available.
	 */
	int						stationId = -1;
	/**
	 * These two hold a pending ringtone request across the permission dialogs and the settings
	 * screen. The code is 1, 2 or 3 for ringtone, notification or alarm. The "type" holds the
	 * track position from the context menu, and -1 in both means nothing is pending.
	 */
	private int				permissionRequestCode = -1;
	private int				permissionRequestType = -1;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType		playerMode = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast, so a new message replaces the one on screen instead
	 * of queuing behind it.
	 */
	private Toast			toast = null;
	/**
	 * These defaults are overwritten by applyToolbarColor, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the swatch text color.
	 */
	private int				toolbarBaseColor = -536870913;
	private int				toolbarTextColor = -536870913;
	/**
	 * These flags gate both the context menu entries added in onCreateItemContextMenu and their
	 * handlers in onContextItemSelected; all three ringtone kinds start disabled here and sharing
	 * starts enabled.
	 */
	private boolean			ringtoneAllowed = false;
	private boolean			notificationAllowed = false;
	private boolean			alarmAllowed = false;
	private boolean			shareAllowed = true;
	private boolean			shareMenuShown = true;
	/**
	 * Toggled by progressTicker on each tick, so the elapsed-time view alternates between visible
	 * and invisible while paused.
	 */
	private boolean			timeBlink = false;
	/**
	 * Bound to the thread that constructs the activity; showTrackInfo and the metadata callbacks
	 * post through it so dialog and view work runs there even when a task reports from elsewhere.
	 */
	private final Handler		handler = new Handler();
	/**
	 * Captured in onCreate from the default display.
	 */
	private int				rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * used up (reset to -1) by refreshTrackList or onServiceConnected, whichever finds both
	 * playlist and service first.
	 */
	private int				autoPlayTrack = -1;

   	/**
   	 * These strings hold the content of the track info dialog (id 2). They are filled by
   	 * showTrackInfo or by the file and asset callback in onPrepareDialog, read by onPrepareDialog
   	 * case 2, and saved and restored by key.
   	 */
   	String				trackInfoTitle;
   	String				trackInfoAlbum;
   	String				trackInfoArtist;
   	String				trackInfoYear;
   	String				trackInfoShoutcast;
   	String				trackInfoDescription;
   	/**
   	 * The track whose details are being fetched; non-null while the progress dialog's lookup runs,
   	 * and parcelled into the saved state so a recreated activity can restart the lookup.
   	 */
   	AudioItem			pendingTrack;
   	/**
   	 * The running lookup task; cancelled by the progress dialog's cancel listener and by
   	 * onDestroy.
   	 */
   	TrackInfoTask		metadataTask;
   	/**
   	 * The last stream URL that returned no metadata. isNewUrl compares against it so the same
   	 * stream is not queried again, and volatile makes a write from a callback thread visible to
   	 * the UI thread.
   	 */
   	volatile String		lastFailedUrl;
	private int				toolbarColor;
	/**
	 * The last text passed to setTitleText, saved as "StatusText" and compared against the
	 * no_track string when playback stops.
	 */
	private String			statusText;
	private AudioService	audioService;
	/**
	 * serviceBound becomes true in onServiceConnected and false in onStop or on disconnect;
	 * cacheBound follows the same pattern for the cache connection.
	 */
	private boolean			serviceBound;
	private AudioCacheService	cacheService;
	private boolean			cacheBound;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel
	 * listeners clear it, and onCreate uses it to pick a zero max age for the playlist load.
	 */
	boolean				showingTrackInfo;
	private Playlist			playlist;
	private PlaylistLoader	loader;
	private SeekBar			progressBar;
	private TextView 		timeView;
	private TextView 		titleView;
	private ImageButton 	playButton;
	private ImageButton 	pauseButton;
	private ImageButton 	stopButton;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop, which lets onStart skip registering twice.
	 */
	private SetRingtoneReceiver		ringtoneReceiver;
	private AudioServiceReceiver	audioReceiver;
	private PlaylistManagerReceiver	playlistReceiver;
	/**
	 * Set whenever a sync is started; onStop cancels it, and a new start simply replaces the
	 * reference.
	 */
	private CacheSyncTask		cacheSyncTask;
	/**
	 * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; it is
	 * null until that dialog has been created once.
	 */
	private View				trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is saved from the live view and
	 * reapplied in onPrepareDialog, and it is reset to 0 whenever new content is shown.
	 */
	int						trackInfoScrollY;
	/**
	 * True when the resource playlist needs the manager service to build it; it decides whether
	 * onRestart reloads and onStop saves the playlist.
	 */
	private boolean			playlistExpandable;
	/**
	 * When true and no explicit auto-play track is set, track 0 starts once the playlist and the
	 * service are both available.
	 */
	private boolean			autoPlayPending;
	private boolean			retainedInstanceFlag;
	protected RecyclerView		recyclerView;
	protected LinearLayoutManager	layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when it was removed.
	 * refreshSpinning records that its spinner was requested before the item existed, and
	 * refreshNeeded decides whether the item is kept at all.
	 */
	private MenuItem			refreshItem;
   	private boolean			refreshSpinning;
   	private boolean			refreshNeeded;

   	/**
   	 * Builds the share text for one track, as "title (artist, album, year)" with absent parts and
   	 * their commas left out. For example, title "Rain" with only album "Forest" set gives "Rain
   	 * (Forest)". A remote item also gets its uri appended after a space.
   	 */
   	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only if at least one of artist, album or year is
				// non-empty; a title alone stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				trackInfo = title;
				if (item.isRemote()) {
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += item.uri;
				}
			}
			else {
				// Without a title the uri alone is used, and an item with neither title nor uri
				// leaves trackInfo empty.
				final String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
    	// The result is always passed through the listening_to format string, even when trackInfo
    	// is empty.
    	final String text = getString(R.string.listening_to, trackInfo);
		return text;
	}

   	/**
   	 * Continues a ringtone request once writing settings is allowed. It checks the external
   	 * storage permission, and either requests it (with the request code reaching
   	 * onRequestPermissionsResult) or sets the ringtone at once when it is already granted.
   	 */
   	private void startSetRingtone(int requestCode, int ringtoneType) {
   		permissionRequestCode = requestCode;
		permissionRequestType = ringtoneType;
		// The pending fields are stored before this check, because the asynchronous rationale
		// dialog and the permission result both read them later.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			// Show an explanation to the user asynchronously; the permission is requested once the user accepts it
		    	final String text = getString(R.string.file_save_permission_request);
		    	showChoiceDialog(
		    	    			text, 
		    	    			new DialogInterface.OnClickListener() {
		    							@Override
										public void onClick(DialogInterface dialog, int which) {
		    								switch (which) {
		    								case DialogInterface.BUTTON_POSITIVE:
		    									// The field is used instead of the parameter because
		    									// this listener runs later; it still holds the same
		    									// code unless another request overwrote it
		    									// meanwhile.
		    									ActivityCompat.requestPermissions(Radio125526.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
		    									break;
		    								case DialogInterface.BUTTON_NEGATIVE:
		    								default:
		    									// Declining, or any button other than OK, drops the
		    									// pending request so a later permission result finds
		    									// nothing to act on.
		    									permissionRequestCode = -1;
		    									permissionRequestType = -1;
		    									break;
		    								}
		    							}
		    						},
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											permissionRequestCode = -1;
											permissionRequestType = -1;
										}
									});
    		}
    		else {
	    		// No explanation needed; request the permission
	            ActivityCompat.requestPermissions(this,
	                    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    				requestCode);
    		}
		}
		else {
			// Permission is already available
	        switch (requestCode) {
	        // Codes 1, 2 and 3 match the context menu groups and pick the RingtoneManager type;
	        // ringtoneType here is the track position.
	        case 1:
	            setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
	        	break;
	        case 2:
	            setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        case 3:
	            setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
	            break;
	        }
	        // The request is finished once the ringtone service has been started, so the pending
	        // state is cleared.
	        permissionRequestCode = -1;
	        permissionRequestType = -1;
		}
	}

   	/**
   	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
   	 * acceptable age. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   	 * broadcast to playlistReceiver. Callers pass 86400000 ms, which is 24 hours, or 0.
   	 */
   	private void startPlaylistLoad(long maxAgeInMilliSecs) {
		final Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.action.LOAD", null, this, Radio125526_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125526_playlist.json");
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(intent);
   	}

   	// The track info steps that the helper classes share with showTrackInfo: the lookup state is
   	// cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
   	// afresh.
   	static void clearPendingTrackInfo(Radio125526 radio) {
   		radio.metadataTask = null;
   		radio.pendingTrack = null;
   	}

   	static void resetTrackInfoScroll(Radio125526 radio) {
   		radio.trackInfoScrollY = 0;
   	}

   	static void removeTrackInfoDialog(Radio125526 radio) {
   		// Dialog id 2 is the track info dialog built in onCreateDialog.
   		radio.removeDialog(2);
   	}

   	/**
   	 * Shows stream details for a track. It clears the lookup state at once and posts the rest, so
   	 * it can be called from a task callback and still touch dialogs on the handler's thread. The
   	 * posted work removes the progress dialog (id 3), fills the trackInfo fields and shows dialog
   	 * 2.
   	 */
   	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
   		metadataTask = null;
    	pendingTrack = null;
    	if (handler != null) {
	    	handler.post(new Runnable() {
	    		@Override
				public void run() {
	    			removeDialog(3);
			    	String title;
			    	final String newline = System.getProperty("line.separator");
			    	// Null and the empty() value both mean no stream metadata. The Shoutcast
			    	// section is then left empty and hidden.
			    	if (info == null || info == ShoutcastInfo.empty()) {
			    		title = item.title;
			    		trackInfoShoutcast = "";
			    	}
			    	else {
				    	// With a station name, the title becomes the track title, a blank line,
				    	// then the name; for title "Song" and name "FM" that is "Song", newline,
				    	// newline, "FM".
				    	if (info.getName().length() > 0)
				    		title = item.title + newline + newline + info.getName();
				    	else
				    		title = item.title;
				    	// Any nonzero online value counts as online. The five status lines are
				    	// joined with the platform line separator, and the last line has no
				    	// separator after it.
				    	String text = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
				    	text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
				    	text += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
				    	text += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
				    	text += getString(R.string.metadata_bitrate, info.bitrate);
				    	trackInfoShoutcast = text;
			    	}
			    	trackInfoTitle = title;
			    	// Artist, album and year are cleared because stream metadata has none, so
			    	// onPrepareDialog hides those sections.
			    	trackInfoArtist = "";
			    	trackInfoAlbum = "";
			    	trackInfoYear = "";
			    	trackInfoDescription = item.description;
			    	// Each new result starts the dialog at the top rather than at a scroll offset
			    	// left over from an earlier track.
			    	trackInfoScrollY = 0;
		    	    showingTrackInfo = true;
		    	    showDialog(2);
		        	isNewUrl(item.uri);
	    		}
			});
    	}
   	}
   	
   	/**
   	 * Shows an OK and Cancel dialog where both buttons go to the same listener, which must switch
   	 * on the button id; dismissing with back or outside the dialog reaches cancelListener instead.
   	 */
   	private void showChoiceDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(text)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
    	.show();
   	}

	/**
	 * The pause button is shown and play hidden only when isPlaying is true and the service is
	 * playing this activity's playlist; in every other case play shows. Each button view is looked
	 * up once and then cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playback = isPlaying && isPlayingThisPlaylist();
	    if (playButton == null)
	    	playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null) {
	    	if (playback)
	    		playButton.setVisibility(View.GONE);
	    	else
	    		playButton.setVisibility(View.VISIBLE);
	    }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playback)
            	pauseButton.setVisibility(View.VISIBLE);
            else
            	pauseButton.setVisibility(View.GONE);
        }
	}

   	/**
   	 * Returns false for a null url or for the url that last gave no metadata, so a stream that
   	 * failed is not queried again until a different stream fails.
   	 */
   	private boolean isNewUrl(String url) {
   		return url != null && !url.equals(lastFailedUrl);
   	}

	/**
	 * Explains the need and, on OK, opens the system screen that grants this package permission to
	 * modify system settings, using request code 50. onActivityResult then rechecks and continues
	 * with startSetRingtone.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		permissionRequestCode = requestCode;
		permissionRequestType = ringtoneType;
		final String text = getString(R.string.write_settings_permission_request);
		showChoiceDialog(
						text, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
									intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
									startActivityForResult(intent, 50);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionRequestType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestType = -1;
							}
						});
	}

	/**
	 * Ignores null or empty messages. Otherwise it reuses the single toast by replacing its text,
	 * so quick successive messages don't stack.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Radio125526.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio125526_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen. The pending ringtone request is resumed only
	 * if permission is now granted and both pending fields are still set; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1)
					startSetRingtone(permissionRequestCode, permissionRequestType);
			}
			else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
			break;
		}
		// The base class sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
	    if (view != null) {
	        switch (view.getId()) {
	        // When the service is playing this playlist, prev and next go to the service as
	        // intents. Otherwise only the local playlist cursor moves and the rows are redrawn to
	        // show the new current track.
	        case R.id.prev:
	            if (isPlayingThisPlaylist())
	                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
	            else {
	                if (playlist != null) {
	                    playlist.previous();
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                        adapter.notifyDataSetChanged();
	                }
	                else
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	            break;
	        case R.id.play:
	            if (audioService != null) {
	                // The service receives this playlist and starts at its current index, or at 0
	                // when there is no playlist; player type 3 is set both on the service and as
	                // an extra.
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 3;
	                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
	                startService(intent);
	    			getEventName();
	    			getActivityTitleForAnalytics();
	            }
	            break;
	        case R.id.pause:
	            // Pause and stop are ignored until the audio service is bound.
	            if (audioService != null)
	                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            break;
	        case R.id.stop:
	            if (audioService != null)
	                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            break;
	        case R.id.next:
	            if (isPlayingThisPlaylist())
	                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	            else {
	                if (playlist != null) {
	                    playlist.advance(Playlist.AdvanceReason.MANUAL);
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                        adapter.notifyDataSetChanged();
	                }
	                else
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	            break;
	        case R.id.indicator_shuffle:
	            {
	                // The toggle only flips between the SEQUENTIAL and SHUFFLE modes; any mode
	                // other than SEQUENTIAL switches to SEQUENTIAL.
	                final Playlist.ShuffleMode mode = getPlaylistMode();
	                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
	                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	                else
	                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	                break;
	            }
	        case R.id.indicator_repeat:
	            {
	                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
	                // missing playlist or a null mode counts as OFF, so the first tap gives
	                // ONE_TRACK.
	                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	                }
	                break;
	            }
	        }
	    }
	}

	/**
	 * The menu item id carries the track position, and the group id picks the action. An id of -1,
	 * or an unknown group, goes to the base class. Cases that break fall to the final return true,
	 * so they still count as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	final int id = item.getItemId();
    	if (id != -1) {
	    	final AudioService service;
    		// Group ids here must match those used when the context menu is built: 1 to 4 in
    		// onCreateItemContextMenu, and 6 for track info. The item id is the track position.
    		switch (item.getGroupId()) {
	    	// For the three ringtone kinds, settings permission is checked first. With it the
	    	// storage step runs at once, and without it the settings screen is offered; the kind
	    	// code and the track position travel along in both paths.
	    	case 1:
	    		if (ringtoneAllowed) {
	    			if (canWriteSettings())
	    				startSetRingtone(1, id);
	    			else
	    				requestWriteSettingsPermission(1, id);
	    			return true;
	    		}
	            break;
	    	case 2:
	    		if (notificationAllowed) {
	    			if (canWriteSettings())
	    				startSetRingtone(2, id);
	    			else
	    				requestWriteSettingsPermission(2, id);
	    			return true;
	    		}
	            break;
	    	case 3:
	    		if (alarmAllowed) {
	    			if (canWriteSettings())
	    				startSetRingtone(3, id);
	    			else
	    				requestWriteSettingsPermission(3, id);
	    			return true;
	    		}
	            break;
	    	case 4:
	    		// Sharing sends plain text from describeTrack, with the app name as fallback. A
	    		// missing track or playlist shows an error toast and starts nothing.
	    		if (shareAllowed) {
	    			Intent intent = null;
			    	if (playlist != null) {
		            	final AudioItem trackItem = playlist.getItem(id);
		            	if (trackItem != null) {
			            	String trackInfo = describeTrack(trackItem);
			        		if (trackInfo.length() == 0)
			        			trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		            	}
		        		else
		        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    	}
			    	else
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) {
						startActivity(intent);
						return true;
					}
	    		}
	            break;
	    	case 6:
	        	// Only the track is recorded here. Showing the progress dialog triggers
	        	// onPrepareDialog(3), which starts the actual lookup for pendingTrack.
	        	if (playlist != null) {
	            	final AudioItem trackItem = playlist.getItem(id);
	            	if (trackItem != null) {
	            		trackItem.type.isLiveStream();
	            		pendingTrack = trackItem;
		        		showDialog(3);
	            	}
	        	}
        		return true;
	    	case 14:
	    	    /* fall through */
	    	case 15:
	    		// Groups 14 and 15 both play the track at this position, through playTrack.
	    		playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
	            return true;
	    	case 16:
            	if (audioService != null && playlist != null) {
            		// Pause takes effect only when the service holds this same playlist and the
            		// position is its current track; otherwise the tap does nothing but is still
            		// reported as handled.
            		boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            		// Pause, stop and reset act on playback only when the service plays this
            		// playlist and the item is its current track.
            		if (sameList && playlist.isCurrentIndex(id)) {
	                    audioService.playerType = 3;
            			audioService.setAutoStart(false);
            			service = audioService;
						final Intent intent = new Intent(service.getPauseAction(), null, Radio125526.this, service.getClass());
						startService(intent);
						return true;
            		}
            	}
	            return true;
	    	case 17:
            	if (audioService != null && playlist != null) {
            		boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            		if (sameList && playlist.isCurrentIndex(id)) {
	                    // Same guard as pause, but it sends the stop action.
	                    audioService.playerType = 3;
            			audioService.setAutoStart(false);
            			service = audioService;
						final Intent intent = new Intent(service.getStopAction(), null, Radio125526.this, service.getClass());
						startService(intent);
						return true;
            		}
            	}
	            return true;
	    	case 18:
            	if (audioService != null && playlist != null) {
            		boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean refresh = false;
            		// Reset stops playback only for the current track of the shared playlist. In
            		// both branches the cached item value for this uri is set to 0 when the cache
            		// service is bound, and the rows are redrawn.
            		if (sameList && playlist.isCurrentIndex(id)) {
	                    audioService.playerType = 3;
            			audioService.setAutoStart(false);
            			audioService.stopPlayback();
            			if (cacheService != null)
            				cacheService.setItemValue(playlist.getUri(id), 0);
	                    refresh = true;
            		}
            		else if (cacheService != null) {
        				cacheService.setItemValue(playlist.getUri(id), 0);
	                    refresh = true;
            		}
                    if (refresh) {
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    	if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                        return true;
                    	}
                    }
            	}
	            return true;
	    	case 12:
	        	// Download applies only to downloadable items that are not live streams. It goes
	        	// through the bound cache service if present, or else starts the service with a
	        	// DOWNLOAD intent and autoplay off.
	        	if (playlist != null) {
	            	final AudioItem trackItem = playlist.getItem(id);
	            	if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
			    		if (cacheService != null) {
			    			cacheService.queueDownload(trackItem.uri);
			    			return true;
			    		}
			    		else {
							final Intent intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
							startService(intent);
							return true;
			    		}
	            	}
	        	}
	            break;
	    	case 11:
	        	if (playlist != null) {
	            	final AudioItem trackItem = playlist.getItem(id);
	            	if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
		    			// Download-and-play builds a PLAY intent for the audio service and wraps
		    			// it in a PendingIntent that the cache service fires after the download.
		    			// The intent carries the track index, player type, playlist id, manager
		    			// prefix and title.
		    			final int autoPlayPendingIntentId = IdGenerator.next();
		    			final Playlist list = playlist;
            			final String title = trackItem.title;
						final Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, Radio125526.this, AudioService.class);
						intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", id);
		                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
						if (list != null)
							intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", list.id);
		                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125526_PlaylistManager.actionPrefix());
	            		if (title != null && !title.isEmpty())
	                        intent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
	                	Intent serviceIntent = Radio125526_PlaylistManager.createLoadIntent(this, "Radio125526_playlist.json");
						// A pending playlist load intent goes along, so the audio service can have
						// the manager reload the playlist. Each PendingIntent gets a fresh
						// IdGenerator request code, which keeps it from matching and replacing an
						// earlier one.
						final PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0);
					    intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
		    			final PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayPendingIntentId, intent, 0);
		    			// If no PendingIntent could be created, only an error toast is shown; the
		    			// item is still reported as handled.
		    			if (autoPlayIntent != null) {
				    		if (cacheService != null) {
				    			cacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
				    		}
				    		else {
								final Intent intent1 = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", trackItem.uri);
								intent1.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
								intent1.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent1);
				    		}
	    	                getEventName();
	    	                getActivityTitleForAnalytics();
		        			return true;
		    			}
		    			else {
		    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    			return true;
		    			}
	            	}
	        	}
	            break;
	    	case 13:
	    		// Cancelling needs the bound cache service; without it the case falls through to
	    		// the final return true.
	    		if (playlist != null && cacheService != null) {
	            	final AudioItem trackItem = playlist.getItem(id);
	            	if (trackItem != null) {
	            		cacheService.cancelDownload(trackItem.uri);
	        			return true;
	            	}
	    		}
	            break;
	    	case 19:
	    		// Deleting the cached copy works with or without the binding: it calls the service
	    		// directly or sends it a DELETE intent.
	    		if (playlist != null) {
	            	final AudioItem trackItem = playlist.getItem(id);
	            	if (trackItem != null) {
			    		if (cacheService != null) {
			    			cacheService.deleteCache(trackItem.uri);
			    			return true;
			    		}
			    		else {
							final Intent intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", trackItem.uri);
							startService(intent);
							return true;
			    		}
	            	}
	    		}
	            break;
			default:
				return super.onContextItemSelected(item);
    		}
    	}
    	else
    		return super.onContextItemSelected(item);
    	return true;
	}

	/**
	 * Menu item clicked
	 * 
	 * @param item the {@link MenuItem} that was clicked
     * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false are passed to the base class, and its answer is returned.
        // Handled items return true without reaching it.
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            // Refresh saves the list position first, then rebuilds the playlist from resources
            // through the manager, which shows the spinner until the expansion broadcast.
            savePlayerState();
            expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            {
                String trackInfo = "";
                // Sharing prefers the service's now-playing text unless it is the no_track
                // placeholder, and appends the uri for remote items. Without a service track, the
                // current item of this playlist is described.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        trackInfo = getString(R.string.listening_to, text);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (trackInfo.length() > 0)
                            trackInfo += " ";
                        trackInfo += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackInfo = describeTrack(playlist.getCurrentItem());
                if (trackInfo.length() == 0)
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
            }
            break;
        // The mode items return false so the base class also gets the selection after the mode has
        // been applied.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        // Repeat items need a playlist; without one they are passed on to the base class
        // unchanged.
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                result = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                result = false;
            break;
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
	    default:
            result = false;
            break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
        // The list position and player state are saved on every pause, so refreshTrackList can
        // restore the scroll after recreation.
        savePlayerState();
		retainedInstanceFlag = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Fills the info dialog from the trackInfo fields. For artist, album, year, stream and
		// description, the heading, divider and text are all hidden when the value is null or
		// empty, so only sections with content appear.
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty title shows the track_has_no_title string instead of a blank line.
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
				    	// The saved scroll offset is applied after layout by posting to the
				    	// ScrollView, because scrolling before the text is measured would be
				    	// clamped; only the description branch restores it.
				    	final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    	if (scrollview != null) {
				    		scrollview.post(new Runnable() { 
				    		    @Override
								public void run() { 
				    		    	scrollview.scrollTo(0, trackInfoScrollY); 
				    		      } 
				    		});
				    	}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;
    	// Starts the lookup for pendingTrack according to its kind. Live streams go to
    	// StreamInfoTask, assets to AssetInfoTask and other uris to FileInfoTask, and the last two
    	// share one callback that fills the dialog fields.
    	case 3:
    		{
		    	final AudioItem track = pendingTrack;
		    	if (track != null) {
		    		if (track.type.isLiveStream()) {
				    	// A stream whose url last returned no metadata is not queried again;
				    	// showTrackInfo runs at once with empty info, so only the title and
				    	// description are shown.
				    	if (isNewUrl(track.uri)) {
					    	pendingTrack = track;
					    	final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
					    		@Override
					    		public void onShoutcastInfo(ShoutcastInfo info) {
					    			// Remember streams that gave no metadata so they are not queried again
					    			lastFailedUrl = info == null || info == ShoutcastInfo.empty() ? track.uri : null;
					    			showTrackInfo(track, info);
					    		}
					    	});
					        metadataTask = streamInfoTask; 
					        streamInfoTask.execute(new String[]{track.uri});
				    	}
				    	else
				        	showTrackInfo(track, ShoutcastInfo.empty());
		    		}
		    		else {
				    	pendingTrack = track;
				    	// This callback builds the dialog content on the handler's thread, and it
				    	// clears metadataTask and pendingTrack so the lookup counts as finished.
				    	final TrackInfoCallback doneListener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
						    	// The file read is the track's own when its uri is a local path;
						    	// remote and asset tracks have none.
						    	final File local = new File(track.uri);
						    	final File file = local.isFile() ? local : null;
						    	metadataTask = null;
						    	pendingTrack = null;
						    	if (handler != null) {
							    	handler.post(new Runnable() {
							    		@Override
										public void run() {
							    			removeDialog(3);
									    	// These defaults apply when no info arrives. When info
									    	// is present, its title and artist replace them even
									    	// if null, and a null album becomes empty.
									    	String title = track.title != null ? track.title : "";
									    	String artist = "";
									    	String album = "";
									    	String year = "";
									    	String shoutcast = "";
									    	String description = track.description != null ? track.description : "";
									    	if (info != null) {
										    	title = info.title;
										    	artist = info.artist;
										    	album = info.album;
										    	// Concatenation with an empty string turns the year
										    	// value into text whatever its type.
										    	year = "" + info.year;
										    	if (album == null)
										    		album = "";
									    	}
									    	// For a local file the stream section holds its path
									    	// and size instead. The size is bytes divided by
									    	// 1048576 and formatted to width 8, so 3145728 bytes
									    	// gives "    3.00 MB".
									    	if (file != null) {
									    		StringBuilder sb = new StringBuilder();
									    		sb.append(getString(R.string.file_info_location));
						    					sb.append(System.getProperty("line.separator"));
									    		sb.append(file.getAbsolutePath());
						    					sb.append(System.getProperty("line.separator"));
												sb.append(System.getProperty("line.separator"));
									    		sb.append(getString(R.string.file_info_file_size));
						    					sb.append(System.getProperty("line.separator"));
									    		sb.append(String.format("%8.2f MB", file.length() / (1024.0f * 1024.0f)));
									    		shoutcast = sb.toString();
									    	}
									    	trackInfoTitle = title;
									    	trackInfoArtist = artist;
									    	trackInfoAlbum = album;
									    	trackInfoYear = year;
									    	trackInfoShoutcast = shoutcast;
									    	trackInfoDescription = description;
									    	trackInfoScrollY = 0;
									    	showingTrackInfo = true;
							    			showDialog(2);
							    		}
							        });
						    	}
							}    		
						};
				    	if (track.isAsset()) {
				    		final AssetInfoTask assetInfoTask = new AssetInfoTask(doneListener);
				    		metadataTask = assetInfoTask;
				    		try {
				    			final String uri = track.uri;
				    			// Asset paths are the playlist folder plus "/" plus the uri.
				    			// Without a playlist a fixed folder is used, and an empty or null
				    			// folder leaves the uri as is.
				    			final String folder = playlist != null ? playlist.folder : "Radio125526/radio_playlist_505860_260045_125526";
				    			final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
				    			assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
				    		}
				    		catch (IOException e) {
				    			// If the asset can't be opened, the lookup is abandoned and the
				    			// info is shown without metadata, which still removes the progress
				    			// dialog.
				    			e.printStackTrace();
				    			metadataTask = null;
				    			pendingTrack = null;
				    			if (handler != null) {
				    				handler.post(new Runnable() {
				    					@Override
				    					public void run() {
				    						showTrackInfo(track, ShoutcastInfo.empty());
				    					}
				    				});
				    			}
				    		}
				    	}
				    	else {
					    	final FileInfoTask fileInfoTask = new FileInfoTask(doneListener);
					        metadataTask = fileInfoTask; 
					        fileInfoTask.execute(new String[]{track.uri});
				    	}
		    		}
		    	}
		    	else {
			    	// With no pending track, for example when the progress dialog is prepared
			    	// again after recreation without a saved track, the dialog is removed and a
			    	// toast explains why.
			    	if (handler != null) {
				    	handler.post(new Runnable() {
				    		@Override
							public void run() {
				    			removeDialog(3);
								showToast(getString(R.string.not_enough_track_info));
							}
				    	});
				    }
		    	}
    		}
    		break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from startSetRingtone's storage request. On a grant the ringtone is set
	 * for the track kept in permissionRequestType, and grantResults is checked for length because
	 * it can be empty when the request is interrupted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE); 
		    break;
		case 2:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
		    break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is dropped after any result, whether granted, denied or belonging to
		// another code.
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists depend on the manager's saved state. An expanded status
		// triggers a fresh expansion, and a saved status reloads the file if it is under 24 hours
		// old.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio125526_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
			}
			if (status == PlaylistStatus.SAVED)
        		startPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstanceFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The keys written here must match those read in onCreate. The track info fields are saved
		// even when no dialog is showing.
		super.onSaveInstanceState(state);
       	if (pendingTrack != null)
    		state.putParcelable("GettingTrackInfo", pendingTrack);
        state.putString("LastBad7Html", lastFailedUrl);
   	    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is up; otherwise the
		// "TrackInfoScrollY" key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
   	    		state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
    	state.putString("TrackInfoTitle", trackInfoTitle);
    	state.putString("TrackInfoAlbum", trackInfoAlbum);
    	state.putString("TrackInfoArtist", trackInfoArtist);
    	state.putString("TrackInfoYear", trackInfoYear);
    	state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	state.putString("TrackInfoDescription", trackInfoDescription);
   	    state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	state.putBoolean("NeedRefreshAction", refreshNeeded);
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	state.putString("StatusText", statusText);
	}

    @Override
	protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(Radio125526.this);
        // serviceBinding blocks a second bindService call between this request and the connection
        // callback; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
            // The START action with player type 3 is what the bind intent carries, and
            // BIND_AUTO_CREATE creates the service if it isn't running.
            final Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, Radio125526.this, AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
        	bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false) {
        	// Unlike the audio binding there is no in-progress flag here, so cacheBound only
        	// becomes true in the connection callback.
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // All receivers go through LocalBroadcastManager, so they only receive broadcasts sent
            // within this app process.
            IntentFilter intentFilter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
             intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
             intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
             intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
             intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
             intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
             intentFilter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
             intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
               broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.PLAYLIST_LOADED");
             intentFilter.addAction("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
             intentFilter.addAction("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.PLAYLIST_SAVED");
             intentFilter.addAction("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
             intentFilter.addAction("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.ERROR");
             intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // On first start audioService is still null and this does nothing; onServiceConnected
        // calls it again once the service is bound.
        syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

	    // Saving is skipped while the manager is already saving or expanding, so it doesn't
	    // compete with a write already in progress.
	    if (playlistExpandable && !Radio125526_PlaylistManager.isSavingOrExpanding(this))
	        savePlaylist();

	    // Cancelling the sync stops its loop at the next isCancelled check and suppresses the
	    // adapter refresh in onPostExecute.
	    if (cacheSyncTask != null) {
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
	    }
	    
		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// The cached title and progress views are dropped so they are looked up again after
		// restart. A null titleView also makes syncPlaybackUi rewrite the title.
		titleView = null;
		progressBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

   /**
    * Despite its name, requestCode is the track position and ringtoneType is a RingtoneManager
    * type. The request needs mounted external storage, refuses live streams, and refuses ringtones
    * on devices without telephony. Otherwise it passes the item, folder and type to
    * SetRingtoneService.
    */
   private void setRingtone(int requestCode, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    	    AudioItem trackItem = null;
    		if (playlist != null) {
				// An out-of-range position leaves trackItem null, which leads to the
				// could-not-get-item toast.
				if (playlist.isValidIndex(requestCode))
    	        	trackItem = playlist.getItem(requestCode);
				if (trackItem != null) {
	    	        if (trackItem.type.isLiveStream()) {
	    	            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    	        }
	    	        else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
	    	            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    	            return;
	    	        }
	    			else {
			            final Intent intent = new Intent(this, SetRingtoneService.class);
			            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", trackItem);
			            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				        startService(intent);
	    			}
				}
				else
		            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
    		else
    	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
   }
	
   /**
    * Looks up the elapsed-time view lazily and ignores the text if the layout has no such view.
    */
   private void setTimeText(String text) {
	    if (timeView == null)
	        timeView = (TextView) findViewById(R.id.time_current);
	    if (timeView != null)
	        timeView.setText(text);
   }

	/**
	 * Compares the cache service's entries for this playlist with the files on disk and, when the
	 * audio service is bound, with its playback state. It returns whether anything changed so
	 * onPostExecute can redraw the rows. The activity field must be set before execute, and it
	 * runs off the main thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio125526 activity;

		@Override
		protected final Boolean doInBackground(final Void... object) {
		    boolean modified = false;
		    
		    // Nothing is checked until both the playlist and the cache service are available; the
		    // result is then false.
		    if (activity.playlist != null && activity.cacheService != null) {
		        final boolean cachingEnabled = CacheSettings.isCacheEnabled();
		        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
		        
		        if (activity.audioService != null) {
		            // When the service plays another playlist, AudioItem.empty() stands in for the
		            // current item, so no row here is treated as the playing one.
		            final boolean playlistIsAudioItems = activity.playlist.isSameAs(activity.audioService.getPlaylist());
		            final AudioItem currentItem = playlistIsAudioItems ? activity.audioService.getCurrentItem() : AudioItem.empty();
		        
		            int n = activity.playlist.size();
		            for (int i = 0; i < n && !isCancelled(); i++) {
		                AudioItem item = activity.playlist.getItem(i);
		                if (item != null) {
		                    final String uri = item.uri;
		                    final boolean sameItem = item.isSameAs(currentItem);
		                    if (activity.cacheService.contains(uri)) {
		                        final CacheItem cacheItem = activity.cacheService.getItem(uri);
		                        // A downloaded entry whose file is gone, or any downloaded entry
		                        // when caching is disabled, loses its downloaded flag.
		                        if (cacheItem.downloaded) {
		                            // With caching disabled, isCacheFile is always false, so
		                            // downloaded items are marked not downloaded.
		                            boolean isCacheFile = cachingEnabled && activity.isCachedFile(cacheItem.path);
		                            if (isCacheFile == false) {
		                                activity.cacheService.setDownloaded(uri, false);
		                                modified = true;
		                            }
		                        }
		                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                            // An entry in DOWNLOADED state but without the flag is
		                            // repaired: the flag is set if the file exists, otherwise the
		                            // state drops to NONE. Either way counts as a change.
		                            boolean isCacheFile = cachingEnabled && activity.isCachedFile(cacheItem.path);
		                            if (isCacheFile == true) {
		                                activity.cacheService.setDownloaded(uri, true);
		                            }
		                            else {
		                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
		                            }
		                            modified = true;
		                        }
		                        CacheItem.CacheState itemState = cacheItem.state;
		                        // With auto-download on, entries left in QUEUED are queued again,
		                        // as long as the item is still downloadable and not live.
		                        if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
		                            if (item.isDownloadable() && !item.type.isLiveStream()) {
		                                // Was queued, so queue it again for download
		                                activity.cacheService.queueDownload(item.uri);
		                            }
		                        }
		                        else if ((itemState == CacheItem.CacheState.PLAYING) 
		                        || (itemState == CacheItem.CacheState.STREAMING)) {
		                            // A PLAYING or STREAMING state on any track other than the one
		                            // the service is playing is stale and becomes STOPPED.
		                            if (!playlistIsAudioItems || !sameItem) {
		                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
		                                modified = true;
		                            }
		                        }
		                    }
		                    // The current track's state is taken from the service: STREAMING or
		                    // PLAYING while playing, PAUSED when paused; a stopped service leaves
		                    // the entry as it is.
		                    if (playlistIsAudioItems && sameItem) {
		                        if (activity.audioService.isPlaying()) {
		                            if (activity.audioService.isStreaming()) {
		                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
		                            } 
		                            else {
		                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
		                            }
		                            modified = true;
		                        }
		                        else if (activity.audioService.isPaused()) {
		                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
		                            modified = true;
		                        }
		                    }
		                }
		            }
		        }
		        else {
		            // Without the audio service only the file checks run; playback states are left
		            // alone.
		            int n = activity.playlist.size();
		            for (int i = 0; i < n && !isCancelled(); i++) {
		                AudioItem item = activity.playlist.getItem(i);
		                if (item != null) {
		                    final String uri = item.uri;
		                    if (activity.cacheService.contains(uri)) {
		                        final CacheItem cacheItem = activity.cacheService.getItem(uri);
		                        if (cacheItem.downloaded) {
		                            boolean exists = cachingEnabled && activity.isCachedFile(cacheItem.path);
		                            if (exists) {
		                                // A downloaded item whose file still exists is left unchanged.
		                                // Only missing files count as a change.
		                                continue;
		                            }
		                            activity.cacheService.setDownloaded(uri, false);
		                        }
		                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                            boolean exists = cachingEnabled && activity.isCachedFile(cacheItem.path);
		                            if (exists == true) {
		                                activity.cacheService.setDownloaded(uri, true);
		                            }
		                            else {
		                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
		                            }
		                        }
		                        else
		                            continue;
		                        // Entries that continue above skip this line, so only repaired
		                        // entries mark the result as modified.
		                        modified = true;
		                    }
		                }
		            }
		        }
		    }
	        else if (activity.playlist != null) {
	            if (activity.cacheService != null) {
	            }
	        }
		    return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		final protected void onPostExecute(Boolean result) {
		    // Rows are redrawn only when the sync changed something and was not cancelled.
		    if (!isCancelled() && result) {
		        if (activity.recyclerView != null) {
		            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
		        }
		    }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
		    if (!"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
		        "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
		    }
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string. The service must always send a
                // valid PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                case Stopped:
                    // On stop, progress and time go back to zero and blinking ends with the time
                    // visible. The title is cleared only if it isn't already the no_track text.
                    if (progressBar == null)
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (progressTicker != null && timeView != null) {
                        progressTicker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;
                case Preparing:
                    // While preparing, the title is refreshed from the service and the pause
                    // button is shown ahead of actual playback.
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (progressTicker != null && timeView != null) {
                        progressTicker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    // syncPlaybackUi also starts the one-second progress polling when the service
                    // reports it is playing.
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (progressTicker != null && timeView != null) {
                        progressTicker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Pause starts progressTicker, which blinks the elapsed time until another
                    // state stops it.
                    updatePlayPauseButtons(false);
                    if (progressTicker != null)
                        progressTicker.start();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the list can show which track is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
	        	// The seek position updates the bar when it has been looked up, and the elapsed
	        	// time text in either case.
	        	if (progressBar != null) {
	                final int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
	                progressBar.setProgress(seekPosition);
	                setTimeText(TimeFormatter.format(seekPosition));
	        	}
	        	else {
	        	    final int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
	    		    setTimeText(TimeFormatter.format(seekPosition));
	        	}
            }
            else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
	            // Empty text shows no_track. Any text that arrives while the service is stopped
	            // and the title isn't no_track blanks the title.
	            if ((text == null) || (text.length() == 0)) {
	            	text = getString(R.string.no_track);
	            } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
	            	text = "";
	            }
	            setTitleText(text);
            }
            else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
	        	// A null error message leaves the title as it was.
	        	final String errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
	        	if (errorMessage != null)
	        		setTitleText(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
	    	boolean sameService;
	    	Playlist.RepeatMode repeatMode;
	    	Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            final String action = intent.getAction();
	        if ("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // This is computed before the playlist is replaced, so it compares the service
	            // against the old playlist; a service with no playlist counts as the same.
	            sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat is always reset to OFF for the new playlist, while shuffle carries over
				// from the current playlist, the service, or SEQUENTIAL.
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
	            // The manager passes the playlist through its static shared slot, not through the
	            // broadcast, and a null means nothing was set.
	            newPlaylist = Radio125526_PlaylistManager.getSharedPlaylist();
	            if (newPlaylist != null) {
	            	playlist = newPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                // The service's current track is carried into the new playlist before the
	                // adapter is refreshed; the loaded playlist is then written back through the
	                // manager.
	                syncServicePlaylist(playlist);
	                refreshTrackList();
	                savePlaylist();
	                if (sameService) {
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
	                }
	                syncPlaybackUi();
	                if (audioService != null && isPlayingThisPlaylist()) {
	                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
	                        if (progressTicker != null)
	                            progressTicker.start();
	                    }
	                }
	            }
	            // The cache is resynchronised after every load broadcast, even when no playlist
	            // came through the slot.
	            cacheSyncTask = new CacheSyncTask();
	            cacheSyncTask.activity = Radio125526.this;
	            cacheSyncTask.execute();
	        }
	        else if ("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// With nothing saved to load, the playlist is rebuilt from the resource arrays
	        	// instead.
	        	expandPlaylist();
	        }
	        else if ("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Expansion is handled like a load except that nothing is saved here, because the
	            // expand request already asks the manager to save afterwards, and the spinner is
	            // stopped.
	            sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
	            newPlaylist = Radio125526_PlaylistManager.getSharedPlaylist();
	            if (newPlaylist != null) {
	            	playlist = newPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                syncServicePlaylist(playlist);
	                refreshTrackList();
	                if (sameService) {
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
	                }
	            }
	        	hideRefreshAction();
	            cacheSyncTask = new CacheSyncTask();
	            cacheSyncTask.activity = Radio125526.this;
	            cacheSyncTask.execute();
	        }
	        else if ("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	// Do nothing
	        }
	        else if ("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// valueOf throws for an unknown name. Only an expansion error changes the screen,
	        	// by stopping the spinner.
	        	final String statusString = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
	        	if (statusString != null) {
	        		final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	        		switch (status) {
	        		case ERROR_LOADING:
	        		case ERROR_SAVING:
	        			break;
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

	private void setTitleText(String statusText) {
		// The text is kept even when no title view exists, because onSaveInstanceState and the
		// stop handling read it back.
		this.statusText = statusText;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(statusText);
	}

	@Override
	public final void onItemClick(int pos) {
		if (pos < 0)
			return;
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor and, if the adapter has an item at that position and the service
	 * is bound, hands the playlist to the service and sends a play intent with the index.
	 */
	private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio125526.this, audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping titleView makes syncPlaybackUi look the view up again and rewrite the title
            // from the service.
            titleView = null;
            // If the service isn't bound yet, the play intent is reused to bind it, and the UI
            // sync then happens in onServiceConnected.
            if (!serviceBound) {
            	serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            	syncPlaybackUi();
        }
    }

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
	    int typeNameResourceId;
	    switch (ringtoneType) {
	    case RingtoneManager.TYPE_RINGTONE:
	        typeNameResourceId = R.string.ringtone;
	        break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	        typeNameResourceId = R.string.notification_sound;
	        break;
	    case RingtoneManager.TYPE_ALARM:
	        typeNameResourceId = R.string.alarm_sound;
	        break;
	    default:
	        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }
	    final String name = getString(typeNameResourceId);
	    return name;
	}

	private static String getEventName() {
		final String action = "Radio".toLowerCase() + "_event";
		return action;
	}

	/**
	 * The track position is used as each item id so onContextItemSelected can find the track
	 * again. Group 6 (track info) is added only for a real item, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
	    if (playlist != null && playlist.isValidIndex(pos)) {
	        final AudioItem item = playlist.getItem(pos);
	        if (item != null) {
	            menu.setHeaderTitle(item.title);
	            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
	        }
	        else
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        if (ringtoneAllowed && hasTelephony())
	            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
	        if (notificationAllowed)
	            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
	        if (alarmAllowed)
	            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
	        if (shareAllowed)
	            menu.add(4, pos, 0, R.string.audio_context_menu_share);
	    }
	}

	/**
	 * This preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, where savePlayerState keeps the list position.
	 */
	private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Sets the mode on this playlist and on the service's playlist, then stores the mode name with
	 * a synchronous commit. The toast appears only for non-empty messages, so menu items pass
	 * null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat goes through the service's own setter rather than its playlist field, and is then
	 * applied locally and stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Priority is this playlist's mode, then the service's, then SEQUENTIAL; the first two may
	 * return null if that source has no mode set.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first fully visible row, or 0 when none is fully visible. The player state name
     * and current track are added only when a playlist exists.
     */
    private void savePlayerState() {
    	if (layoutManager != null) {
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = index != RecyclerView.NO_POSITION ? index : 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
	            	if (playlist != null) {
	    	        	editor.putString("playerState", playlist.playerState.name());
	            		editor.putInt("currentTrack", playlist.getCurrentIndex());
	            	}
                    editor.commit();
                }
            }
    	}
    }

    /**
     * True only when both exist and the playlists are the same by isSameAs, so commands route to
     * the service only for this list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }

    // Hands the given playlist to the audio service, keeping the current track in step with what the service plays
    private void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		final Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.prepare();
    			// After Playlist.prepare, the service playlist is matched against the
    			// activity's current playlist before anything else. The current track is moved
    			// only when the two differ but the service playlist is the same as the new one.
    			if (!servicePlaylist.matches(playlist)) {
    				if (!servicePlaylist.isSameAs(newPlaylist))
    					return;
    				// The service's own current index is kept if its item matches what the service
    				// is playing. Otherwise the playing item is located in the new playlist by
    				// item and then by uri, and a missing item gives -1.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					final AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1)
    							index = newPlaylist.indexOfUri(currentItem.uri);
    					}
    					else
    						index = -1;
    				}
    				// An index of -1 or out of range leaves the new playlist's current track
    				// unchanged.
    				if (newPlaylist.isValidIndex(index))
    					newPlaylist.setCurrentIndex(index);
    			}
    			// The player state is copied from the service whenever the service has a playlist,
    			// even when the early return above is not taken.
    			newPlaylist.playerState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }

	private boolean canWriteSettings() {
		// Before API 23 modifying system settings is granted at install, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// disables the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onToolbarSwatchReady(int appBarColor, final int titleTextColor) {
	    // An app bar color of -1 means no swatch color, so the controls keep their background, but
	    // the text color is still applied.
	    if (appBarColor != -1) {
		    toolbarColor = appBarColor;
		    final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
		    if (musicControls != null) {
		        musicControls.setBackgroundColor(toolbarColor);
		    }
	    }
	    applyToolbarColor(titleTextColor);
	}

	/**
	 * Picks the control tint. A text color of -1 falls back to the text color of the resolved
	 * toolbar theme, or keeps the previous base color if no theme resolves. Play, pause, stop,
	 * title and time are tinted with the base color.
	 */
	private void applyToolbarColor(int textColor) {
	    int newStyledColor = textColor;
	    if (newStyledColor == -1) {
		   	final int index = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		   	if (index != 0) {
		   		newStyledColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, index));
		   		toolbarBaseColor = newStyledColor;
		   	}
	    }
	    else {
	    	toolbarBaseColor = newStyledColor;
	    }
	    toolbarTextColor = toolbarBaseColor;
   	   	// toolbarTextColor starts as the base color and becomes the theme's accent color when the
   	   	// theme resolves; only the base color is applied to views here.
   	   	final int index = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
   	   	if (index != 0)
   	   		toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, index), toolbarBaseColor);

	    final ImageView playView = (ImageView)findViewById(R.id.play);
	    if (playView != null)
	        playView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
	
	    final ImageView pauseView = (ImageView)findViewById(R.id.pause);
	    if (pauseView != null)
	        pauseView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
	
	    final TextView trackText = (TextView)findViewById(R.id.track_title);
	    if (trackText != null)
	        trackText.setTextColor(toolbarBaseColor);

	    final TextView timeText = (TextView)findViewById(R.id.time_current);
	    if (timeText != null)
	        timeText.setTextColor(toolbarBaseColor);

	    final ImageView stopView = (ImageView)findViewById(R.id.stop);
	    if (stopView != null)
	        stopView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
	}

    private boolean isCachedFile(final String path) {
    	// The stored path is resolved through the cache service, so the check fails without a
    	// bound service and for null or empty paths.
    	return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Radio125526_activity_title);

	    // The controls stub is inflated with the radio layout, and NO_ID keeps the id given inside
	    // that layout. The stub is hidden only if inflation returns null.
	    final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
	    if (controlsStub != null) {
	        controlsStub.setLayoutResource(R.layout.radio_controls);
	        controlsStub.setInflatedId(View.NO_ID);
	        final View view = controlsStub.inflate();
	        if (view == null)
	            controlsStub.setVisibility(View.GONE);
	    }

	    if (playButton == null)
	    	playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null)
	        playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler; there is no null check before it is configured.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (stationId == -1)
			stationId = AppInfo.getNameId(this);
		
	    boolean gettingMetadata = false;
	    // Restores the dialog and refresh state saved in onSaveInstanceState. A saved pending
	    // track means a metadata lookup was interrupted and will run again when the progress
	    // dialog is prepared.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastFailedUrl = savedInstanceState.getString("LastBad7Html");
	    	pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	gettingMetadata = pendingTrack != null;
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null)
	    		setTitleText(statusText);
	    	refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    	    refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    final Intent intent = getIntent();
	    if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
	    }
	    autoPlayPending = false;
	    // When the manager is idle, an expandable playlist is requested from it with a 24-hour max
	    // age, or 0 when a dialog or lookup is being restored. A plain playlist is built here at
	    // once from the resource arrays.
	    if (!Radio125526_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Radio125526_track_types, R.array.Radio125526_track_files);
		    if (playlistExpandable) {
		    	refreshNeeded = true;
       			startPlaylistLoad(!showingTrackInfo && !gettingMetadata ? 86400000L : 0L);
       		}
	    	else {
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.folder = "Radio125526/radio_playlist_505860_260045_125526";
	            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio125526_track_files, R.array.Radio125526_track_titles, R.array.Radio125526_track_descriptions, R.array.Radio125526_track_types);
	            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            resourceExpander.shuffleMode = getPlaylistMode();
	            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
	            resourceExpander.id = getClass().getName();
	            playlist = resourceExpander.build();
	       		refreshTrackList();
	    	}
	    }
	    else {
	    	// While the manager is busy, the flags are computed afresh only on a clean start, and
	    	// the spinner is shown if an expansion is running.
	    	if (savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(this, R.array.Radio125526_track_types, R.array.Radio125526_track_files);
			    refreshNeeded = playlistExpandable;
	    	}
		    if (Radio125526_PlaylistManager.isExpanding(this))
		    	showRefreshAction();
	    }
        // Adjust stream volume here
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display's rotation is stored once at creation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
	        rotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
		switch (id) {
    	case 2:
    		// Each creation inflates a new view and replaces trackInfoView, which is why the
    		// trackInfo fields are reapplied in onPrepareDialog rather than here.
    		trackInfoView = LayoutInflater.from(Radio125526.this).inflate(R.layout.audio_track_info, null);
	    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio125526.this)
	    	.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
	    	})
	    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
	    	dialog = builder.create();
    		break;
    	case 3:
    		// The progress dialog's cancel stops the running lookup and removes the dialog so it
    		// is rebuilt next time. It does nothing if no task is recorded.
    		final ProgressDialog progressDialog = new ProgressDialog(Radio125526.this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	    			if (metadataTask != null) {
	                    metadataTask.cancel(true);
	                    metadataTask = null;
	                	pendingTrack = null;
	    				removeDialog(3);
	    			}
				}
			});
	    	dialog = progressDialog;
    		break;
		}
		if (dialog == null)
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Sharing is pinned as an action with its icon. The refresh item is kept only when a
		// manager load is expected, and a spinner requested earlier is shown now that the item
		// exists.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshNeeded) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (refreshSpinning)
				showRefreshAction();
		}
		else {
	        refreshItem = null;
	        menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument variant finishes the menu; false is passed as its last
		// flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
   }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so its callback can't post dialogs to a destroyed activity, and
		// the service reference is dropped.
		if (metadataTask != null) {
        	metadataTask.cancel(true);
        	metadataTask = null;
		}
    	pendingTrack = null;
	    audioService = null;
		super.onDestroy();
	}

	/**
	 * Creates the adapter on first use or gives it the new playlist, restores the saved scroll
	 * position, then handles a pending auto-play. Without the recycler it returns at once.
	 */
	private void refreshTrackList() {
	    if (recyclerView == null)
	        return;
	    if (recyclerView.getAdapter() == null)
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125526));
	    else {
	    	final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	if (adapter != null)
	    		adapter.setPlaylist(playlist);
	    }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            final int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
		if (playlist != null && audioService != null) {
			// An explicit auto-play track plays if the service is stopped, or is paused on another
			// playlist. For example, with autoPlayTrack 2 and a stopped service, track 2 starts,
			// and the request is used up either way.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !sameList), because && binds
				// tighter than ||.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no request pending, the method returns before resetting anything.
				if (!autoPlayPending)
					return;
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Puts a playlist built from the fixed folder into the manager's shared slot and asks the
	 * manager to expand it from the four resource arrays and save the result. The spinner is shown
	 * until a PLAYLIST_EXPANDED or expansion-error broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125526_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125526/radio_playlist_505860_260045_125526";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio125526_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125526_track_files);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125526_track_titles);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125526_track_descriptions);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125526_track_types);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125526_playlist.json");
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

   	private void showRefreshAction() {
   		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
   		// If the menu isn't created yet, the request is remembered so onCreateOptionsMenu can show
   		// the spinner later.
   		refreshSpinning = refreshItem == null;
   	}

	private void hideRefreshAction() {
   		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
   		refreshSpinning = false;
	}

	/**
	 * Acts only when the service is playing this playlist. The title is written only when
	 * titleView has been reset, the time is set from the position with -1 shown as "0:00", and
	 * polling starts while playing.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
		    if (audioService.hasTrack()) {
		        if (titleView == null) {
		            final String now = audioService.getNowPlayingText();
		            setTitleText(now);
		        }
		        final int seekPosition = audioService.getPosition();
		        setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
		        if (audioService.isPlaying() && timeView != null) {
		            timeView.postDelayed(progressRunnable, 1000);
		        }
		    }
		    else
		        setTimeText("0:00");
		    updatePlayPauseButtons(audioService.isPlaying());
		}
   	}

	/**
	 * Refreshes the position once per second and reschedules itself only while the service is
	 * playing, so it stops on its own when playback stops. Without a seek bar it updates only the
	 * time text.
	 */
	private Runnable progressRunnable = new Runnable() {
	    @Override
	    public void run() {
	        if (audioService != null) {
	            if (progressBar != null) {
	                final int seekPosition = audioService.getPosition();
	                if (seekPosition != -1) {
	                    progressBar.setProgress(seekPosition);
	                    setTimeText(TimeFormatter.format(seekPosition));
	                }
	                else {
	                    progressBar.setProgress(seekPosition);
	                    setTimeText("0:00");
	                }
	                if (audioService.isPlaying())
	                    progressBar.postDelayed(this, 1000);
	            }
	            else {
	                final int seekPosition = audioService.getPosition();
	                if (seekPosition != -1)
	                    setTimeText(TimeFormatter.format(seekPosition));
	                else
	                    setTimeText("0:00");
	                if (audioService.isPlaying())
	                    timeView.postDelayed(this, 1000);
	            }
	        }
	    }
	};

   	/**
   	 * The playlist goes into the manager's shared slot before the SAVE intent, because the manager
   	 * reads it from there.
   	 */
   	private void savePlaylist() {
		final Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125526.PlaylistManager.action.SAVE", null, this, Radio125526_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125526_playlist.json");
		Radio125526_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
   	}

	// Blinks the elapsed time while playback is paused
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
		@Override
		final public void run() {
			if (timeView != null) {
				timeView.setVisibility(timeBlink ? View.VISIBLE : View.INVISIBLE);
				timeBlink = !timeBlink;
			}
		}
	});

	/**
	 * True from a bindService call until onStop unbinds, so the connection is requested once per
	 * start.
	 */
	private boolean serviceBinding;
		
	/**
	 * Takes the service from the binder's reference, then syncs the UI and starts blinking if the
	 * service is paused on this playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	        serviceBound = true;
	        syncPlaybackUi();
	        if (audioService != null && isPlayingThisPlaylist()) {
	            if (audioService.getState() == AudioService.PlaybackState.Paused) {
	                if (progressTicker != null)
	                    progressTicker.start();
	            }
	        }
	        if (playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	// A service with no playlist or an empty one is given this one. If it holds the
	        	// same list, the activity takes the service's own instance, so both share one
	        	// current index.
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
	        		audioService.setPlaylist(playlist);	
		    		audioService.playerType = 3;
		    		audioService.setAutoStart(false);
	        	}
	        	else if (playlist.isSameAs(servicePlaylist)) {
		        	playlist = servicePlaylist;
		    		audioService.playerType = 3;
		    		audioService.setAutoStart(false);
			        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		        	if (playlistAdapter != null) {
				        playlistAdapter.setPlaylist(servicePlaylist);	
		        	}
	        	}
	    		// An auto-play request waiting for the service is served here: the explicit track
	    		// first, otherwise track 0 when autoPlayPending is set.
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

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }
	};

	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	        cacheBound = true;
	    	cacheService.selectCache("audio_cache.dat");
	    	cacheService.mergeCache("Radio125526_cache.dat");
	    	// The cache entries are then checked against the files and the player.
	    	cacheSyncTask = new CacheSyncTask();
	    	cacheSyncTask.activity = Radio125526.this;
	    	cacheSyncTask.execute();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	cacheBound = false;
	    	loader = null;
	    }
	};
}
