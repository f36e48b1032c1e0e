/*
 * Radio screen that lists a station's playlist and, when a row is tapped, looks up and shows that
 * track's info. The list comes from Radio125261_PlaylistManager: onCreate asks it to load the
 * saved file, the receiver registered in onStart takes a loaded or expanded list, and a not-loaded
 * broadcast calls expandPlaylist, which asks the service to build and save the list. A tap stores
 * the item and shows progress dialog 3, whose onPrepareDialog starts a stream, asset or file
 * lookup in prepareTrackInfo. showTrackInfo and the helper objects given to the tasks clear the
 * pending state, fill the track fields, remove dialog 3 and show dialog 2, whose onPrepareDialog
 * copies the fields into its views.
 */
package com.dorvano.the.nature.healing;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Radio station: its playlist, and the info of a tapped track
 */
public class Radio125261
		extends AndromoActivity
		implements PlaylistAdapter.ItemClickListener {
	/**
	 * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset applied to the description's ScrollView each time dialog 2 is prepared; the
	 * code here only ever sets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Values that dialog 2 shows: a null or empty one hides its section, and a null or empty title
	 * shows track_has_no_title instead.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Set by onItemClick and read by prepareTrackInfo; cleared when a lookup ends, is cancelled,
	 * fails to start, or the screen is destroyed.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so the progress dialog's cancel handler and onDestroy can cancel the running lookup.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URL in isNotLastBadUrl, where a match skips the lookup;
	 * volatile, so a value written on another thread is visible here.
	 */
	volatile String lastHtml;
	/**
	 * True from when info is ready until dialog 2 is closed with OK or cancelled; onPrepareDialog
	 * fills dialog 2 only while it is set.
	 */
	boolean showingTrackInfo;

	// Misc.
	private final Handler handler = new Handler();
	/**
	 * Set in onCreate; onStart and onStop use it, so they rely on onCreate having run first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// List data
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Playlist
	private Playlist playlist;
	/**
	 * Non-null only between onStart and onStop; a null value tells onStart to register a new
	 * receiver.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvano.the.nature.healing.Radio125261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
					|| "com.dorvano.the.nature.healing.Radio125261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The manager keeps the list in a static slot; a null result leaves the current
				// list and view as they are.
				Playlist newList = Radio125261_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					refreshPlaylistView();
				}
			} else if ("com.dorvano.the.nature.healing.Radio125261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No list was loaded, so one is built from the resource arrays and saved.
				expandPlaylist();
			}
		}
	}

	/**
	 * Show the info of the tapped track
	 *
	 * @param index The index of the clicked item
	 */
	@Override
	public final void onItemClick(int index) {
		// A null playlist or a position without an item makes the tap do nothing.
		if (playlist != null) {
			AudioItem selItem = playlist.getItem(index);
			if (selItem != null) {
				trackInfoItem = selItem;
				// The item must be set before showDialog(3), because dialog 3's onPrepareDialog
				// starts the lookup for trackInfoItem.
				showDialog(3);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio125261_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	 * Perform initialization: the list view, and the loading of the playlist
	 *
	 * @param savedInstanceState Saved state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the toolbar title
		setToolbarTitle(R.string.Radio125261_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows never change the list's own size, so the RecyclerView can skip measuring itself
		// again when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The list arrives by broadcast: loaded from the saved file, or expanded when there is none.
		loadPlaylist();
	}

	/**
	 * Create dialogs for this activity
	 *
	 * @param id The constant ID of the desired dialog
	 * @return Dialog of requested type
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog runs once per id until removeDialog is called; both ids are removed after
		// use, so each showing builds a new dialog.
		switch (id) {
			case 3:
				// progress while the track info is fetched
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, since the lookups report no progress here.
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * User cancelled the dialog
					 *
					 * @param dialog The dialog being cancelled
					 */
					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only while a lookup is running: the task is cancelled and the item
						// dropped, and removeDialog(3) makes the next tap create the progress
						// dialog again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			case 2:
				// track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(this);
				bld = bld.setTitle(R.string.track_info_dialog_title);
				bld = bld.setView(trackInfoView);
				bld = bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					/**
					 * User closed the dialog
					 *
					 * @param dialog The dialog being dismissed
					 * @param which One of the standard dialog button behaviors
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps onPrepareDialog from filling dialog 2 until new
						// info is ready.
						showingTrackInfo = false;
					}
				});
				bld = bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * User cancelled the dialog
					 *
					 * @param dialog The dialog being cancelled
					 */
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return bld.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Destroys this Activity and releases its resources
	 */
	@Override
	protected void onDestroy() {
		// A lookup still running when the screen is destroyed is cancelled; the selected item is
		// dropped either way.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		super.onDestroy();
	}

	/**
	 * Set the contents of the dialog
	 *
	 * @param id     The constant ID of the desired dialog
	 * @param dialog The dialog to prepare
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3:
				// Dialog 3 is prepared on every showing, so each tap starts a new lookup.
				prepareTrackInfo();
				break;
			case 2:
				// Each section below follows one pattern: a non-empty value sets the text and
				// shows heading, line and text; a null or empty one hides all three; views missing
				// from the layout are skipped.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							titleText.setText(trackTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs later on the UI thread, after the
							// text change above, rather than during preparation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Start the task that fetches the info of the selected track
	 */
	private void prepareTrackInfo() {
		// The lookup follows the item's kind: a live stream is queried for Shoutcast info, an
		// asset is opened from the APK's assets, and anything else is passed as a URI to
		// FileInfoTask.
		final AudioItem selItem = trackInfoItem;
		if (selItem != null) {
			if (selItem.type.isLiveStream()) {
				// A live stream URL whose last lookup failed is not queried again, and the dialog
				// shows the basic info only.
				if (isNotLastBadUrl(selItem.uri)) {
					// The task is stored before execute so the cancel handler and onDestroy can
					// reach it.
					StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio125261TrackLoadListener(this, selItem));
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(new String[]{selItem.uri});
					return;
				}
				// A known bad URL shows title and description with no Shoutcast lines, since
				// fillTrackInfo treats ShoutcastInfo.empty() like null.
				showTrackInfo(selItem, ShoutcastInfo.empty());
				return;
			}
			if (selItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(new Radio125261TrackInfoCallback(this, selItem));
				trackInfoTask = assetTask;
				try {
					String uri = selItem.uri;
					// playlist is non-null here, as onItemClick only sets the item from a loaded
					// list. Example: folder "sounds" and uri "rain.mp3" give "sounds/rain.mp3"; a
					// null or empty folder leaves "rain.mp3".
					String folder = playlist.folder;
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					return;
				} catch (IOException e) {
					// openFd fails for compressed assets, among others: the dialog then shows the
					// item's own title and description.
					e.printStackTrace();
					// The task never started, so the pending state is cleared here before the
					// fallback is posted.
					trackInfoTask = null;
					trackInfoItem = null;
					// Posted through handler so the dialog changes run as a later message on the
					// UI thread, not inside onPrepareDialog.
					handler.post(new Radio125261ShowTrackInfoRunnable(this, selItem));
					return;
				}
			}
			// Neither a live stream nor an asset: the item's URI string is handed to the file
			// lookup.
			FileInfoTask remoteTask = new FileInfoTask(new Radio125261TrackInfoCallback(this, selItem));
			trackInfoTask = remoteTask;
			remoteTask.execute(new String[]{selItem.uri});
			return;
		}
		// With no item to fetch, the progress dialog is removed and a toast says so.
		handler.post(new Radio125261UnableToastRunnable(this));
	}

	/**
	 * Start the activity; register the receiver of the playlist manager's broadcasts
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// LocalBroadcastManager delivers only broadcasts sent within this process, such as the
		// manager's; the load started in onCreate runs before this registration.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Stop the activity; unregister the receiver
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistManagerReceiver != null) {
			// Broadcasts sent while the screen is stopped are not delivered to it.
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	/**
	 * Set the desired content view for the Activity
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// The track info steps that the helper classes share with showTrackInfo: the lookup state is
	// cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
	// afresh.
	static void clearPendingTrackInfo(Radio125261 radio) {
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio125261 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void removeTrackInfoDialog(Radio125261 radio) {
		radio.removeDialog(2);
	}

	/**
	 * Entry point for Shoutcast results. The pending state is cleared at once on the caller's
	 * thread and the dialog work is posted to handler for the UI thread; dialog 2 is not removed
	 * here, so an existing one is reused and onPrepareDialog refills it.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				// Fields are filled before showDialog(2) because onPrepareDialog reads them.
				fillTrackInfo(item, metadata);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String info;
		// Compared by reference with ShoutcastInfo.empty(); any other non-null info adds the
		// station name and five status lines.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: title "Rain" and name "Night" give "Rain", two line separators, then
			// "Night"; an empty name leaves "Rain".
			trackTitle = metadata.getName().length() > 0
					? item.title + separator + separator + metadata.getName() : item.title;
			// Five lines in order, online or offline status, current and unique listeners, peak,
			// max, bitrate, joined by the line separator with none after the last.
			info = new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackTitle = item.title;
			info = "";
		}
		trackShoutcast = info;
		// This path has no artist, album or year, so those sections stay hidden.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private boolean isNotLastBadUrl(String url) {
		// A null URL counts as bad too, so prepareTrackInfo shows the basic info without a lookup.
		return url != null && !url.equals(lastHtml);
	}

	private void loadPlaylist() {
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125261.PlaylistManager.action.LOAD",
				null, Radio125261.this, Radio125261_PlaylistManager.class);
		// expandPlaylist saves under the same file name, so a later load finds the expanded list.
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125261_playlist.json");
		// A saved list up to 86400000 ms (24 h) old is accepted; an older one is expanded afresh.
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125261.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio125261_PlaylistManager.class);
		// A fresh expander's list, tagged with this class name as its owner id, becomes the
		// manager's current list before the service is started.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = getClass().getName();
		Radio125261_PlaylistManager.setCurrentPlaylist(builder.build());
		// Only the ids of the four string-array resources go in the intent, not their contents.
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio125261_track_files);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio125261_track_titles);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio125261_track_descriptions);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio125261_track_types);
		// The expanded list is saved, so the next start loads it instead of expanding again.
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125261_playlist.json");
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void refreshPlaylistView() {
		// The adapter is created when the first list arrives; later lists are swapped in, and
		// setPlaylist redraws every row.
		if (recyclerView.getAdapter() == null) {
			// A tap on a row shows its track's info; the rows have no context menu.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, null, playlist,
					R.layout.audio_list_row_radio125261));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			adapter.setPlaylist(playlist);
		}
	}
}
