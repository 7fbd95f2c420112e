package gospel.dutacristian;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast statistics page (/7.html on the stream's host and port).
 * The body is "current,status,peak,max,unique,bitrate,song title"; the title may hold commas.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, Object> implements PendingTask {
    /**
     * Codes passed to onResolveError: ERROR_FETCH when no page was read, ERROR_FORMAT when the
     * page does not parse.
     */
    static final int ERROR_FETCH = -1;
    static final int ERROR_FORMAT = -3;

    private TrackResolveCallback callback;
    /**
     * Kept so that the error report names the URL that was looked up.
     */
    private String url;

    public MetadataFetchTask(TrackResolveCallback callback) {
        this.callback = callback;
    }

    /** Returns the StreamMetadata, or an Integer error code. */
    @Override
    protected Object doInBackground(String... urls) {
        this.url = urls[0];
        String page;
        try {
            // The absolute path replaces the stream's own path but keeps its scheme, host and
            // port.
            page = fetch(new URL(new URL(this.url), "/7.html"));
        } catch (IOException e) {
            return ERROR_FETCH;
        }
        if (page == null) {
            return ERROR_FETCH;
        }
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // end < start also rejects a closing tag that comes before the opening one.
        if (start < 0 || end < start) {
            return ERROR_FORMAT;
        }
        // The limit of 7 keeps any commas of the song title inside the last field.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return ERROR_FORMAT;
        }
        try {
            // A non-number in any of the first six fields gives ERROR_FORMAT.
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return ERROR_FORMAT;
        }
    }

    /** The page text, or null when the server does not answer 200. */
    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        // A host that never answers ends the lookup, as the playlist manager's feed fetch does.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // SHOUTcast v1 serves the statistics page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // Disconnects on every path, including the early return on a non-200 answer.
            connection.disconnect();
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never delivers a result.
        this.callback = null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (isCancelled() || this.callback == null) {
            return;
        }
        // An Integer result is always one of the error codes from doInBackground.
        if (result instanceof Integer) {
            this.callback.onResolveError(this.url, (Integer) result);
            // The lookup still ends, so the info dialog opens without statistics.
            this.callback.onResolved(StreamMetadata.empty());
        } else {
            this.callback.onResolved((StreamMetadata) result);
        }
    }
}
