/*
 * Serialises the map received in the start intent with AudioCacheMap.toJson on a background
 * AsyncTask, then broadcasts SAVED or ERROR from onPostExecute with the filename attached. The
 * file it writes is the one AudioCacheLoader reads back by the same name.
 */
package gospel.dutacristian;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the cache map it is started with to a file in the app's files folder and reports the
 * outcome by broadcast.
 */
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing map extra leaves cache null; toJson then throws inside the task, which is
        // caught and reported as ERROR.
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Files.write truncates any existing file, so each save holds the whole map
                    // rather than the changes since the last one.
                    Files.write(new File(getFilesDir(), filename).toPath(), cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                Intent reply = new Intent(saved ? "gospel.dutacristian.AudioCacheSaver.broadcast.SAVED"
                        : "gospel.dutacristian.AudioCacheSaver.broadcast.ERROR");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                sendBroadcast(reply);
                // Only the newest start stops the service, so an earlier save finishing first does
                // not stop one still writing.
                stopSelf(startId);
            }
        }.execute();
        return Service.START_NOT_STICKY;
    }
}
