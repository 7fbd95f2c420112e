/*
 * Ties the screen to the audio cache service. On connect it stores the service, marks it bound,
 * switches the service to the screen's cache file and redraws the list. On disconnect it clears
 * the flag and the reference, then redraws again.
 */
package gospel.dutacristian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

final class CacheServiceConnection implements ServiceConnection {
    final Audio109729 audio;

    CacheServiceConnection(Audio109729 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheBound = true;
        // switchTo must come after the field assignment, because it is called through that field.
        this.audio.audioCacheService.switchTo("Audio109729_cache.dat");
        if (this.audio.getListAdapter() != null) { ((BaseAdapter) this.audio.getListAdapter()).notifyDataSetChanged(); }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.audio.cacheBound = false;
        this.audio.audioCacheService = null;
        if (this.audio.getListAdapter() != null) { ((BaseAdapter) this.audio.getListAdapter()).notifyDataSetChanged(); }
    }
}
