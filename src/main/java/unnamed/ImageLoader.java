package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the words' pictures from the picture packs in the background and keeps the latest ones
 * in memory. A picture's key is its media id.
 */
public class ImageLoader
{
    private final ResourceManager resources;
    private final LruCache<Integer, Bitmap> cache;
    /** Longest side a picture is decoded at; 0 = as stored. */
    private final int maxSide;
    private final boolean forceReload;
    private final List<BackgroundTask<?, ?, ?>> tasks = new ArrayList<BackgroundTask<?, ?, ?>>();

    /**
     * Keeps the cacheSize pictures used last.
     *
     * @param maxSide longest side a picture is decoded at (0 = as stored)
     * @param cacheFavorites accepted for the callers; the loader knows no favourites, their
     *                       pictures are kept like any other
     * @param forceReload decode every requested picture again even when it is in memory
     */
    public ImageLoader(ResourceManager resources, int cacheSize, int maxSide, boolean cacheFavorites, boolean forceReload)
    {
        this.resources = resources;
        cache = new LruCache<Integer, Bitmap>(Math.max(cacheSize, 1));
        this.maxSide = maxSide;
        this.forceReload = forceReload;
    }

    /**
     * Room for every picture of a game.
     *
     * @param capacity the number of pictures the game has
     * @param keepAll keep all of them (else cacheSize, as above)
     */
    public ImageLoader(ResourceManager resources, int capacity, int cacheSize, int maxSide, boolean keepAll, boolean forceReload)
    {
        this(resources, keepAll ? capacity : cacheSize, maxSide, false, forceReload);
    }

    /**
     * The keys of the given media ids, in the same order. Null cancels every pending load and
     * empties the memory.
     */
    public List<Integer> load(List<Integer> ids)
    {
        if (ids == null)
        {
            for (BackgroundTask<?, ?, ?> task : tasks)
            {
                task.cancel(false);
            }
            tasks.clear();
            clearCache();
            return null;
        }
        return new ArrayList<Integer>(ids);
    }

    /**
     * Decodes the pictures of the keys in the background; the listener hears, on the main thread,
     * each picture (a missing one as null), the progress in percent and at the end the keys.
     */
    public void load(final Listener listener, List<Integer> keys)
    {
        final List<Integer> wanted = new ArrayList<Integer>(keys);
        BackgroundTask<Void, Object, List<Integer>> task = new BackgroundTask<Void, Object, List<Integer>>()
        {
            @Override
            protected List<Integer> doInBackground(Void... params)
            {
                for (int i = 0; i < wanted.size(); i++)
                {
                    int key = wanted.get(i);
                    Bitmap bitmap = forceReload ? null : cache.get(key);
                    if (bitmap == null)
                    {
                        try
                        {
                            bitmap = decode(key);
                        }
                        catch (java.io.IOException e)
                        {
                            throw new IllegalStateException("picture " + key + " not readable", e);
                        }
                    }
                    publishProgress(key, bitmap, (i + 1) * 100 / wanted.size());
                }
                return wanted;
            }

            @Override
            protected void onProgressUpdate(Object... values)
            {
                listener.onBitmapLoaded((Integer) values[0], (Bitmap) values[1]);
                listener.onImageProgress((Integer) values[2]);
            }

            @Override
            protected void onPostExecute(List<Integer> result)
            {
                tasks.remove(this);
                listener.onImagesLoaded(result);
            }

            @Override
            protected void onFailed(Exception e)
            {
                tasks.remove(this);
                listener.onException(e);
            }
        };
        tasks.add(task);
        task.execute();
    }

    private Bitmap decode(int key) throws java.io.IOException
    {
        InputStream in = resources.openStream(key);
        if (in == null)
        {
            return null;
        }
        Bitmap bitmap;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (maxSide > 0)
            {
                byte[] data = AppUtils.readAllBytes(in);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide)
                {
                    options.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            else
            {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
        }
        finally
        {
            in.close();
        }
        if (bitmap != null)
        {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    public void clearCache()
    {
        cache.evictAll();
    }

    public interface Listener
    {
        void onImageProgress(int percent);

        void onImagesLoaded(List<Integer> ids);

        void onBitmapLoaded(int key, Bitmap bitmap);

        void onException(Exception e);
    }
}
