package gospel.dutacristian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String filename;
        if ("gospel.dutacristian.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
            // A reply for any file other than the one being saved is ignored.
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastSaved(filename);
                this.service.saving = false;
                this.service.savingFileName = "";
                // After a save that succeeded, the load queued by switchTo is started. loadCache
                // clears the pending name itself, so clearing it again is harmless.
                if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFileName);
                    this.service.pendingLoadFileName = "";
                }
            }
        } else if ("gospel.dutacristian.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
            // A cancelled save still lets the queued switch go ahead; the load is not blocked on a
            // save that finished.
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFileName);
                    this.service.pendingLoadFileName = "";
                }
            }
        } else if ("gospel.dutacristian.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("gospel.dutacristian.extra.FILENAME");
            // A failed save also lets the queued load go ahead, so the cache state not written to
            // disk is lost when the loaded map replaces it.
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFileName);
                    this.service.pendingLoadFileName = "";
                }
            }
        }
    }
}
