package gospel.dutacristian;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public folder
 * of that type, adds it to the media store and sets it. Answers with RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends Service {
    static final String EXTRA_AUDIO_ITEM = "gospel.dutacristian.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "gospel.dutacristian.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "gospel.dutacristian.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The replies carry no extras; receivers match on the action and the default category.
     */
    static final String BROADCAST_RINGTONE_SET = "gospel.dutacristian.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "gospel.dutacristian.SetRingtoneService.ERROR";

    @Override
    public IBinder onBind(Intent intent) {
        // The service can be started but not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each request runs its own task, so requests that overlap do not share state.
        new SetRingtoneTask(this, startId).execute(intent);
        // A killed process is not restarted for this request; the request is dropped.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs on a background thread. Returns false when the track cannot be read or stored, the
     * media store does not take it, or the system setting does not change. The media store and the
     * settings (without WRITE_SETTINGS) refuse with runtime exceptions.
     */
    boolean setRingtone(AudioItem item, String folder, int type) {
        // The segment serves as the file name and for the MIME guess. An unknown extension gives a
        // null MIME type.
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        // Any other type, including -1 when the extra is missing, goes to the alarms folder.
        String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        ContentResolver resolver = getContentResolver();
        HttpURLConnection connection = null;
        Uri uri = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.getUri());
            } else {
                connection = (HttpURLConnection) new URL(item.getUri()).openConnection();
                // A host that never answers ends the task, as the playlist manager's feed fetch does.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one flag is true; -1 leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store refuses a _data path and places the file in
                    // the public folder itself; the track is written through the new row.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        // copy closes the row's stream; the input is closed in the finally below.
                        copy(in, resolver.openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    // The result is not checked: a folder that already exists also returns false.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // The file is complete before the row that names its path is inserted.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            } finally {
                // Runs whether the copy succeeded or threw, so neither the stream nor the
                // connection stays open.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A file: Uri is no way out when the insert fails: the system ignores a default sound
            // whose MIME type the media store cannot tell.
            if (uri == null) {
                return false;
            }
            // Returns without a word when it cannot tell the uri's MIME type, so the setting is
            // read back.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                return true;
            }
        } catch (IOException | RuntimeException e) {
            // The row, if one was inserted, is removed below.
        }
        // A track that did not become the default sound is not left behind in the media store.
        if (uri != null) {
            // Runs after a failed insert copy, a refused setting or any caught exception.
            resolver.delete(uri, null, null);
        }
        return false;
    }

    /**
     * Closes out on every path but leaves in to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads 8192 bytes at a time; only the n bytes read are written.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Static, so it holds the service only until onPostExecute, not the service's outer state.
     */
    private static final class SetRingtoneTask extends AsyncTask<Intent, Void, Boolean> {
        private final SetRingtoneService service;
        private final int startId;

        SetRingtoneTask(SetRingtoneService service, int startId) {
            this.service = service;
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(Intent... intents) {
            Intent intent = intents[0];
            // Without EXTRA_RINGTONE_TYPE, the type is -1.
            return this.service.setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        }

        @Override
        protected void onPostExecute(Boolean set) {
            // ERROR is also sent for a type that fails any check, with no detail of the step.
            Intent reply = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            this.service.sendBroadcast(reply);
            // Uses startId so a later request still running keeps the service alive.
            this.service.stopSelf(this.startId);
        }
    }
}
