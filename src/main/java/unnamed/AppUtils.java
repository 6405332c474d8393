/*
 * Static helpers for an Android app: version-dependent resource and HTML lookups, view and layer
 * setup, dp conversion, bit fields, storage and file I/O, MD5 hashing, list shuffling, runtime
 * permissions, a feedback report, locale mapping and store links. Many helpers read shared state
 * from the AppComponents singleton, most often the user settings' language code. Language codes
 * pass through mapLocaleCode and then parseLocale or the Locale constructor, and toLanguageCode
 * maps locale codes back. Permission requests return at once, and their results arrive later in
 * the activity's permission callback under request codes 1, 2 and 3.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.funeasylearn.base.MainActivity;
import com.funeasylearn.croatian.R;
import com.zendesk.sdk.model.request.CustomField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 *  Useful methods used thru out the app
 */

public final class AppUtils
{
    // region User interface

    public static void styleButton(Button button)
    {
    }

    public static void styleToggleButton(ToggleButton toggleButton)
    {
    }

    public static void styleTextView(TextView textView)
    {
    }

    public static void clearButton(Button button)
    {
    }

    public static void clearToggleButton(ToggleButton button)
    {
    }

    public static void clearTextView(TextView textView)
    {
    }

    /**
     * On API 23 and later it calls the theme-aware overload with a null theme; older devices take
     * the one-argument form. The result is a packed ARGB int.
     */
    @SuppressLint("NewApi")
    public static int getColorCompat(Context context, int colorId)
    {
        int color = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            color = context.getResources().getColor(colorId, null);
        }
        else
        {
            // On these devices, getColor is a deprecated method
            color = context.getResources().getColor(colorId);
        }

        return color;
    }

    /**
     * Same version branch as the Context overload, for callers that hold only a Resources object;
     * resources must not be null.
     */
    @SuppressLint("NewApi")
    public static int getColorCompat(Resources resources, int colorId)
    {
        int color = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            color = resources.getColor(colorId, null);
        }
        else
        {
            // On these devices, getColor is a deprecated method
            color = resources.getColor(colorId);
        }

        return color;
    }

    /**
     * Unlike the Resources overload, a null context is allowed here and yields null instead of a
     * drawable.
     */
    @SuppressLint("NewApi")
    public static Drawable getDrawableCompat(Context context, int drawableId)
    {
        Drawable drawable = null;

        if (context != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                drawable = context.getResources().getDrawable(drawableId, null);
            }
            else
            {
                // On these devices, getDrawable is a deprecated method
                drawable = context.getResources().getDrawable(drawableId);
            }
        }

        return drawable;
    }

    @SuppressLint("NewApi")
    public static Drawable getDrawableCompat(Resources resources, int drawableId)
    {
        Drawable drawable = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            drawable = resources.getDrawable(drawableId, null);
        }
        else
        {
            // On these devices, getDrawable is a deprecated method
            drawable = resources.getDrawable(drawableId);
        }

        return drawable;
    }

    /**
     * Returns null for a null drawable. It returns the bitmap a BitmapDrawable already holds
     * instead of drawing a new one, and renders every other drawable into a fresh ARGB_8888
     * bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable == null)
        {
            return null;
        }

        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if (bitmapDrawable.getBitmap() != null)
            {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // Both sizes must be positive because createBitmap rejects a zero or negative width or
        // height; colour drawables, for example, report -1.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
        {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        else
        {
            // drawables without an intrinsic size are rendered into a single pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the whole canvas or the drawable draws at its old bounds. This
        // permanently changes the bounds of the drawable passed in.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * setLetterSpacing exists only from API 21. TargetApi only silences lint, so callers must
     * check the version before calling.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setLetterSpacing(TextView textView, float spacing)
    {
        textView.setLetterSpacing(spacing);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setSoftwareLayer(View view, boolean isSoftware)
    {
        // Passing false resets the view to no layer; the null paint means the layer uses no extra
        // paint.
        view.setLayerType(isSoftware ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
    }

    public static void setHardwareLayer(View view, boolean isHardware)
    {
        view.setLayerType(isHardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
    }

    /**
     * Divides by the screen density, so 48 px at density 2.0 gives 24 dp; dpToPx below is the
     * inverse.
     */
    public static float pxToDp(Context context, float px)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(Context context, float dp)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void postDelayedAction(final Activity activity, final TutorialManager.Screen screen, final TutorialManager.TutorialListener listener, boolean isInitialState)
    {
        postDelayedAction(activity, screen, listener, isInitialState, false);
    }

    /**
     * Schedules the tutorial for this screen on the calling thread's looper, so it must be called
     * from a thread that has one, such as the UI thread. The delay is 1000 ms in the initial
     * state, 1500 ms when isLongDelay is also set, and 0 otherwise. Even with 0 the display waits
     * until the current message finishes.
     */
    public static void postDelayedAction(final Activity activity, final TutorialManager.Screen screen, final TutorialManager.TutorialListener listener, boolean isInitialState, boolean isLongDelay)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                AppComponents.getInstance().getTutorialManager().display(activity, screen, listener);
            }
        }, isInitialState ? (isLongDelay ? 1500 : 1000) : 0L);
    }

    // endregion

    // region App Utils

    public static void animateBack(Activity context)
    {
        // Only right-to-left layouts get custom transitions; left-to-right ones keep the default
        // animation. For the override to take effect, call this right after finish or
        // startActivity.
        if (isActivityRtl(context))
        {
            context.overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate_rtl);
        }
    }

    public static void animateForward(Activity context)
    {
        if (isActivityRtl(context))
        {
            context.overridePendingTransition(R.anim.activity_open_translate_rtl, R.anim.activity_close_scale);
        }
    }

    /**
     * Maps levels 1..3 to array indexes 0..2; any other level yields -1.
     */
    public static int levelToIndex(int level)
    {
        int index = -1;

        switch (level)
        {
            case 1: { index = 0; break; }
            case 2: { index = 1; break; }
            case 3: { index = 2; break; }
        }

        return index;
    }

    /**
     * Composes the foreground over the background using only the foreground's alpha. The
     * background's alpha is ignored and the result is always opaque. Example: 0x80FF0000 over
     * white gives factor 128/255 ≈ 0.502, red stays 255, and green and blue become about 127, so
     * the result is a light red.
     */
    public static int blendColors(int colorBackground, int colorForeground)
    {
        // The unsigned shift keeps the alpha in 0..255. A signed shift would turn alpha 128 or
        // more into a negative number.
        float factor = (colorForeground >>> 24) * 1f / 255f;

        int red = (int)(Color.red(colorForeground) * factor + Color.red(colorBackground) * (1 - factor));
        int green = (int)(Color.green(colorForeground) * factor + Color.green(colorBackground) * (1 - factor));
        int blue = (int)(Color.blue(colorForeground) * factor + Color.blue(colorBackground) * (1 - factor));

        return Color.argb(255, red, green, blue);
    }

    // reads the bits selected by mask after shifting the value right
    public static int getBits(int value, int shift, int mask)
    {
        // The shift binds tighter than the AND. Example: value 0xABCD, shift 4, mask 0xF gives
        // 0xABC & 0xF = 0xC.
        return value >> shift & mask;
    }

    // replaces the bits selected by mask at the given shift with the given bits
    public static int setBits(int value, int shift, int mask, int bits)
    {
        // The new bits are masked before shifting so extra high bits cannot leak into neighbouring
        // fields. Example: value 0xABCD, shift 4, mask 0xF, bits 5 clears the field to 0xAB0D and
        // ORs in 0x50, giving 0xAB5D.
        return (bits & mask) << shift | ~(mask << shift) & value;
    }

    public static void showToast(final Activity activity, String message, boolean isLongDuration)
    {
        Toast.makeText(activity, message, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    // enables or disables both the content view and all touch input of the window
    public static void setTouchEnabled(final Activity activity, boolean isEnabled)
    {
        // A null activity makes this a no-op.
        if (activity != null)
        {
            View container = activity.findViewById(android.R.id.content);

            if (container != null)
            {
                // setViewEnabled changes only the content root, not its children, so the window
                // flag below is what actually blocks touches.
                setViewEnabled(container, isEnabled);
            }

            if (isEnabled == false)
            {
                // FLAG_NOT_TOUCHABLE stops the window from receiving touch events until the flag
                // is cleared by a call with isEnabled true.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else
            {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
    }

    public static void setViewEnabled(View view, boolean isEnabled)
    {
        view.setEnabled(isEnabled);
    }

    /**
     * Starts MainActivity with the given intent stored under the extra "KRI", finishes the caller
     * if it is an activity, and then ends the whole process with exit code 0. No code after a call
     * to this method runs.
     */
    public static void restartApp(Context context, Intent keepRunningIntent)
    {
        Intent newIntent = new Intent(context, MainActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // FLAG_ACTIVITY_NEW_TASK is not needed for Activity context, but is needed for Application context
        newIntent.putExtra("KRI", keepRunningIntent);
        context.startActivity(newIntent);
        if (context instanceof Activity) ((Activity) context).finish();
        Runtime.getRuntime().exit(0);
    }

    public static boolean isLandscape(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Counts levels from 1 upward while the next level has what the download plan requires: all
     * versions above it when isBoundToAudio is set, patches up to it otherwise. It stops at the
     * first level that fails. Example: groupRange 3 with patches up to level 2 only gives 2. A
     * null plan, or a groupRange of 1 or less, gives 1.
     */
    public static int countAvailableLevels(int groupRange, boolean isBoundToAudio)
    {
        int levels = 1;
        MediaDownloader.DownloadPlan downloadPlan = AppComponents.getInstance().getMediaDownloader().getResult();

        if (downloadPlan != null)
        {
            while (levels < groupRange && (isBoundToAudio ? downloadPlan.allVersionsAbove(levels + 1) : downloadPlan.hasPatchesUpTo(levels + 1)))
            {
                levels++;
            }
        }

        return levels;
    }

    /**
     * x and y are in the view's own coordinates. The tolerance widens the box on every side, and
     * the right and bottom edges are exclusive: with width 100 and tolerance 10, x is accepted
     * from -10 up to but not including 110.
     */
    public static boolean isPointInView(View view, float x, float y, float tolerance)
    {
        return x >= -tolerance && y >= -tolerance &&x < view.getWidth() + tolerance && y < view.getHeight() + tolerance;
    }

    public static boolean fileExists(String filePath)
    {
        File file = null;

        try
        {
            // The File constructor throws NullPointerException for a null path; that case is
            // caught and reported as missing.
            file = new File(filePath);
        }
        catch (Exception e)
        {
            // file = null
        }

        return file != null && file.exists();
    }

    public static boolean hasEnoughSpace(String path, int megaBytesNeeded)
    {
        long megaBytesAvailable = getAvailableMegabytes(path);
        // Strictly less than, in whole megabytes: needing 100 MB with exactly 100 MB free returns
        // false.
        return megaBytesNeeded < megaBytesAvailable;
    }

    private static long getAvailableMegabytes(String path)
    {
        long megaAvailable = 0;

        // A null or empty path reports 0 MB, so hasEnoughSpace then always returns false.
        if (path != null && !path.isEmpty())
        {
            StatFs stat = new StatFs(path);
            long bytesAvailable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            }
            else
            {
                // The cast to long comes before the multiply so that large volumes do not overflow
                // int arithmetic.
                bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }

            // Integer division drops the remainder: 1,610,612,736 bytes gives 1536 MB.
            megaAvailable = bytesAvailable / (1024 * 1024);
        }

        return megaAvailable;
    }

    private static long getTotalMegabytes(String path)
    {
        long megaTotal = 0;

        if (path != null && !path.isEmpty())
        {
            StatFs stat = new StatFs(path);
            long bytesTotal;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                // Same computation as getAvailableMegabytes, but with the total block count
                // instead of the free block count.
                bytesTotal = stat.getBlockCountLong() * stat.getBlockSizeLong();
            }
            else
            {
                bytesTotal = (long) stat.getBlockCount() * stat.getBlockSize();
            }

            megaTotal = bytesTotal / (1024 * 1024);
        }

        return megaTotal;
    }

    // endregion

    // region File utils

    static byte[] readAllBytes(InputStream inputStream)
    {
        // Reads 4096-byte chunks until end of stream and returns all of them as one array, or null
        // on an IOException. The caller owns the stream and must close it.
        final int bufLen = 4 * 0x400;
        byte[] buf = new byte[bufLen];
        int readLen;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try
        {
            while ((readLen = inputStream.read(buf, 0, bufLen)) != -1)
            {
                stream.write(buf, 0, readLen);
            }

            stream.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return stream.toByteArray();
    }

    public static File getFilesSubDir(String name, Context context)
    {
        // mkdirs does nothing when the folder already exists, and its result is not checked.
        File path = new File(context.getFilesDir(), name);
        path.mkdirs();

        // try to hide all media from gallery apps
        createNoMediaFile(path.getPath());

        return path;
    }

    public static File getExternalDir(String name, Context context)
    {
        // getExternalFilesDir returns null when shared storage is unavailable, and that null is
        // passed straight back to the caller.
        File path = context.getExternalFilesDir(name);

        if (path != null)
        {
            path.mkdirs();

            // try to hide all media from gallery apps
            createNoMediaFile(path.getPath());
        }

        return path;
    }

    private static void createNoMediaFile(String filePath)
    {
        File file = new File(filePath, ".nomedia");

        // An existing .nomedia file is left as it is. A failed create is ignored, so media may
        // then show up in galleries.
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the file's contents, or an empty string if the platform has
     * no MD5 digest. Open and read errors propagate as IOException, and the stream is closed in
     * the finally block.
     */
    public static String computeFileMd5(String filePath) throws IOException
    {
        final int bufferSize = 4096;

        byte[] buffer = new byte[bufferSize];
        MessageDigest digest = null;

        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return "";
        }

        InputStream fis = new FileInputStream(filePath);

        int bytesRead;

        try
        {
            while ((bytesRead = fis.read(buffer)) != -1)
            {
                digest.update(buffer, 0, bytesRead);
            }
        }
        finally
        {
            fis.close();
        }

        byte[] md5sum = digest.digest();
        char[] hexChars = new char[md5sum.length * 2];
        for (int j = 0; j < md5sum.length; j++)
        {
            // The AND with 0xFF makes the signed byte non-negative so it can index HEX_CHARS.
            // Example: byte 0xA7 gives 167, whose high nibble 10 maps to 'a' and low nibble 7 to
            // '7'.
            int v = md5sum[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }

        // 16 digest bytes give a 32-character string.
        return new String(hexChars);
    }

    /**
     * Maps a nibble value 0..15 to its lowercase hex digit.
     */
    private final static char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Copies in 1 KB chunks until read returns 0 or -1, then flushes. Neither stream is closed
     * here.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = input.read(buffer)) > 0)
        {
            output.write(buffer, 0, bytesRead);
        }

        output.flush();
    }

    // endregion

    // region Randomization

    public static String randomLetters(int count)
    {
        // A new Random is seeded on every call. A count of 0 or less returns an empty string.
        Random random = new Random();

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < count; i++)
        {
            // nextInt(26) gives 0..25, which added to 'a' covers 'a' through 'z'.
            char character = (char) (random.nextInt('z' - 'a' + 1) + 'a');
            result.append(character);
        }

        return result.toString();
    }

    public static <T> void removeClearedReferences(List<WeakReference<T>> refs)
    {
        // The list must support remove. The index steps back after each removal so the element
        // that shifts into slot i is checked too.
        for (int i = 0; i < refs.size(); i++)
        {
            final WeakReference<T> ref = refs.get(i);

            if (ref.get() == null)
            {
                refs.remove(i);
                i--;
            }
        }
    }

    /**
     * Appends weight 1 in place, changing the caller's list, until it reaches newSize; a list
     * already that long is left unchanged.
     */
    private static void padWithOnes(List<Integer> list, int newSize)
    {
        for (int i = list.size(); i < newSize; i++)
        {
            list.add(1);
        }
    }

    /**
     * Pairs an item with its random sort key in weight. originalWeight is read only by toString.
     */
    static private class WeightedItem<T>
    {
        /**
         * The sort key comes from the int key list and is stored as a whole-number float.
         */
        public WeightedItem(T value, float weight, int originalWeight)
        {
            this.value = value;
            this.weight = weight;
            this.originalWeight = originalWeight;
        }

        public T value;
        public float weight;
        public int originalWeight;

        @Override
        public String toString()
        {
            return "[" + value.toString() + "," + originalWeight + "]";
        }
    }

    /**
     * Shuffles overlapping windows of maxDeviation elements, starting a new window every minSkip
     * positions, and then shuffles the tail once. Example: size 10, maxDeviation 4, minSkip 2
     * shuffles [0,4), [2,6) and [4,8); the loop stops at start 6 because 6 + 4 is not below 10,
     * and the tail [6,10) is then shuffled. Each subList is a view, so shuffling it reorders the
     * original list.
     */
    public static <T> void shuffleInChunks(List<T> list, int maxDeviation, int minSkip, Random random)
    {
        // A positive minSkip guarantees the loop advances; the second check keeps the first window
        // inside the list.
        checkArgument(minSkip > 0, "minElems should be > 0");
        checkArgument(maxDeviation <= list.size(), "maxDev should be <= list.size()");

        List<T> subList;
        int start = 0;

        do
        {
            subList = list.subList(start, start + maxDeviation); // shuffle within this range
            shuffleList(subList, random);
            start += minSkip;
        }
        while (start + maxDeviation < list.size());

        if (start < list.size() - 1)
        {
            subList = list.subList(start, list.size());
            shuffleList(subList, random);
        }
    }

    /**
     * Throws AssertionError, an Error rather than an Exception, so ordinary catch (Exception)
     * blocks do not catch it.
     */
    private static void checkArgument(boolean condition, String message)
    {
        if (!condition)
            throw new AssertionError(message);
    }

    /**
     * Pads weights with 1 up to the list size, which changes the caller's weights list. It then
     * gives each item a key of round(rand × (weight + 1)), or round(rand) for weights of 0 or
     * less, and sorts ascending. Example: weight 3 yields a key from 0 to 4, while weight 0 yields
     * only 0 or 1. Higher weights therefore tend to end up later, and the list must be mutable
     * because it is cleared and refilled.
     */
    public static <T> void weightedShuffle(List<T> list, List<Integer> weights, Random random)
    {
        padWithOnes(weights, list.size());

        List<Integer> sortKeys = new ArrayList<>(list.size());

        for (int i = 0; i < list.size(); i++)
        {
            float rand = random.nextFloat();
            int weight = weights.get(i);
            if (weight > 0)
                weight += 1;
            else
                weight = 1;

            sortKeys.add(Math.round(rand * weight));
        }

        // repack the lists into a single list of item/index/new-weight entries
        // such that sorting on the new key reorders the elements of both lists
        ArrayList<WeightedItem<T>> mapped = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++)
        {
            mapped.add(new WeightedItem<>(list.get(i), sortKeys.get(i), weights.get(i)));
        }

        // Collections.sort is stable, so items with equal keys keep their input order.
        Collections.sort(mapped, new Comparator<WeightedItem<T>>()
        {
            private int compareWeights(WeightedItem<T> left, WeightedItem<T> right)
            {
                // Keys are whole numbers, so the difference times 100 stays a small exact integer
                // with the right sign.
                return Math.round((left.weight - right.weight) * 100);
            }

            @Override
            public int compare(WeightedItem<T> left, WeightedItem<T> right)
            {
                return compareWeights(left, right);
            }
        });

        list.clear();

        for (int i = 0; i < mapped.size(); i++)
            list.add(mapped.get(i).value);
    }

    /**
     * Fisher–Yates shuffle from the end: slot size-i is swapped with a random slot in [0, size-i].
     * The inner set returns the value it replaced, which completes the swap in one expression. The
     * last pass swaps slot 0 with itself, and an empty list is left unchanged.
     */
    public static <T> void shuffleList(List<T> list, Random random)
    {
        int size = list.size();

        for (int i = 1; i <= size; i++)
        {
            list.set(size - i, list.set(random.nextInt(size - i + 1), list.get(size - i)));
        }
    }

    // endregion

    // region Device Info

    @SuppressWarnings("deprecation")
    private static Pair<Integer, Integer> getMemoryMegabytes(Context context)
    {
        // The first value is available RAM in MB and the second is total RAM in MB, or -1 below
        // API 16, where totalMem is not reported.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        manager.getMemoryInfo(info);
        Integer availableMegabytes = Math.round(info.availMem / 0x100000L);
        Integer totalMegabytes = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            totalMegabytes = Math.round(info.totalMem / 0x100000L);
        }

        return new Pair<>(availableMegabytes, totalMegabytes);
    }

    public static int getScreenSizeCategory(Context context)
    {
        // The mask keeps only the size bits, giving one of the SCREENLAYOUT_SIZE_ constants, such
        // as small, normal, large, xlarge or undefined.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    @SuppressLint("NewApi")
    public static Point getScreenSize(Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        // Fills the point with the default display's size in pixels as getSize reports it.
        display.getSize(size);

        return size;
    }

    public static boolean isViewRtl(View view)
    {
        // Below API 17 this is always false. This version reads the direction from the view's
        // resource configuration.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && view.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isActivityRtl(Activity activity)
    {
        // Reads the decor view's resolved direction, which applyLocaleConfig sets, instead of the
        // resource configuration.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean requestAccountsPermission(Activity context)
    {
        // Returns true only when the permission is already granted. Otherwise it starts an
        // asynchronous request with code 2 and returns false, and the answer arrives in the
        // activity's permission callback.
        boolean checkOk = false;
        String[] permissions = {Manifest.permission.GET_ACCOUNTS};

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(context, permissions, 2);
        }
        else
        {
            checkOk = true;
        }

        return checkOk;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean requestStoragePermission(Activity context)
    {
        boolean checkOk = false;
        String[] permissions =
        {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Only the write permission is checked, but both storage permissions are requested, under
        // code 1.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(context, permissions, 1);
        }
        else
        {
            checkOk = true;
        }

        return checkOk;
    }

    /** Android 13 and later show the word of the day only with this permission; it is asked for one time. */
    public static void requestNotificationPermission(Activity context)
    {
        UserSettings settings = AppComponents.getInstance().getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !settings.isNotificationsAsked()
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            // The asked flag is stored before the request, so a denied or dismissed dialog is
            // never shown again; the request uses code 3.
            settings.setNotificationsAsked();
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
        }
    }

    public static boolean hasStoragePermission(Activity context)
    {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAccountsPermission(Activity activity)
    {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static Spanned fromHtmlCompat(String html)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Legacy mode keeps the same paragraph spacing as the older one-argument call.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            return Html.fromHtml(html);
        }
    }

    // endregion

    // region Feedback

    public static List<CustomField> buildFeedbackFields(Context context)
    {
        // Device RAM in MB: first is available, second is total.
        Pair<Integer, Integer> deviceRam = getMemoryMegabytes(context);

                // Locale.US keeps the digits and booleans in ASCII. Placeholders and arguments
                // must stay in the same order, 27 of each. The application RAM line reports this
                // process's Java heap in KB, while the device RAM and storage lines use MB, with
                // storage taken from the system root directory. The unlocked level is the highest
                // level with patches, out of 3.
                String appInfo = String.format(Locale.US,
"#Application\n" +
"-Identifier: %s\n" +
"-Version: %s\n" +
"-RAM: free %dKB, total %dKB\n\n" +

"#Games\n" +
"-Current Level: %s\n" +
"-Unlocked Level: %s\n" +
"-Flowers: [%d, %d, %d]\n\n" +

"#User\n" +
"-Native Language: %s\n" +
"-FB Like: %b\n" +
"-Sound: %b\n" +
"-Notifications: %b\n" +
"-Logged in: %b\n" +
"-Premium purchased: %b\n" +
"-Remove Ads purchased: %b\n\n" +

"#Device\n" +
"-OS: android %s \n" +
"-SDK: %d\n" +
"-Locale: %s\n" +
"-Manufacturer: %s\n" +
"-Model: %s (%s)\n" +
"-RAM: free %dMB, total %dMB\n" +
"-Storage: free %dMB, total %dMB",

            context.getPackageName(),
                        AppComponents.getInstance().getAppVersion(),
                        Runtime.getRuntime().freeMemory() / 0x400,
                        Runtime.getRuntime().totalMemory() / 0x400,

                        getLevelName(AppComponents.getInstance().getSettings().getLevel()),
                        getLevelName(AppUtils.countAvailableLevels(3, false)),
                        AppComponents.getInstance().getFlowers().getFlowerCount(1),
                        AppComponents.getInstance().getFlowers().getFlowerCount(2),
                        AppComponents.getInstance().getFlowers().getFlowerCount(3),

                        AppComponents.getInstance().getSettings().getLanguageCode(),
                        AppComponents.getInstance().getSettings().isFbLiked(),
                        AppComponents.getInstance().getSettings().isSoundOn(),
                        !AppComponents.getInstance().getSettings().isNotificationsOff(),
                        AppComponents.getInstance().getAccount().isLoggedIn(),
                        AppComponents.getInstance().getBillingManager().getPremiumState() == BillingManager.PremiumState.IPS_PURCHASED,
                        AppComponents.getInstance().getBillingManager().getRemoveAdsState() == BillingManager.AdsRemovalState.IRS_PURCHASED,

                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                        getSystemLocaleTag(),
                        Build.MANUFACTURER,
                        Build.MODEL, Build.PRODUCT,
                        deviceRam.first,
                        deviceRam.second,
                        getAvailableMegabytes(Environment.getRootDirectory().getAbsolutePath()),
                        getTotalMegabytes(Environment.getRootDirectory().getAbsolutePath()));

        List<CustomField > customFields = new ArrayList<>();
        // The whole report goes into one custom field with this fixed numeric id.
        customFields.add(new CustomField(31125749L, appInfo));

        return customFields;
    }

    @SuppressWarnings("deprecation")
    private static String getSystemLocaleTag()
    {
        // Reads the system Resources, so it reports the device locale rather than the app language
        // set by applyLanguage. On API 24 and later it takes the first locale of the list.
        // toString gives forms such as en_US.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Resources.getSystem().getConfiguration().getLocales().get(0).toString()
                : Resources.getSystem().getConfiguration().locale.toString();
    }

    // endregion

    // region Localization

    private static String mapLocaleCode(String code)
    {
        // maps the app's language codes to Java locale codes
        if (code != null)
        {
            // Only these three codes change, for example "tw" becomes "zh_TW". Every other code,
            // and null, is returned unchanged.
            if (code.equals("zh"))
            {
                code = "zh_CN";
            }
            else if (code.equals("tw"))
            {
                code = "zh_TW";
            }
            else if (code.equals("br"))
            {
                code = "pt_BR";
            }
        }

        return code;
    }

    public static String getLevelName(int level)
    {
        // Fixed English names used in the feedback report; any level other than 1..3 gives an
        // empty string.
        String name = "";

        switch (level)
        {
            case 1: { name = "Beginner"; break; }
            case 2: { name = "Intermediate"; break; }
            case 3: { name = "Advanced"; break; }
        }

        return name;
    }

    public static String getLevelLabel(Context context, int level)
    {
        // Localised names for levels 1..3. Any other level leaves the id at 0, which getString
        // rejects with Resources.NotFoundException.
        int label = 0;
        switch (level)
        {
            case 1:
                label = R.string.udiff_beginner;
                break;
            case 2:
                label = R.string.udiff_inter;
                break;
            case 3:
                label = R.string.udiff_advanced;
                break;
        }

        return context.getString(label);
    }

    public static LanguageItem getCroatianConfig()
    {
        // Looks up the entry with code "hr" in the loaded language list.
        return LanguageItem.LanguageLookup.find(AppComponents.getInstance().getLanguages().getItems(), "hr");
    }

    public static Locale getCroatianLocale()
    {
        // "hr" is not remapped, so this is a language-only locale.
        return new Locale(mapLocaleCode("hr"));
    }

    public static Locale getCurrentLocale()
    {
        String langCode = AppComponents.getInstance().getSettings().getLanguageCode();

        if (langCode == null)
        {
            // fall back to English when no language is set
            langCode = "en";
        }

        // The mapped code is passed whole as the language argument of the Locale constructor, not
        // split by parseLocale as applyLanguage does.
        langCode = mapLocaleCode(langCode);

        return new Locale(langCode);
    }

    public static String toLanguageCode(String androidCode)
    {
        String languageCode;
        // Requires at least two characters; null or shorter input returns null.
        boolean hasTwoLetters = (androidCode != null && androidCode.length() >= 2);

        if (hasTwoLetters)
        {
            // map locale codes back to the app's two letter language codes
            if (androidCode.equals("pt_BR"))
            {
                androidCode = "br";
            }

            if (androidCode.equals("zh_TW"))
            {
                androidCode = "tw";
            }

            // Undoes mapLocaleCode for pt_BR and zh_TW, then keeps the first two letters in
            // lowercase: "pt_BR" gives "br", "zh_CN" gives "zh" and "en_US" gives "en".
            languageCode = androidCode.substring(0, 2).toLowerCase(Locale.US);
        }
        else
        {
            languageCode = null;
        }

        return languageCode;
    }

    public static String toLowerCaseHr(String text)
    {
        // Uses Croatian casing rules, which avoids locale-specific surprises such as the Turkish
        // dotless i.
        return text.toLowerCase(getCroatianLocale());
    }

    public static String toLowerCaseForLocale(String text)
    {
        String languageCode = AppComponents.getInstance().getSettings().getLanguageCode();

        if (languageCode == null)
        {
            // fall back to English when no language is set
            languageCode = "en";
        }

        // Uses the casing rules of the user's chosen language, falling back to English when none
        // is set.
        return text.toLowerCase(new Locale(mapLocaleCode(languageCode)));
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void applyLanguage(Activity activity)
    {
        // applies the user's language and its layout direction to the activity resources
        String langCode = AppComponents.getInstance().getSettings().getLanguageCode();
        // A null language code reaches find here; the guard below skips all changes when either
        // the code or its entry is missing.
        LanguageItem config = LanguageItem.LanguageLookup.find(AppComponents.getInstance().getLanguages().getItems(), langCode);

        if (langCode != null && config != null)
        {
            // Lowercasing first lets mapLocaleCode's exact matches work for codes stored in
            // uppercase.
            langCode = langCode.toLowerCase(Locale.US);

            Resources resources = activity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            Locale locale = parseLocale(mapLocaleCode(langCode));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                configuration.setLocale(locale);

                boolean layoutIsRtl = config.rtl;

                // on API 17 the layout direction is always taken as left-to-right from English
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    layoutIsRtl = false;
                    locale = parseLocale("en");
                }

                // Sets the decor view direction from the language entry's rtl flag, then the
                // configuration direction from the locale.
                applyLocaleConfig(activity, configuration, locale, layoutIsRtl);
            }
            else
            {
                configuration.locale = locale;
            }

            // The modified configuration is written back first, then the activity is notified by
            // hand, because no configuration change is delivered for this update.
            resources.updateConfiguration(configuration, metrics);
            activity.onConfigurationChanged(configuration);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void applyLocaleConfig(Activity activity, Configuration configuration, Locale locale, boolean isRtl)
    {
        View decorView = activity.getWindow().getDecorView();
        // This sets the window's actual direction, which is what isActivityRtl reads later.
        decorView.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        configuration.setLayoutDirection(locale);
    }

    // strips diacritics, e.g. Č and Ć become C
    public static String removeDiacritics(String text)
    {
        // NFD splits accented letters into a base letter plus combining marks, and the regex then
        // removes the marks. Letters with no decomposition, such as đ, stay as they are.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    private static Locale parseLocale(String localeCode)
    {
        Locale loc = null;

        // Expects either "ll" or "ll_CC". Codes shorter than 2 give null, and lengths 3 or 4 make
        // substring(3, 5) throw StringIndexOutOfBoundsException. Example: "pt_BR" gives language
        // "pt" and country "BR".
        if (localeCode.length() >= 2)
        {
            if (localeCode.length() == 2)
            {
                // language code only
                loc = new Locale(localeCode);
            }
            else
            {
                // language and country code, e.g. pt_BR
                String language = localeCode.substring(0, 2);
                String country = localeCode.substring(3, 5);

                loc = new Locale(language, country);
            }
        }

        return loc;
    }

    // endregion

    // region System Integration

    public static void openUrl(String url, Context context)
    {
        // ActivityNotFoundException from this call is not caught here; callers that may lack a
        // handler must catch it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openDeveloperPage(Activity currentActivity)
    {
        try
        {
            // Only the P_GOOGLE and P_AMAZON flavours open a store app; any other flavour does
            // nothing.
            if(BuildFlavor.flavor == BuildFlavor.Platform.P_GOOGLE)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Publisher"));
                currentActivity.startActivity(intent);
            }
            else if(BuildFlavor.flavor == BuildFlavor.Platform.P_AMAZON)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.example.english&showAll=1"));
                currentActivity.startActivity(intent);
            }
        }
        catch (ActivityNotFoundException anfe)
        {
            // The web fallback is picked by the flavour's ordinal, so the order of storeUrls must
            // match the order of the Platform constants. This call itself can throw if nothing
            // handles web links.
            AppUtils.openUrl(BuildFlavor.storeUrls[BuildFlavor.flavor.ordinal()], currentActivity);
        }
    }

    public static void rateApp(Activity currentActivity)
    {
        // The running app's own package name identifies the store entry.
        String appId = currentActivity.getApplicationContext().getPackageName();

        try
        {
            if(BuildFlavor.flavor == BuildFlavor.Platform.P_GOOGLE)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                currentActivity.startActivity(intent);
            }
            else if(BuildFlavor.flavor == BuildFlavor.Platform.P_AMAZON)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appId));
                currentActivity.startActivity(intent);
            }
        }
        catch (ActivityNotFoundException anfe)
        {
            // When the store app is missing, the same flavour check picks a web page instead.
            if(BuildFlavor.flavor == BuildFlavor.Platform.P_GOOGLE)
            {
                AppUtils.openUrl("https://play.google.com/store/apps/details?id=com.example.croatian", currentActivity);
            }
            else if(BuildFlavor.flavor == BuildFlavor.Platform.P_AMAZON)
            {
                AppUtils.openUrl("http://www.amazon.com/gp/mas/dl/android?p=" + appId, currentActivity);
            }
        }
    }

    // endregion
}
