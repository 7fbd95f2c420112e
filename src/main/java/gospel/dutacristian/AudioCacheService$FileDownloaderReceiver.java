package gospel.dutacristian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is an if, not an else-if, so the DOWNLOADED check below still runs; the two actions
        // cannot both match.
        if ("gospel.dutacristian.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("gospel.dutacristian.extra.FROM_URI");
            // Only URIs already present in the live cache are updated. Replies for entries lost by
            // a reload are dropped. A null cache here throws, since this receiver is unregistered
            // only after onDestroy has run.
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                String toPath = intent.getStringExtra("gospel.dutacristian.extra.TO_PATH");
                this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }
        }

        if ("gospel.dutacristian.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("gospel.dutacristian.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                String toPath = intent.getStringExtra("gospel.dutacristian.extra.TO_PATH");
                // The entry is marked complete before the status changes, so listeners that react
                // to DOWNLOADED already see a complete entry.
                this.service.cache.setComplete(fromUri, true);
                this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("gospel.dutacristian.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if ("gospel.dutacristian.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("gospel.dutacristian.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                // A cancelled download only changes the status; no broadcast is sent.
                this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            }
        } else if ("gospel.dutacristian.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("gospel.dutacristian.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("gospel.dutacristian.extra.ERROR_MESSAGE");
                // When the downloader gives no message, the plain error broadcast with an empty
                // file name is sent instead.
                if (errorMessage != null && errorMessage.length() > 0) {
                    this.service.broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    this.service.broadcastError();
                }
            }
        }
    }
}
