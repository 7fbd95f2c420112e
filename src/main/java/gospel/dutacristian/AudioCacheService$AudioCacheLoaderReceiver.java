package gospel.dutacristian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String filename;
        if ("gospel.dutacristian.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
            // A reply for a file other than the one loading is ignored, so stale or foreign
            // replies cannot replace the cache.
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.loadedFileName = filename;
                // The loaded map replaces the live cache wholesale, so any status changes made
                // since the load started are lost.
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("gospel.dutacristian.extra.AUDIO_CACHE");
                if (filename.equals(this.service.pendingLoadFileName)) {
                    this.service.pendingLoadFileName = "";
                }

                // The new map has no listener, so one is attached before the load is announced.
                this.service.cache.setListener(new LoadedCacheListener(this));
                this.service.broadcastLoaded(filename);
                // The in-flight markers are cleared last, after the loaded broadcast has been
                // sent.
                this.service.loading = false;
                this.service.loadingFileName = "";
            }

        } else if ("gospel.dutacristian.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
            // On cancel the previous cache and loadedFileName are kept unchanged.
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.broadcastCancelled(filename);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }

        } else {
            if ("gospel.dutacristian.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
                // A failed load leaves the previous cache and loadedFileName in place.
                if (filename == null || !filename.equals(this.service.loadingFileName)) {
                    return;
                }

                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFileName = "";
            }

        }
    }
}
