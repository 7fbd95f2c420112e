package gospel.dutacristian;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports DOWNLOADING, then DOWNLOADED, CANCELLED or
 * ERROR by broadcast. The CANCEL action stops the download of a FROM_URI.
 */
public class FileDownloader extends Service {
    /**
     * Read only by onStartCommand; the source, target and autoplay extras are AudioCacheService's.
     */
    static final String ACTION_CANCEL = "gospel.dutacristian.FileDownloader.action.CANCEL";
    static final String EXTRA_ACCEPT_HEADER = "gospel.dutacristian.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "gospel.dutacristian.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "gospel.dutacristian.extra.UNACCEPTABLE_MIME_TYPES";

    /** The running downloads by source URI, so that CANCEL finds its task. */
    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // fromUri keys both the task map and every broadcast, so a cancel must carry the same
        // string.
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a URI with no running task is ignored and sends no broadcast.
            DownloadTask task = this.tasks.get(fromUri);
            if (task != null) {
                task.cancel(true);
                // A blocked read ignores the interrupt; closing the connection ends it.
                task.disconnect();
            }
            return Service.START_NOT_STICKY;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        // An existing target counts as done unless overwrite is asked for, and DOWNLOADED is then
        // sent without starting a task.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && new File(toPath).exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
        } else if (!this.tasks.containsKey(fromUri)) {
            DownloadTask task = new DownloadTask(fromUri, toPath, autoplay,
                    intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
            // The map is used only on the main thread: here and in the task's result callbacks.
            this.tasks.put(fromUri, task);
            broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
            // Downloads run side by side, not queued behind each other on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return Service.START_NOT_STICKY;
    }

    private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String error) {
        // Each outcome has its own action ending in its name; the error extra is null except with
        // ERROR.
        Intent intent = new Intent("gospel.dutacristian.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(intent);
    }

    private final class DownloadTask extends AsyncTask<Void, Void, String> {
        private final String fromUri;
        private final String toPath;
        private final boolean autoplay;
        private final String accept;
        private final ArrayList<String> unacceptable;
        /**
         * volatile because disconnect() runs on the main thread while the download thread sets the
         * field.
         */
        private volatile HttpURLConnection connection;

        DownloadTask(String fromUri, String toPath, boolean autoplay, String accept, ArrayList<String> unacceptable) {
            this.fromUri = fromUri;
            this.toPath = toPath;
            this.autoplay = autoplay;
            this.accept = accept;
            this.unacceptable = unacceptable;
        }

        void disconnect() {
            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        /** @return null on success, else the error message */
        @Override
        protected String doInBackground(Void... params) {
            try {
                this.connection = (HttpURLConnection) new URL(this.fromUri).openConnection();
                if (this.accept != null) {
                    this.connection.setRequestProperty("Accept", this.accept);
                }
                // Any status but 200 fails the download and leaves the target untouched.
                int code = this.connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code + " for " + this.fromUri;
                }
                // The parameters after ';' (such as the charset) do not change the type.
                String type = String.valueOf(this.connection.getContentType()).split(";")[0].trim();
                if (this.unacceptable != null && this.unacceptable.contains(type)) {
                    return "Unacceptable content type " + type + " for " + this.fromUri;
                }
                InputStream in = this.connection.getInputStream();
                FileOutputStream out = new FileOutputStream(partial());
                // getContentLengthLong gives -1 when the length is unknown, which skips the
                // completeness check below.
                long length = this.connection.getContentLengthLong(), received = 0;
                try {
                    byte[] buffer = new byte[8192];
                    // isCancelled is checked after each read, so a cancel stops writing within one
                    // buffer.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        out.write(buffer, 0, n);
                        received += n;
                    }
                } finally {
                    // Both streams are closed even when a read or write throws.
                    out.close();
                    in.close();
                }
                // A body that ends before its announced length was cut off, and is no complete file.
                if (!isCancelled() && length >= 0 && received != length) {
                    return "Incomplete download of " + this.fromUri;
                }
                // Written under another name first, so a failed download never leaves a file that
                // looks complete, nor destroys one that is being overwritten.
                return (isCancelled() || partial().renameTo(new File(this.toPath))) ? null : "Unable to write " + this.toPath;
            } catch (Exception e) {
                // Any failure becomes the error text. A cancelled task reports CANCELLED instead,
                // because onCancelled replaces onPostExecute.
                return e.toString();
            } finally {
                // Runs on every path, so the connection never outlives the task.
                disconnect();
            }
        }

        private File partial() {
            return new File(this.toPath + ".part");
        }

        @Override
        protected void onPostExecute(String error) {
            // After a successful rename no partial file remains, so this only removes what a
            // failed download wrote.
            partial().delete();
            finish(error == null ? "DOWNLOADED" : "ERROR", error);
        }

        /** Runs after doInBackground has returned, so the partial file is no longer written. */
        @Override
        protected void onCancelled(String error) {
            partial().delete();
            finish("CANCELLED", null);
        }

        private void finish(String what, String error) {
            // Removed first, so a later start for the same URI is accepted again.
            tasks.remove(this.fromUri);
            broadcast(what, this.fromUri, this.toPath, this.autoplay, error);
            // The service stops only once no download is left running.
            if (tasks.isEmpty()) {
                stopSelf();
            }
        }
    }
}
