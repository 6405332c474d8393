package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * Memory class of the device and bitmaps loaded at the size they are shown.
 */
public class BitmapUtils
{
    public enum MemoryClass
    {
        LOW,
        NORMAL
    }

    /**
     * Heaps below this many megabytes count as low.
     */
    private static final int LOW_MEMORY_CLASS_MB = 64;

    public static MemoryClass getMemoryClass(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager.getMemoryClass() < LOW_MEMORY_CLASS_MB)
        {
            return MemoryClass.LOW;
        }
        return MemoryClass.NORMAL;
    }

    /**
     * Decodes a bitmap resource no larger than needed to cover size, keeping its aspect ratio: it
     * is subsampled by powers of two, then scaled down (with filtering when filter is set) to the
     * smallest size that still covers size. A smaller image is left as it is. Returns null when
     * the resource is not a decodable bitmap.
     */
    public static Bitmap loadScaled(Context context, int resId, Point size, boolean filter)
    {
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        int sample = 1;
        while (options.outWidth / (sample * 2) >= size.x && options.outHeight / (sample * 2) >= size.y)
        {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap == null)
        {
            return null;
        }

        float scale = Math.max((float) size.x / bitmap.getWidth(), (float) size.y / bitmap.getHeight());
        if (scale < 1f)
        {
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        }
        return bitmap;
    }
}
