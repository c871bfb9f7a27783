package com.mivorio.dev695461.app856365;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} capable of downloading large files.
 * <p/>
 * Progress of the download operation is reported with the {@link LocalBroadcastManager}.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel an in-progress download operation.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev695461.app856365.FileDownloader.action.CANCEL";

    /**
     * Broadcast action sent when a download operation starts
     */
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev695461.app856365.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast action sent when a download operation reports progress.
     */
    public static final String ACTION_PROGRESS = "com.mivorio.dev695461.app856365.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast action sent when a download operation is completed successfully.
     */
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev695461.app856365.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast action sent when a download operation is cancelled.
     */
    public static final String ACTION_CANCELLED = "com.mivorio.dev695461.app856365.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast action sent when a download operation fails.
     */
    public static final String ACTION_ERROR = "com.mivorio.dev695461.app856365.FileDownloader.broadcast.ERROR";

    /**
     * A URI pointing to the resource to be downloaded for the report broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev695461.app856365.extra.FROM_URI";

    /**
     * A file system path pointing to the destination of the downloaded resource for the report
     * broadcasts.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev695461.app856365.extra.TO_PATH";

    /**
     * Accept-* HTTP header values to give to the server.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev695461.app856365.extra.ACCEPT_HEADER";

    /**
     * An internal heuristic measurement of the download's age used to cancel older downloads in
     * favor of newer download requests.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev695461.app856365.extra.TIMESTAMP";

    /**
     * A list of content types that represent unacceptable responses from the server. The content
     * type is checked prior to streaming any data to storage, allowing errors to be reported
     * immediately.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev695461.app856365.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * If true, existing file will be overwritten.
     * If false, existing file will prevent download.
     * Defaults to true.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev695461.app856365.extra.OVERWRITE";

    /**
     * The number of bytes retrieved so far for the reporting on download progress.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev695461.app856365.extra.PROGRESS_BYTES";

    /**
     * The total number of bytes of the file when available.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev695461.app856365.extra.TOTAL_BYTES";

    /**
     * A human-readable message that describes an error.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev695461.app856365.extra.ERROR_MESSAGE";

    /**
     * Extracted download URI from the download intent used by <tt>ACTION_CANCEL</tt>.
     */
    private volatile String currentUri;

    /**
     * Extracted download timestamp from the download intent used by
     * <tt>ACTION_CANCEL</tt>.
     */
    private volatile long timestamp;

    /**
     * Set once the download has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A handle on the {@link DownloadListener} enabling the cancel operations.
     */
    DownloadListener listener;

    /**
     * Used to send the broadcasts for status updates.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The name labels the worker thread, which runs queued intents one at a time.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation so a running download stops at its next progress report after the
        // service is destroyed.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. onStartCommand and onDestroy set cancelled from outside that
     * thread, and each progress report checks it.
     */
    private final class DownloadListener implements HttpHelper.ProgressListener {
        DownloadListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Provide a minimum number of bytes to receive before reporting download progress.
         *
         * @return minimum number of bytes to receive.
         */
        @Override
        public final int getReportInterval() {
            // Reports every 5% of the total, but never more often than every 2 MiB. For example,
            // 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes gives 2,097,152. Before
            // the length is known, totalBytes is 0, so the value is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Report the content size or bytes to receive once known.
         *
         * @param contentBytes
         *     the number of bytes in the response body
         *
         */
        @Override
        public final void onContentLength(long contentBytes) {
            totalBytes = contentBytes;
        }

        /**
         * Report download progress from the downloader's thread.
         *
         * @param receivedBytes
         *     the number of bytes received so far
         *
         * @return true if the download is cancelled
         */
        @Override
        public final boolean onProgress(long receivedBytes) {
            // No progress is broadcast once cancelled.
            if (!cancelled) {
                broadcastProgress(fromUri, receivedBytes, totalBytes, sourceIntent);
            }

            // Returning true tells the downloader to stop.
            return cancelled;
        }

        private String fromUri;

        private long totalBytes;

        private Intent sourceIntent;

        volatile boolean cancelled;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These are kept in fields so onStartCommand can match cancel requests against the running
        // download.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptableTypes = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source and destination nothing is fetched; only an error is broadcast.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(
                currentUri, toPath, acceptableTypes, unacceptableTypes, overwrite, intent);

        // Cancellation takes precedence over the result. A null file means an error was already
        // broadcast.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else if (downloadedFile != null) {
            broadcastDownloaded(currentUri, downloadedFile, intent);
        }
    }

    /**
     * Runs on the main thread, so a cancel request is seen at once instead of waiting behind the
     * running download in the intent queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side skips the check. Otherwise a cancel only applies
                // to a download started at or before it: if the download has 1000, a cancel with
                // 900 is ignored and one with 1000 matches.
                boolean timestampOk =
                        (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A null URI cancels whatever is running. An empty URI never matches.
                if (fromUri == null ||
                        (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptableTypes,
            Collection<String> unacceptableTypes,
            boolean overwrite,
            Intent sourceIntent
    ) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File targetFile = new File(toPath);

        // Guess toFile if only a folder was provided.
        if (targetFile.isDirectory()) {
            // When the destination is a folder, the file name is derived from the URL.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }

        // An existing file is returned untouched without any network access, and onHandleIntent
        // then reports it as downloaded.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock. A failed
                // acquire is tolerated and the download goes ahead without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoex) {
                    uoex.printStackTrace();
                }
            }

            // DOWNLOADING is sent before the connection is opened, with the resolved absolute
            // path.
            broadcastDownloading(fromUri, targetFile.getAbsolutePath(), sourceIntent);
            // Progress broadcasts use their own copy of the source intent.
            listener = new DownloadListener(fromUri, new Intent(sourceIntent));

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // The timeouts are 30,000 and 60,000 ms.
            final HttpURLConnection connection = HttpHelper.openConnection(
                    fromUri, acceptableTypes, null, 30 * 1000, 60 * 1000);
            if (connection != null) {
                // The content type is checked before any body is written. FileNotFoundException is
                // an IOException, so it ends in an error broadcast below.
                if (unacceptableTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.download(connection, targetFile, listener);
            }
            return targetFile;

        } catch (IOException ioex) {
            ioex.printStackTrace();
            broadcastError(fromUri, ioex.getMessage(), sourceIntent);
            return null;
        } finally {
            // Released only if held, since acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // The caller's extras are copied first so receivers get them back. The service's own
            // values put afterwards replace any with the same key.
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(
            String fromUri, long progressBytes, long totalBytes, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, File toFile, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(intent);
    }
}
