/*
 * onHandleIntent runs each request on the IntentService's worker thread, one at a time. store()
 * names the copy and fills its MediaStore row, open() chooses the source stream, and copy() moves
 * the bytes. The result goes out as a local broadcast in the default category, so only this
 * process's receivers hear it.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset from the
 * playlist's folder, or its URL) into the shared folder for that kind of sound, adds it to the
 * MediaStore as that kind, and sets it with RingtoneManager. Reports RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.PrilaTo.TheBestOf.TaylorSwift.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.PrilaTo.TheBestOf.TaylorSwift.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent, and there is nothing to set then.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without a type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null) throw new IOException("no track");
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a missing message into the text "null", so the extra is never
            // absent.
            result = new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the shared folder for its kind of sound and adds it to the MediaStore. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The extension comes from the last dot in the uri, dot included: "songs/love.mp3" gives
        // ".mp3".
        String extension = item.uri.contains(".") ? item.uri.substring(item.uri.lastIndexOf('.')) : "";
        // Characters other than letters, digits, space, dot, underscore and hyphen become
        // underscores: "Love Story!" with ".mp3" gives "Love Story_.mp3"; an empty title gives
        // "track.mp3".
        String name = (item.title.isEmpty() ? "track" : item.title).replaceAll("[^A-Za-z0-9 ._-]", "_") + extension;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(extension));
        // Exactly one of the three sound flags is true, matching the folder chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try (InputStream in = open(item, folder)) {
            // The source stream is open before either branch writes, so a missing source fails
            // before any MediaStore row or file is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage takes new files through the MediaStore only.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("the media store refused " + name);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                // On older releases the file is written first and then registered by its path in
                // the DATA column.
                File directory = Environment.getExternalStoragePublicDirectory(kind);
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cannot create " + directory);
                File file = new File(directory, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("the media store refused " + file);
            }
        }
        return uri;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the playlist's folder when one is given: folder "audio" and
        // uri "a.mp3" open "audio/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        if (item.hasPublicUrl())
            return new URL(item.uri).openStream();
        return new FileInputStream(item.uri.replaceFirst("^file://", ""));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which stops the loop.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }

    /** The audio type of a file by its extension, as the media store wants one. */
    private static String mimeType(String extension) {
        // Drops the leading dot and lowercases, since MimeTypeMap expects a bare extension such as
        // "mp3".
        String bare = extension.isEmpty() ? "" : extension.substring(1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(bare);
        // Unknown extensions fall back to "audio/" plus the extension, so ".xyz" gives
        // "audio/xyz"; no extension or mp3 gives "audio/mpeg".
        return type != null ? type : "audio/" + (bare.isEmpty() || bare.equals("mp3") ? "mpeg" : bare);
    }
}
