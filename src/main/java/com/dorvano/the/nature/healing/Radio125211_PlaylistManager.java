package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist on one worker thread; each
 * step's status is kept in shared preferences so other components can poll it, and results go out
 * as local broadcasts.
 */
public class Radio125211_PlaylistManager extends IntentService {
	/**
	 * Actions.
	 */
	public static final String ACTION_PREFIX =
			"com.dorvano.the.nature.healing.Radio125211.PlaylistManager.action.";
	public static final String ACTION_CANCEL =
			Radio125211_PlaylistManager.ACTION_PREFIX + "CANCEL";
	public static final String ACTION_LOAD =
			Radio125211_PlaylistManager.ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND =
			Radio125211_PlaylistManager.ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE =
			Radio125211_PlaylistManager.ACTION_PREFIX + "SAVE";
	/**
	 * Broadcast actions.
	 */
	public static final String BROADCAST_PREFIX =
			"com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_SAVED =
			Radio125211_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			Radio125211_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			Radio125211_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			Radio125211_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			Radio125211_PlaylistManager.BROADCAST_PREFIX + "ERROR";
	/**
	 * Extra data names.
	 */
	public static final String EXTRA_PREFIX =
			"com.dorvano.the.nature.healing.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			Radio125211_PlaylistManager.EXTRA_PREFIX + "STATUS";
	/**
	 * Name of the shared preferences holding the manager status.
	 */
	private static final String PREFERENCES_NAME =
			"com.dorvano.the.nature.healing.Radio125211.PlaylistManager";
	/**
	 * Mirrors the last status written to preferences; error and not-loaded broadcasts report this
	 * value, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
	 * is never reset, so it lasts for this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Kept in a field so onDestroy and a cancel request can mark an in-flight load or save as
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander builder;

	public Radio125211_PlaylistManager() {
		super("Radio125211_PlaylistManager");
	}

	/**
	 * Create a new intent for loading a playlist.
	 *
	 * default parameters:
	 * EXTRA_MAX_AGE_MILLISECS = 0
	 *
	 * @param context A {@code Context} for the component.
	 * @param filename The filename to use for loading the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Radio125211_PlaylistManager.ACTION_LOAD,
										 null,
										 context,
										 Radio125211_PlaylistManager.class);

		intent.putExtra(Radio125211_PlaylistManager.EXTRA_FILENAME,
						filename);
		// Zero turns off the age check in loadPlaylist, so this intent accepts a stored playlist
		// of any age, unlike the 24 hour default used when the extra is absent.
		intent.putExtra(Radio125211_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						0L);

		return intent;
	}

	/**
	 * Load a playlist previously persisted to storage.
	 * When no {@code Playlist} can be returned, the status reflects the reason.
	 * 
	 * @param filename A path to load the playlist from.
	 * @param maxAgeMilliseconds The maximum allowed age of the stored playlist in
	 * milliseconds; zero or less accepts any age.
	 * @return The loaded {@code Playlist}, or null when none could be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		fileStore = new Playlist.PlaylistLoader();

		if (fileStore == null) {
			return result;
		}

		try {
			final long now = System.currentTimeMillis();
			fileStore.load(this, filename);

			if (fileStore.isCancelled() || fileStore.hasFailed()) {
				return result;
			}

			// The timestamp is compared with the time taken before loading began, so a slow load
			// is not counted against the age.
			final long ageMilliseconds = (now - fileStore.timestamp);

			// A negative age means the stored timestamp is in the future, for example after a
			// clock change; it counts as stale too. With a limit of 86400000 ms, an age of
			// 90000000 ms gives STALE and null.
			if (maxAgeMilliseconds > 0 &&
					(ageMilliseconds < 0 ||
							ageMilliseconds > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);

				return result;
			}

			// A cancelled or failed load returns before this point without changing the status, so
			// it stays LOADING for the caller to resolve.
			result = fileStore.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// hand the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException fException) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Get a quick and up to date status of the playlist manager.
	 * 
	 * @param context The {@code Context} the status is checked for.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistManagerPreferences =
				context.getSharedPreferences(Radio125211_PlaylistManager.PREFERENCES_NAME,
											 ContextWrapper.MODE_PRIVATE);

		if (playlistManagerPreferences != null) {
			if (playlistManagerPreferences.contains("STATUS")) {
				// valueOf throws on a stored name that no longer matches an enum constant.
				result = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS",
																					 PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Get the static name prefix.
	 *
	 * @return The common prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.dorvano.the.nature.healing.Radio125211.PlaylistManager.";
	}

	/**
	 * Set a specific in-memory instance of a playlist as the current playlist.
	 *
	 * @param playlist The playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio125211_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to persistent storage.
	 * 
	 * @param playlist When not null, a reference to the instance of the {@code Playlist} 
	 * to save to persistent storage.
	 * @param filename The path to save the playlist persistently.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or no playlist, skips saving and falls through to ERROR_SAVING
		// and an error broadcast.
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);

			if (fileStore == null) {
				return;
			}

			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();

				intent.setAction(Radio125211_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio125211_PlaylistManager.EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);

				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// in case the broadcast receiver is interested...
		broadcastError(filename, null);
	}

	/**
	 * Save current playlist status into shared preferences and allow
	 * immediate access from any calling {@code Context}.
	 * 
	 * @param status PlaylistStatus to assign.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences playlistManagerPreferences =
				getSharedPreferences(Radio125211_PlaylistManager.PREFERENCES_NAME,
									 ContextWrapper.MODE_PRIVATE);

		if (playlistManagerPreferences != null) {
			final SharedPreferences.Editor playlistManagerEditor =
					playlistManagerPreferences.edit();

			if (playlistManagerEditor != null) {
				playlistManagerEditor.putString("STATUS",
												status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				playlistManagerEditor.commit();
			}
		}
	}

	/**
	 * Broadcast details about an error.
	 *
	 * @param filename When not {@code null}, a filename to be populated into the intent.
	 * @param playlistId When not {@code null}, a playlist ID to include in the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(Radio125211_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio125211_PlaylistManager.EXTRA_STATUS,
						status.name());

		if (filename != null) {
			intent.putExtra(Radio125211_PlaylistManager.EXTRA_FILENAME,
							filename);
		}

		if (playlistId != null) {
			intent.putExtra(Radio125211_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Get the current single playlist instance in-memory if there is any.
	 *
	 * @return The instance of the current loaded or expanded {@code Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio125211_PlaylistManager.currentPlaylist;
	}

	/**
	 * Return {@code true} if the stored status is expanding.
	 *
	 * @param context The {@code Context} to check whether expanding.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Radio125211_PlaylistManager.readStatus(context) ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * Get a value indicating whether a playlist is being loaded or expanded.
	 * 
	 * @param context The {@code Context} to check for loading a playlist.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status =
				Radio125211_PlaylistManager.readStatus(context);
		
		return 	status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get a value indicating whether a playlist is being saved or expanded.
	 * 
	 * @param context The {@code Context} to check if saving or expanding.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status =
				Radio125211_PlaylistManager.readStatus(context);
		
		return 	status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so a write is not cut off partway when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				fileStore != null &&
				(fileStore.isRunning() ||
				fileStore.isPending()))	{
			// cancel the unfinished load
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (builder != null &&
				(builder.isRunning() ||
				builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Radio125211_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(Radio125211_PlaylistManager.EXTRA_FILENAME);
				// A default of 86400000 ms applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				final long maxAgeMilliseconds =
						intent.getLongExtra(Radio125211_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
											// set 24 hours max by default
											24 * 60 * 60 * 1000);

				if (filename != null &&
						!"".equals(filename)) {
					final Playlist playlist =
							loadPlaylist(filename, maxAgeMilliseconds);

					// A cancel request, a cancelled loader or a cancelled expander all send the
					// flow to CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
					if (!cancelled &&
							!(fileStore != null &&
							fileStore.isCancelled()) &&
							!(builder != null &&
							builder.isCancelled())) {
						if (playlist == null) {
							final Intent loadedIntent = new Intent();

							loadedIntent.setAction(Radio125211_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(Radio125211_PlaylistManager.EXTRA_STATUS,
												  status.name());
							loadedIntent.putExtra(Radio125211_PlaylistManager.EXTRA_FILENAME,
												  filename);
							broadcaster.sendBroadcast(loadedIntent);
						} else {

							if (playlist != null) {
								final Intent loadedIntent = new Intent();

								loadedIntent.setAction(Radio125211_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist get the new one.
								Radio125211_PlaylistManager.currentPlaylist =
										playlist;
								loadedIntent.putExtra(Radio125211_PlaylistManager.EXTRA_FILENAME,
													  filename);
								loadedIntent.putExtra(Radio125211_PlaylistManager.EXTRA_PLAYLIST_ID,
													  playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}

						return;
					}

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// in case the broadcast receiver is interested...
					broadcastError(filename,
								   null);

					return;
				}

				// Reached only when the filename extra is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				// in case the broadcast receiver is interested...
				broadcastError(filename,
							   null);

				return;
			} else if (Radio125211_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Radio125211_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
								   null);

					return;
				}

				final String oldPlaylistId = currentPlaylist.id;
				final int resFileNames =
						intent.getIntExtra(Radio125211_PlaylistManager.EXTRA_FILES_RES_ID,
										   0);
				final int resFileTitles =
						intent.getIntExtra(Radio125211_PlaylistManager.EXTRA_TITLES_RES_ID,
										   0);
				final int resFileDescriptions =
						intent.getIntExtra(Radio125211_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
										   0);
				final int resFileTrackTypes =
						intent.getIntExtra(Radio125211_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
										   0);
				final String outputFilename =
						intent.getStringExtra(Radio125211_PlaylistManager.EXTRA_FILENAME);
				// A null filename still allows saving; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(outputFilename) == false &&
						intent.getBooleanExtra(Radio125211_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											   false);
				Playlist newPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// in case the broadcast receiver is interested...
					broadcastError(null,
								   currentPlaylist.id);
				} else if (currentPlaylist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						this.builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

						if (this.builder != null) {
							// Resource ids default to 0 when an extra is missing, and
							// getStringArray throws Resources.NotFoundException for an unknown id.
							final String[] fileNames = resources.getStringArray(resFileNames);
							final String[] fileTitles = resources.getStringArray(resFileTitles);
							final String[] fileDescriptions = resources.getStringArray(resFileDescriptions);
							final String[] fileTrackTypes = resources.getStringArray(resFileTrackTypes);
							// preserve settings from the current playlist
							this.builder.mode = currentPlaylist.mode;
							this.builder.options = currentPlaylist.options;
							this.builder.flags = currentPlaylist.flags;
							this.builder.extras = currentPlaylist.extras;

							newPlaylist = this.builder.expand(fileNames,
																 fileTitles,
																 fileDescriptions,
																 fileTrackTypes).build();
						}
					}
				}

				// Checked after building because a cancel from onStartCommand can arrive while
				// tracks are being added.
				if (this.builder != null &&
						this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// in case the broadcast receiver is interested...
					broadcastError(null,
								   oldPlaylistId);

					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// let the audio service know about the expanded playlist
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						final Intent expandIntent = new Intent();

						expandIntent.setAction(Radio125211_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only after the expander finishes
						// without being cancelled.
						Radio125211_PlaylistManager.currentPlaylist = newPlaylist;
						expandIntent.putExtra(Radio125211_PlaylistManager.EXTRA_PLAYLIST_ID,
											  newPlaylist.id);
						broadcaster.sendBroadcast(expandIntent);
					}

					// Saving runs after the expanded broadcast, so receivers learn of the new
					// playlist even if the save then fails.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, outputFilename);
					}

					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// in case the broadcast receiver is interested...
				broadcastError(null,
							   oldPlaylistId);

				return;
			} else if (Radio125211_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = Radio125211_PlaylistManager.currentPlaylist;
				final String filename =
						intent.getStringExtra(Radio125211_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

				return;
			} else if (Radio125211_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Radio125211_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handled here on the main thread, because onHandleIntent only runs after the
				// current work finishes and could not interrupt it.
				cancelled = true;
				
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}

				// stopSelf triggers onDestroy, which also cancels unfinished work.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static Playlist currentPlaylist;
}
