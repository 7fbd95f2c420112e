/*
 * Runs the file read on an AsyncTask so the disk is never touched on the main thread, then answers
 * from onPostExecute with a LOADED broadcast carrying the parsed map or an ERROR broadcast without
 * one. Each reply carries the filename it was started with, so a receiver can tell which load it
 * answers.
 */
package gospel.dutacristian;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a cache map from a file in the app's files folder and sends it back by broadcast. A file
 * that does not exist yet (first run) gives an empty map.
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        new AsyncTask<Void, Void, AudioCacheMap>() {
            @Override
            protected AudioCacheMap doInBackground(Void... params) {
                File file = new File(getFilesDir(), filename);
                if (!file.exists()) {
                    return new AudioCacheMap();
                }
                try {
                    // The whole file is decoded as UTF-8 and parsed as one JSON array, the form
                    // AudioCacheSaver writes with AudioCacheMap.toJson.
                    return AudioCacheMap.fromJson(new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Null stands for any read or parse failure, such as bad JSON or an unknown
                    // status name, and selects the ERROR broadcast below.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AudioCacheMap cache) {
                Intent reply = new Intent(cache != null ? "gospel.dutacristian.AudioCacheLoader.broadcast.LOADED"
                        : "gospel.dutacristian.AudioCacheLoader.broadcast.ERROR");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                if (cache != null) {
                    reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
                }
                sendBroadcast(reply);
                // stopSelf(startId) stops the service only when no later start has arrived since,
                // so one finished load does not end a service still handling another.
                stopSelf(startId);
            }
        }.execute();
        // Not sticky: if the process dies before replying, the start is not redelivered and the
        // requester gets no broadcast.
        return Service.START_NOT_STICKY;
    }
}
