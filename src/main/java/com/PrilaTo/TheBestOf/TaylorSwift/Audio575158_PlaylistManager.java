package com.PrilaTo.TheBestOf.TaylorSwift;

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
 * <b>Audio575158_PlaylistManager</b> handles {@link Audio575158_PlaylistManager#ACTION_LOAD Load},
 * {@link Audio575158_PlaylistManager#ACTION_EXPAND Expand}, {@link Audio575158_PlaylistManager#ACTION_SAVE Save},
 * and, {@link Audio575158_PlaylistManager#ACTION_CANCEL Cancel} {@link Playlist Playlist}
 * requests in a background thread.
 * </p>
 * Intent - Broadcast -<br />
 * {@link #BROADCAST_LOADED}            - {@link Playlist.PlaylistLoader} succeeded<br />
 * {@link #BROADCAST_NOT_LOADED}        - {@link Playlist.PlaylistLoader} failed<br />
 * {@link #BROADCAST_EXPANDED}          - {@link Playlist.PlaylistExpander} succeeded<br />
 * {@link #BROADCAST_SAVED}             - {@link Playlist.PlaylistLoader} saved<br />
 * {@link #BROADCAST_ERROR}             - f(STATUS)<br />
 */
public class Audio575158_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX
			= "com.ExampleCo.TheBestOf.TaylorSwift.Audio575158.PlaylistManager.";

	/** Load a playlist file. */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Expand the current {@link Playlist}. */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Save the current {@link Playlist}. */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Cancel a {@link Playlist.PlaylistLoader Load} or {@link Playlist.PlaylistExpander Expand} request. */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Name of the Intent action broadcast when a {@link Playlist} has been loaded. */
	static final String BROADCAST_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Name of the Intent action broadcast when an attempt to load a {@link Playlist} fails. */
	static final String BROADCAST_NOT_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Name of the Intent action broadcast when a {@link Playlist} has been
	 * expanded.
	 */
	static final String BROADCAST_EXPANDED
			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Name of the Intent action broadcast when a {@link Playlist} has been
	 * saved.
	 */
	static final String BROADCAST_SAVED
			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Name of the Intent action broadcast when a {@link Playlist} operation
	 * fails.
	 */
	static final String BROADCAST_ERROR
			= ACTION_PREFIX + "broadcast.ERROR";

	/** {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistExpander} file name. */
	static final String EXTRA_FILENAME
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.FILENAME";
	/** {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistExpander} playlist identifier. */
	static final String EXTRA_PLAYLIST_ID
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.PLAYLIST_ID";
	/** Maximum age in milliseconds of the loaded playlist file; 0 or less means no limit. */
	static final String EXTRA_MAX_AGE_MILLISECS
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** {@link PlaylistStatus} when an operation fails. */
	static final String EXTRA_STATUS
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.STATUS";

	/** {@link Playlist.PlaylistExpander} resource ID for XML string array references. */
	static final String EXTRA_FILES_RES_ID
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.FILES_RES_ID";
	/** {@link Playlist.PlaylistExpander} resource ID for XML string array references. */
	static final String EXTRA_TITLES_RES_ID
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.TITLES_RES_ID";
	/** {@link Playlist.PlaylistExpander} resource ID for XML string array references. */
	static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** {@link Playlist.PlaylistExpander} resource ID for XML string array references. */
	static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Save an expanded {@link Playlist} to disk immediately after expansion. */
	static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.ExampleCo.TheBestOf.TaylorSwift.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so later intents and getCurrentPlaylist callers see the last loaded or expanded
	 * playlist while the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in memory for broadcasts; setStatus also writes it to preferences for the static
	 * readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio575158_PlaylistManager() {
		super("Audio575158_PlaylistManager");
	}

	@Override public void onCreate() {
		super.onCreate();

		// Make local broadcasts
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here because IntentService queues intents and would deliver a cancel only
	 * after the running load finished. cancelled is never reset, so it also affects every later
	 * load or expand handled by this instance.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy() {
		// Do not interrupt a save in progress
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load playlist file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day (86400000 ms); newLoadIntent passes 0, which
				// means no limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				final Playlist playlist;
				// A null or empty filename ends with ERROR_LOADING and an error broadcast that
				// carries no filename.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancel that arrives during the load is reported as
				// CANCELLED_LOADING rather than as a result.
				if (cancelled
				|| ((loader != null) && loader.isCancelled())
				|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}

				// Remember it
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist
				final Playlist playlist;
				// A snapshot of the static field, so the rest of the expansion works on one
				// playlist.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = loadedPlaylist.id;
				// All four IDs must be supplied; 0 is not a valid resource ID, and getStringArray
				// throws NotFoundException for it.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						  titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						  descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						  typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean save;
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					save = true;
				else
					save = false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					playlist = null;
					return;
				}
				else if (loadedPlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						// The expander is stored in the field before expand runs, so a cancel from
						// onStartCommand can reach it.
						expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							final String[] files = r.getStringArray(filesId),
											titles = r.getStringArray(titlesId),
											descriptions = r.getStringArray(descriptionsId),
											types = r.getStringArray(typesId);
							expander.title = loadedPlaylist.title;
							expander.description = loadedPlaylist.description;
							expander.genre = loadedPlaylist.genre;
							expander.artworkUri = loadedPlaylist.artworkUri;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
						else
							playlist = null;
					}
					else
						playlist = null;
				}
				else
					playlist = null;
				// Checked even after expand returns, so a cancel during expansion wins over its
				// result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which is also stored and
					// broadcast below.
					AudioService.onPlaylistExpanded(playlist);

					// Send broadcast about new playlist
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					// Save the playlist if requested
					if (save) {
						// Saving runs after the EXPANDED broadcast, so receivers may act before
						// the file is written.
						savePlaylist(playlist, filename);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/** Load a playlist. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Breaking out of this block skips returning the playlist, so a stale file falls
				// through to return null with status STALE.
				fileExists:
				{
					// The time is taken before loading, so time spent in load does not count
					// toward the age.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					if (loader.isCancelled() || loader.isFailed())
						return null;
					// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000,
					// which is stale. A negative age, meaning a future timestamp, is stale too.
					long age = now - loader.timestamp;
					if (maxAge > 0) {
						if ((age < 0) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							break fileExists;
						}
					}
					Playlist p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the LOADED broadcast goes
					// out.
					AudioService.onPlaylistLoaded(p);
					return p;
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/** Save a playlist to disk. */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Save the playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }

	static boolean isExpanding(ContextWrapper context) {
		// Status is read from preferences, so this works without a service instance. isLoading and
		// isSaving also count EXPANDING.
		return readStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status.equals(PlaylistStatus.LOADING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status.equals(PlaylistStatus.SAVING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/** Create a {@link #ACTION_LOAD} Intent for this service. */
	static Intent newLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
								context, Audio575158_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off, so a file of any age loads.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(
									"com.ExampleCo.TheBestOf.TaylorSwift.Audio575158.PlaylistManager",
									Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
									"com.ExampleCo.TheBestOf.TaylorSwift.Audio575158.PlaylistManager",
									Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			// The stored name must match a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			statusValue = PlaylistStatus.valueOf(
									sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}

	/**
	 * Sends the current status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
}
