/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast that carries the request's extras. onHandleIntent reads the extras and calls
 * downloadFile, which holds a Wi-Fi lock, streams the body to disk through HttpTransfer and feeds
 * progress to a ProgressListener. Cancel requests are handled in onStartCommand on the main
 * thread, which sets the cancelled flags that the worker checks. onCreate must run before any
 * broadcast because it sets broadcastManager.
 */
package com.mivorio.dev295341.app1010503;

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

public class FileDownloader extends IntentService {
	// Actions
	public static final String ACTION_CANCEL = "com.mivorio.dev295341.app1010503.FileDownloader.action.CANCEL";

	// Extras
	public static final String EXTRA_FROM_URI = "com.mivorio.dev295341.app1010503.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev295341.app1010503.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev295341.app1010503.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev295341.app1010503.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev295341.app1010503.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev295341.app1010503.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev295341.app1010503.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev295341.app1010503.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app1010503.extra.ERROR_MESSAGE";

	// Broadcast actions
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app1010503.FileDownloader.broadcast.ERROR";

	/**
	 * Set by a matched cancel request or by onDestroy; onHandleIntent checks it after downloadFile
	 * returns to choose the cancelled broadcast over the downloaded one.
	 */
	private volatile boolean cancelled;
	/**
	 * Written by the worker thread and read on the main thread in onStartCommand, hence volatile.
	 */
	private volatile String fromUri;
	/**
	 * Timestamp of the current request, 0 when it carried none; onStartCommand compares cancel
	 * requests against it.
	 */
	private volatile long timestamp;
    /**
     * Listener of the latest download, kept so onStartCommand and onDestroy can flag it cancelled
     * while HttpTransfer is still using it.
     */
    ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null on missing arguments or on an I/O failure after an error
	 * broadcast. Example: when toPath names a directory, the file goes into that directory under
	 * the name URLUtil guesses from the URL.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		if (fromUri == null || toPath == null) return null;

		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			toFile = new File(toFile, guessedFileName);
		}

		// An existing file is returned unchanged without any network request, and onHandleIntent
		// still reports it as downloaded.
		if (!overwrite && toFile.exists()) return toFile;

		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees the lock; a device
				// that refuses the lock only logs it and the download goes on.
				wifiLock.setReferenceCounted(false);
				try { wifiLock.acquire(); } catch (UnsupportedOperationException ex) { ex.printStackTrace(); }
			}

			try {
				broadcastDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);

				// The listener gets a copy of the request intent so its progress broadcasts carry
				// the same extras.
				progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
				ProgressListener listener = progressListener;
				if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");

				HttpURLConnection connection = HttpTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					// The content type is checked before any body bytes are written; a match
					// becomes an IOException so it takes the error path below.
					if (unacceptableMimeTypes != null && HttpTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes))
						throw new FileNotFoundException("Unacceptable content-type.");

					HttpTransfer.downloadToFile(connection, toFile, listener);
				}
				return toFile;
			} catch (IOException ex) {
				ex.printStackTrace();
				// The null result tells onHandleIntent not to send a downloaded broadcast.
				broadcastError(fromUri, ex.getMessage(), sourceIntent);
				return null;
			}
		} finally {
			// Runs on every exit path, including the exception thrown for a file name that cannot
			// be guessed.
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}
	}

	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras go in first, here and in the other broadcast methods, so the service's
		// own extras put afterwards replace any with the same key.
		if (sourceIntent != null) intent.putExtras(sourceIntent);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) intent.putExtras(sourceIntent);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) intent.putExtras(sourceIntent);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) intent.putExtras(sourceIntent);

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this, so it must be set before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Flags any download still running, so the listener's next notifyProgress returns true.
		cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand queues cancel requests here as well; they carry no download.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		// Stored in the volatile fields so a cancel arriving on the main thread can be matched
		// against this download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A missing overwrite extra means an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A cancelled download reports cancelled instead of downloaded, whatever downloadFile
		// returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (downloadedFile != null)
			broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still downloading.
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				// A cancel request older than the current download is ignored
				boolean acceptCancel = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
				// A null request URI cancels whatever is running; otherwise the URI must be
				// non-empty, equal the current one and pass the timestamp test. Example: with a
				// current timestamp of 1000, a cancel stamped 900 is ignored, while one stamped
				// 1000 or 0 is accepted.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && acceptCancel)) {
					cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // Reports the tracked download's URI rather than the request's, which may be
                    // null.
                    broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		// Every intent, cancel included, is still queued for onHandleIntent, which skips cancel
		// actions.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends throttled progress broadcasts for one download and reports cancellation back through
	 * the value notifyProgress returns.
	 */
	private final class ProgressListener implements HttpTransfer.TransferListener {
		volatile boolean cancelled;
		private Intent sourceIntent;
		private String fromUri;
		private long totalBytes;

		ProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getProgressThreshold() {
            // Progress is reported about every 5% of the size but never in steps under 2 MiB.
            // Example: 100 MiB gives 5 MiB steps; 10 MiB gives 0.5 MiB, raised to 2 MiB; before
            // setTotalBytes totalBytes is 0, so 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
		}

		@Override
		public final boolean notifyProgress(long progressBytes) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) intent.putExtras(sourceIntent);

				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}

			// True once cancelled; from then on no further progress broadcasts are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
