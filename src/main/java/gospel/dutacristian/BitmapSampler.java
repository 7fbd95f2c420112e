package gospel.dutacristian;

import android.graphics.BitmapFactory;

/**
 * Picks a power-of-two inSampleSize from an image's bounds, keeping both sides at least the requested size.
 */
public final class BitmapSampler {
    private BitmapSampler() {
    }

    /**
     * Doubles while half of each side still covers the request. For example, a 4000x3000 image
     * requested at 1000x1000 gives 2.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        int sampleSize = 1;
        while (halfWidth / sampleSize >= reqWidth && halfHeight / sampleSize >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
