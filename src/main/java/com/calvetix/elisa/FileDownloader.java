package com.calvetix.elisa;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file over HTTP to a given path, one file at a time on a worker thread, and reports
 * through broadcasts. An intent without an action asks for a download; the CANCEL action stops the
 * download of its FROM_URI. Broadcasts: DOWNLOADING (FROM_URI, TO_PATH), DOWNLOADED (FROM_URI,
 * TO_PATH, AUTOPLAY), CANCELLED (FROM_URI) and ERROR (FROM_URI, ERROR_MESSAGE).
 */
public class FileDownloader extends Service {
    public static final String ACTION_CANCEL = "com.calvetix.elisa.FileDownloader.action.CANCEL";
    /**
     * The event name is appended to this prefix, e.g. BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.calvetix.elisa.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.calvetix.elisa.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.calvetix.elisa.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.calvetix.elisa.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.calvetix.elisa.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.calvetix.elisa.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calvetix.elisa.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.calvetix.elisa.extra.ERROR_MESSAGE";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so downloads run one at a time in request order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Downloads waiting or running, by URL. Used on the main thread only.
    private final Map<String, Download> downloads = new HashMap<String, Download>();

    /** One requested download; the worker reads {@code cancelled} between reads. */
    private static final class Download {
        String fromUri;
        String toPath;
        String acceptHeader;
        boolean autoplay;
        boolean overwrite;
        ArrayList<String> unacceptableMimeTypes;
        /**
         * Volatile, so the worker sees a cancel set on the main thread.
         */
        volatile boolean cancelled;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL for an unknown URL does nothing. A waiting download sees the flag when it
            // starts and reports CANCELLED; a running one sees it between reads.
            Download download = downloads.get(fromUri);
            if (download != null) {
                download.cancelled = true;
            }
        } else if (fromUri != null && !downloads.containsKey(fromUri)) {
            // A URL already waiting or running is not fetched twice (the screens ask again for
            // queued tracks).
            final Download download = new Download();
            download.fromUri = fromUri;
            download.toPath = intent.getStringExtra(EXTRA_TO_PATH);
            download.acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            download.autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download.overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            download.unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (download.unacceptableMimeTypes == null) {
                download.unacceptableMimeTypes = new ArrayList<String>();
            }
            downloads.put(fromUri, download);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    finish(download, fetch(download));
                }
            });
        }
        // After a CANCEL or a repeated URL with nothing left to do, stop now. Otherwise finish()
        // stops the service when the last download ends.
        if (downloads.isEmpty()) {
            stopSelf();
        }
        // A killed service is not restarted, so its downloads are not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Queued tasks still run after shutdown(), but each sees the flag and returns at once.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        worker.shutdown();
    }

    /** Runs on the worker thread and returns the broadcast that ends the download. */
    private Intent fetch(Download download) {
        File target = new File(download.toPath);
        if (download.cancelled) {
            return cancelled(download);
        }
        // Skips DOWNLOADING and reports DOWNLOADED for a file already in place.
        if (target.exists() && !download.overwrite) {
            // the file is already there: keep it
            return downloaded(download);
        }
        Intent downloading = broadcast("DOWNLOADING", download);
        downloading.putExtra(EXTRA_TO_PATH, download.toPath);
        send(downloading);

        // The file is written next to the target and renamed when complete, so a file at the
        // target path is always whole.
        File temp = new File(download.toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.fromUri).openConnection();
            if (download.acceptHeader != null) {
                connection.setRequestProperty("Accept", download.acceptHeader);
            }
            // Connects. Any code but 200 ends in ERROR, including other 2xx and 3xx codes.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return error(download, "HTTP " + code + " for " + download.fromUri);
            }
            // Lowercase without parameters, so list entries must look like "text/html".
            String mimeType = mimeType(connection.getContentType());
            if (download.unacceptableMimeTypes.contains(mimeType)) {
                return error(download, "Unacceptable content type " + mimeType + " for " + download.fromUri);
            }
            // The result is not checked. A folder that cannot be made shows up as the IOException
            // from FileOutputStream.
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked before each read, so it takes effect once the current read
                // returns.
                while (!download.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // A partly written file is removed and never renamed to the target.
            if (download.cancelled) {
                temp.delete();
                return cancelled(download);
            }
            // On failure the part file is removed and the target is left as it was.
            if (!temp.renameTo(target)) {
                temp.delete();
                return error(download, "Unable to write " + download.toPath);
            }
            return downloaded(download);
        } catch (IOException e) {
            temp.delete();
            // A read broken off after a cancel is reported as CANCELLED, not ERROR.
            return download.cancelled ? cancelled(download) : error(download, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The MIME type of a Content-Type header without its parameters, "" when there is none. */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // "Audio/MPEG; charset=x" gives "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.ROOT);
    }

    private Intent downloaded(Download download) {
        Intent i = broadcast("DOWNLOADED", download);
        i.putExtra(EXTRA_TO_PATH, download.toPath);
        i.putExtra(EXTRA_AUTOPLAY, download.autoplay);
        return i;
    }

    private Intent cancelled(Download download) {
        return broadcast("CANCELLED", download);
    }

    private Intent error(Download download, String message) {
        Intent i = broadcast("ERROR", download);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        return i;
    }

    // Broadcasts stay inside the app: they name the user's tracks and files.
    private Intent broadcast(String name, Download download) {
        Intent i = new Intent(BROADCAST + name);
        // A receiver's filter must declare CATEGORY_DEFAULT, because every category of the intent
        // must match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(getPackageName());
        i.putExtra(EXTRA_FROM_URI, download.fromUri);
        return i;
    }

    // Broadcasts and the download table are handled on the main thread, where CANCEL arrives.
    private void send(final Intent intent) {
        // Posted to the same handler as finish(), so DOWNLOADING always goes out before the final
        // broadcast.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }

    private void finish(final Download download, final Intent result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // From here a new request for this URL starts a fresh download.
                downloads.remove(download.fromUri);
                sendBroadcast(result);
                if (downloads.isEmpty()) {
                    stopSelf();
                }
            }
        });
    }
}
