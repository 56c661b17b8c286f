/*
 * Screen for one fixed playlist. onCreate shows whatever the manager already holds and starts a
 * load from PLAYLIST_FILE. The receiver registered between onStart and onStop swaps in the loaded
 * playlist or, when nothing was loaded, asks the manager to expand one from resource arrays. A
 * row's context menu stores the track in pendingItem and opens the progress dialog; preparing that
 * dialog starts a background lookup whose result ends in showTrackInfo. showTrackInfo fills the
 * trackInfo fields and opens the info dialog. infoTask and pendingItem hold the lookup's state and
 * are cleared whenever it ends or is cancelled.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen that lists its playlist, loaded through Audio575158_PlaylistManager, and shows a track's
 * info from the row's context menu. Dialog 2 shows the info, dialog 3 the lookup's progress.
 */
public class Audio575158 extends AndromoActivity
		implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	/**
	 * Name of the saved playlist in the app's files. The load and the save after expanding both
	 * use it, so an expanded list is found by the next load.
	 */
	static final String PLAYLIST_FILE = "Audio575158_playlist.json";
	/**
	 * Compared with the manager's current playlist id, so a current playlist with another id is
	 * not shown here.
	 */
	static final String PLAYLIST_ID = "Audio575158/playlist_1015782_802633_575158";
	private static final AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

	private final Handler handler = new Handler();
	private Playlist playlist;
	private RecyclerView playlistView;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	/**
	 * Track chosen from the context menu. It is read when the progress dialog is prepared and
	 * cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup, kept so that cancelling the progress dialog or destroying the screen can
	 * cancel it.
	 */
	TrackInfoLoader infoTask;
	/**
	 * Compared in startTrackInfoLookup: a live stream with this URL skips the remote lookup and
	 * shows only its title and description.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the info dialog should show filled content; onPrepareDialog fills the view only
	 * then.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset applied each time the info dialog is prepared; refreshTrackInfo
	 * resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio575158_activity_title);
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setLayoutManager(new LinearLayoutManager(this));
		// A playlist the manager already holds is shown at once; the load refreshes it.
		Playlist current = Audio575158_PlaylistManager.getCurrentPlaylist();
		if (current != null && PLAYLIST_ID.equals(current.id))
			showPlaylist(current);
		// isLoading keeps a second load from starting while one is running; the running load's
		// result still arrives through the receiver.
		if (!Audio575158_PlaylistManager.isLoading(this))
			startService(Audio575158_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(Audio575158_PlaylistManager.BROADCAST_LOADED);
		filter.addAction(Audio575158_PlaylistManager.BROADCAST_NOT_LOADED);
		filter.addAction(Audio575158_PlaylistManager.BROADCAST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		// Only the manager's LOADED, NOT_LOADED and EXPANDED broadcasts reach the receiver, and
		// only between onStart and onStop, which unregisters this same instance.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			// Stops any lookup still running and drops the reference to it before the screen goes.
			infoTask.cancel(true);
			infoTask = null;
		}
		super.onDestroy();
	}

	/** Asks the manager to build the playlist from the resource arrays and save it. */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.title = getString(R.string.Audio575158_activity_title);
		// An expander with only id and title set is built and made current before the service
		// starts. The track arrays go to the service as resource ids and are expanded there.
		Audio575158_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = new Intent(Audio575158_PlaylistManager.ACTION_EXPAND, null, this, Audio575158_PlaylistManager.class);
		intent.putExtra(Audio575158_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio575158_track_files);
		intent.putExtra(Audio575158_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio575158_track_titles);
		intent.putExtra(Audio575158_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio575158_track_descriptions);
		intent.putExtra(Audio575158_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio575158_track_types);
		intent.putExtra(Audio575158_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// Saving to PLAYLIST_FILE lets the next load find this playlist instead of expanding it
		// again.
		intent.putExtra(Audio575158_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The adapter is created once and then reused, so a refresh only swaps the playlist inside
		// it.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575158));
		else
			((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
	}

	/** This screen has no player: a tap does nothing. */
	@Override
	public void onTrackClick(int index) {
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 marks this entry for onContextItemSelected, and the item id carries the
			// track's index back.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != 6)
			return super.onContextItemSelected(item);
		// A null playlist leaves pendingItem null, so the lookup posts the error task instead.
		pendingItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
		// Opening dialog 3 is what starts the lookup, because onPrepareDialog runs
		// startTrackInfoLookup for it.
		showDialog(3);
		return true;
	}

	/** Shows a stream's info, or just the title and description without it. */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing both fields marks the lookup finished, so a later cancel of the progress dialog
		// finds no task and does nothing.
		infoTask = null;
		pendingItem = null;
		// The handler was created with the activity on the main thread, so the dialog changes run
		// there after the current call returns, whichever thread called this method.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				unlockScreenOrientation();
				String lineSeparator = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Both null and StreamInfo.empty() leave only the item's title and description.
				if (info != null && info != StreamInfo.empty()) {
					// A non-empty stream title is added below the track title after a blank line.
					if (info.getStreamTitle().length() > 0)
						trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
					// online is read as a flag: any nonzero value shows as online.
					trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
				}
				// This path always clears the tag fields, so their sections are hidden when the
				// dialog is prepared.
				trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
				trackInfoDescription = item.description;
				refreshTrackInfo();
				// Set before showDialog so that onPrepareDialog fills the view. The orientation
				// lock taken here is released by the dialog's OK or cancel handler.
				showingTrackInfo = true;
				lockScreenOrientation();
				showDialog(2);
			}
		});
	}

	/** New content starts at the top of the info dialog. */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Acts only while a lookup is running; once showTrackInfo has cleared
					// infoTask, a late cancel leaves the dialogs alone.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						// removeDialog drops the cached dialog, so the next showDialog(3) creates
						// a fresh one.
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		if (id == 2) {
			// Kept in a field because onPrepareDialog and showSection fill this view each time the
			// cached dialog is shown again.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// OK and cancel share one closing action: clear showingTrackInfo and release the
			// orientation lock that showTrackInfo set.
			final Runnable closed = new Runnable() {
				@Override
				public void run() {
					showingTrackInfo = false;
					unlockScreenOrientation();
				}
			};
			return new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							closed.run();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							closed.run();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Without showingTrackInfo the view is left as inflated; the texts come only from the
		// fields that showTrackInfo set.
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
		} else if (id == 3) {
			// The lookup starts here rather than in onContextItemSelected, once the progress
			// dialog exists and can be cancelled.
			startTrackInfoLookup();
		}
	}

	/** Shows heading, line and text of a section only when it has text. */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Null and empty text both hide the section's three views; for example, an item whose
		// description is "" shows no description section.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * A live stream's statistics are asked for unless its server failed last time; an asset's or a
	 * file's tags are read. Runs from onPrepareDialog, so results are posted.
	 */
	private void startTrackInfoLookup() {
		final AudioItem item = pendingItem;
		// Without a chosen track, the error task is posted instead of a lookup.
		if (item == null) {
			handler.post(new AudioInfoErrorTask(this));
			return;
		}
		if (item.source.isLiveStream()) {
			if (item.uri.equals(lastBadUrl)) {
				// Skips the network for a URL that failed before, so the info dialog shows only
				// the title and description.
				showTrackInfo(item, StreamInfo.empty());
				return;
			}
			RemoteMetadataTask remoteTask = new RemoteMetadataTask(new AudioLoadCallback(this, item));
			// Assigned before execute so that a cancel during the lookup always finds it.
			infoTask = remoteTask;
			remoteTask.execute(item.uri);
			return;
		}
		AudioInfoCallback callback = new AudioInfoCallback(this, item);
		if (item.isAsset()) {
			AssetMetadataTask assetTask = new AssetMetadataTask(callback);
			infoTask = assetTask;
			try {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist's folder when it has one: folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				AssetFileDescriptor file = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				assetTask.execute(file);
			} catch (IOException e) {
				// An asset that cannot be opened ends the lookup here, and the retry task is
				// posted with the item.
				infoTask = null;
				pendingItem = null;
				handler.post(new AudioRetryTask(this, item));
			}
			return;
		}
		// Anything that is neither a live stream nor an asset, meaning files, URLs and playlists,
		// goes to the file task with its uri.
		FileMetadataTask fileTask = new FileMetadataTask(callback);
		infoTask = fileTask;
		fileTask.execute(item.uri);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	/** Shows the loaded or expanded playlist; a playlist not loaded is expanded from resources. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// NOT_LOADED leads to expanding from resources. LOADED and EXPANDED both just show the
			// manager's current playlist.
			if (Audio575158_PlaylistManager.BROADCAST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else {
				Playlist loaded = Audio575158_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the screen as it is.
				if (loaded != null)
					showPlaylist(loaded);
			}
		}
	}
}
