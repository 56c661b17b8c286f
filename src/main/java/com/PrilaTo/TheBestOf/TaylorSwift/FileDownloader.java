/*
 * onStartCommand, on the main thread, records every request in pending and marks cancels in
 * cancelled. The single worker thread handles requests one at a time and checks cancelled before
 * connecting and between reads. Data goes to a .part file that is renamed to the target only when
 * it is complete.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET sending ACCEPT_HEADER, refusing the
 * UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each
 * with the request's extras; a CANCEL for a URI stops its download, running or queued, and is
 * dropped when there is none.
 */
public class FileDownloader extends IntentService {
    static final String PREFIX = AudioCacheLoader.PREFIX;
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    /**
     * Bytes between PROGRESS broadcasts: with full 8192-byte reads, that is one broadcast every
     * eight reads.
     */
    static final int PROGRESS_STEP = 64 * 1024;

    /** URIs whose download was cancelled before it finished. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /** URIs whose download is queued or running, once for each request. */
    private final List<String> pending = new ArrayList<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, as the download it stops runs on the worker thread. A CANCEL for a URI
        // that is neither queued nor running is dropped.
        synchronized (pending) {
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                if (pending.contains(intent.getStringExtra(EXTRA_FROM_URI)))
                    cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
            } else if (intent != null) {
                pending.add(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        // Every intent, CANCEL included, goes on to the queue; onHandleIntent then skips the
        // CANCELs.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        try {
            download(intent, from, intent.getStringExtra(EXTRA_TO_PATH));
        } finally {
            // A CANCEL that came as the download ended is not kept for the next one.
            synchronized (pending) {
                pending.remove(from);
                // If another request for the same URI is still pending, a cancel that this
                // download did not consume is kept and stops that one instead.
                if (!pending.contains(from)) cancelled.remove(from);
            }
        }
    }

    private void download(Intent intent, String from, String to) {
        // A request cancelled while it was still queued ends here with CANCELLED, before any
        // connection is made.
        if (cancelled.remove(from)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, an existing target counts as done and is reported as DOWNLOADED
        // without a fetch.
        if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // Writing to a .part file beside the target means the target path only ever gets a
        // complete file from this class.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status turns into an ERROR broadcast whose message carries the code.
            if (code >= 400) throw new IOException("HTTP " + code + " for " + from);
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null)
                for (String mime : refused)
                    if (type.toLowerCase().startsWith(mime)) throw new IOException("Unacceptable type " + type);
            // total is -1 when the server sends no length, and is passed on as -1 in PROGRESS.
            long total = connection.getContentLength(), done = 0, reported = 0;
            File folder = part.getParentFile();
            // The result of mkdirs is not checked; a folder that cannot be made shows up as
            // FileOutputStream's IOException and so as ERROR.
            if (folder != null) folder.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per read, before that chunk is written. The partial file is
                    // deleted and no DOWNLOADED follows.
                    if (cancelled.remove(from)) {
                        out.close();
                        part.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        // putExtra writes into the request intent itself, so later broadcasts for
                        // this request, DOWNLOADED included, carry the last progress numbers too.
                        broadcast(intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS", null);
                    }
                }
            }
            // A failed rename goes through the catch below, which deletes the part file and
            // reports ERROR.
            if (!part.renameTo(target)) throw new IOException("Cannot write " + to);
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            part.delete();
            // Some IOExceptions carry no message; toString then at least names the exception
            // class.
            broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, FROM_URI and TO_PATH included, so receivers can tell
        // downloads apart.
        broadcast.putExtras(request);
        if (errorMessage != null) broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
