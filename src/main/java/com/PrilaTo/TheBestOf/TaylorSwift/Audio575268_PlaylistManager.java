/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * field and also under the key "STATUS" in a private preferences file. That lets the static
 * isLoading, isSaving and isExpanding checks answer from any context. The static currentPlaylist
 * links the actions: a successful load or expand replaces it, while expand and save read it, so
 * they need a prior load or a setCurrentPlaylist call. Cancel intents are caught in onStartCommand
 * on the main thread so they reach a job already running.
 */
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

public class Audio575268_PlaylistManager extends IntentService
{
  /**
   * Also names the status preferences file, once its trailing dot is removed, and prefixes every
   * broadcast action.
   */
  private static final String ACTION_PREFIX            = "com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.";
  private static final String ACTION_LOAD              = "com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE              = "com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND            = "com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL            = "com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager.action.CANCEL";

  private LocalBroadcastManager broadcaster;
  private static final String BROADCAST_ACTION_PREFIX  = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_ACTION_LOADED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_SAVED   = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_ERROR    = BROADCAST_ACTION_PREFIX + "ERROR";
  private static final String BROADCAST_ACTION_NOT_LOADED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

  private static final String EXTRA_PREFIX             = "com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_RESOURCE_FILES     = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_RESOURCE_TITLES    = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_RESOURCE_DESCS     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_RESOURCE_TEXTTYPES= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPAND  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Static so it outlives the service instance, which the system destroys once its intent queue
   * drains; only setCurrentPlaylist and the load and expand success paths assign it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a cancel intent and never cleared, so later loads, and expands that have a current
   * playlist, handled by this instance report cancellation.
   */
  private volatile boolean cancelled = false;
  /**
   * Last value given to updateStatus; broadcastError and the not-loaded broadcast send its name so
   * receivers learn why.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio575268_PlaylistManager()
  {
    super("Audio575268_PlaylistManager");
  }

  /**
   * Builds an explicit intent for this service; an ACTION_LOAD intent lacking the max-age extra
   * would instead get the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(final Context context, final String playlistFilename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio575268_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    // a max age of 0 disables the staleness check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ((long) 0));
    return intent;
  }

  /**
   * Returns null on cancel, load error, staleness or an exception. On cancel the status is left
   * as the caller set it (LOADING); an unreadable file gives ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String playlistFilename, final long maxPlaylistAge)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before the read starts, so the age below is measured from this moment, not from
        // when loading finished.
        final long now = System.currentTimeMillis();
        loader.load(this, playlistFilename);
        // A cancelled load sets no status here; onHandleIntent later turns it into
        // CANCELLED_LOADING.
        if (loader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled()||loader.isFailed())
        {
          return playlist;
        }
        final long age = now - loader.timestamp;
        // Example: with a max age of 86400000 and a file timestamp 90000000 ms before now, the age
        // exceeds the limit and STALE results; a timestamp in the future gives a negative age,
        // also STALE.
        if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge))
        {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.getPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);

        // AudioService is told here, before onHandleIntent checks for cancellation, so it is
        // notified even when the load is then reported as cancelled.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fnfe)
      {
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  /**
   * Seeds the playlist that expand and save intents act on.
   */
  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  /**
   * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
   * error broadcast; an IOException during the save ends the same way.
   */
  private void savePlaylist(final Playlist playlist, final String playlistFilename)
  {
    if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
    {
      updateStatus(PlaylistStatus.SAVING);
      // Replaces the field's loader; because the status is now SAVING, onDestroy does not cancel
      // this loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, playlistFilename);
        updateStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }
  /**
   * The file name is ACTION_PREFIX without its final dot, matching readStatus; commit writes
   * synchronously, so a readStatus call made right afterwards sees the new value.
   */
  private void updateStatus(final PlaylistStatus newStatus)
  {
    status = newStatus;

    final SharedPreferences sharedPreferences =
        this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  /**
   * The status extra carries whatever updateStatus last stored, so each caller sets the error
   * status first; the filename and id extras are added only when non-null.
   */
  private void broadcastError(final String playlistFilename, final String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFilename != null)
    {
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  static boolean isExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  /**
   * @return the currentPlaylist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  /**
   * EXPANDING counts here and in isSaving, so polling for either loading or saving also sees an
   * expand in progress.
   */
  static boolean isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  /**
   * A missing key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored text is
   * not a PlaylistStatus constant name.
   */
  private static PlaylistStatus readStatus(final ContextWrapper context)
  {
    final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

    final SharedPreferences sharedPreferences =
        context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

    return (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(
            sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
        : defaultStatus;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Retrieves a broadcaster object to send broadcast Intents
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  /**
   * Cancels a running or pending loader unless a save is under way, so a write in progress is not
   * cut off; a running or pending expander is cancelled in every case.
   */
  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING && loader != null && ((loader.isRunning() || loader.isPending())))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  /**
   * Runs on the worker thread; each action branch except cancel sets an in-progress status first
   * and ends with a success, not-loaded or error broadcast.
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set before the filename check, so even a rejected request passes through LOADING.
        updateStatus(PlaylistStatus.LOADING);
        final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (playlistFilename != null && !"".equals(playlistFilename))
        {
          final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxPlaylistAge);
          // Cancellation outranks the result: a playlist loaded just before a cancel is reported
          // as CANCELLED_LOADING and not stored, and an expander cancelled earlier in this
          // instance also makes loads report cancellation.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          }
          else if (loadedPlaylist != null)
          {
            if (loadedPlaylist != null)
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // A null result without cancellation; the status extra says why, for example STALE,
            // NOT_FOUND or ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (playlist != null)
        {
          final String playlistId = playlist.id;
          // A missing extra leaves 0, which is not a valid resource id, so getStringArray below
          // would throw Resources.NotFoundException; all four ids must be supplied.
          final int resFilenames = intent.getIntExtra(EXTRA_RESOURCE_FILES, 0);
          final int resTitles = intent.getIntExtra(EXTRA_RESOURCE_TITLES, 0);
          final int resDescriptions = intent.getIntExtra(EXTRA_RESOURCE_DESCS, 0);
          final int resTextTypes = intent.getIntExtra(EXTRA_RESOURCE_TEXTTYPES, 0);
          final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // When the flag is set, a null filename passes this test, and savePlaylist then rejects
          // it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(playlistFilename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
          // Checked only once, before expanding; a cancel that arrives during the expand is caught
          // afterwards through expander.isCancelled.
          if (cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            // read filenames and titles from resources
            final Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (expander != null)
              {
                final String[] filenames = resources.getStringArray(resFilenames);
                final String[] titles = resources.getStringArray(resTitles);
                final String[] descriptions = resources.getStringArray(resDescriptions);
                final String[] textTypes = resources.getStringArray(resTextTypes);

                // Carries the current playlist's location, artwork, category and genre over to the
                // expanded one.
                expander.location = playlist.location;
                expander.artworkUri = playlist.artworkUri;
                expander.category = playlist.category;
                expander.genre = playlist.genre;
                expandedPlaylist = expander.expand(filenames, titles, descriptions, textTypes).build();
              }
            }
          }
          if (expander != null && expander.isCancelled())
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Runs in this same call, so the status goes EXPANDED, then SAVING, then SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
            {
              this.savePlaylist(expandedPlaylist, playlistFilename);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No current playlist means nothing to expand, so the error carries neither a filename
          // nor an id.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        updateStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, playlistFilename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  /**
   * Runs on the main thread as soon as the intent arrives, while onHandleIntent waits its turn in
   * the queue, so a cancel reaches the job in progress. The intent still goes to super, which
   * queues it, and onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
