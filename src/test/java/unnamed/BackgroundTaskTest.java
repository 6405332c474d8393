package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Each caller shape of BackgroundTask gets its result, progress and error on the main thread. The
 * work returns twice its argument, and throws for a negative one.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest
{
    /**
     * What a task saw, recorded on the main thread; "main" is false if any hook ran elsewhere.
     */
    static final class Log
    {
        final List<Object> progress = new ArrayList<>();
        Object result = null;
        Exception error = null;
        boolean main = true;
        boolean done = false;

        void onMain()
        {
            main = main && Looper.myLooper() == Looper.getMainLooper();
        }
    }

    static int work(int arg, Thread mainThread)
    {
        assertNotSame(mainThread, Thread.currentThread());
        if (arg < 0)
        {
            throw new RuntimeException("negative");
        }
        return arg * 2;
    }

    /**
     * Like WordEntry.WordLoader and WordPicker.PickTask: raw, runInBackground, onResult,
     * onProgress, onError, and arrays passed whole to execute and publishProgress.
     */
    static class RawRunTask extends BackgroundTask
    {
        final Log log = new Log();
        final Thread mainThread = Thread.currentThread();

        @Override
        public Object runInBackground(Object[] args)
        {
            Integer[] ints = (Integer[]) args;
            publishProgress(new Integer[]{ints[0]});
            return work(ints[0], mainThread);
        }

        @Override
        public void onResult(Object result)
        {
            super.onResult(result);
            log.onMain();
            log.result = result;
            log.done = true;
        }

        @Override
        public void onProgress(Object[] progress)
        {
            super.onProgress(progress);
            log.onMain();
            log.progress.add(((Integer[]) progress)[0]);
        }

        @Override
        public void onError(Exception e)
        {
            super.onError(e);
            log.onMain();
            log.error = e;
            log.done = true;
        }
    }

    /**
     * Like MediaDownloader.FileScanTask and PromoCodeDialogFragment.PromoCodeTask: raw,
     * doInBackground, onPostExecute, onProgressUpdate, onException.
     */
    static class RawDoTask extends BackgroundTask
    {
        final Log log = new Log();
        final Thread mainThread = Thread.currentThread();

        @Override
        public Object doInBackground(Object... params)
        {
            Integer[] ints = (Integer[]) params;
            publishProgress(new Integer[]{ints[0]});
            return work(ints[0], mainThread);
        }

        @Override
        public void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            log.onMain();
            log.result = result;
            log.done = true;
        }

        @Override
        public void onProgressUpdate(Object[] values)
        {
            super.onProgressUpdate(values);
            log.onMain();
            log.progress.add(((Integer[]) values)[0]);
        }

        @Override
        public void onException(Exception e)
        {
            super.onException(e);
            log.onMain();
            log.error = e;
            log.done = true;
        }
    }

    /**
     * Like FavoriteManager's and WordProgressManager's tasks: three type arguments,
     * doInBackground, onPostExecute, onProgressUpdate, onFailed.
     */
    static class GenericTask extends BackgroundTask<Integer, Integer, Integer>
    {
        final Log log = new Log();
        final Thread mainThread = Thread.currentThread();

        @Override
        public Integer doInBackground(Integer... params)
        {
            publishProgress(params[0]);
            return work(params[0], mainThread);
        }

        @Override
        public void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            log.onMain();
            log.result = result;
            log.done = true;
        }

        @Override
        public void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            log.onMain();
            log.progress.add(values[0]);
        }

        @Override
        public void onFailed(Exception e)
        {
            super.onFailed(e);
            log.onMain();
            log.error = e;
            log.done = true;
        }
    }

    /**
     * Like CheckMediaFilesDialog.CheckMediaFilesTask: three type arguments, iDoInBackground,
     * onFailure.
     */
    static class GenericIDoTask extends BackgroundTask<String, Integer, Integer>
    {
        final Log log = new Log();
        final Thread mainThread = Thread.currentThread();

        @Override
        public Integer iDoInBackground(String... strings)
        {
            int arg = Integer.parseInt(strings[0]);
            publishProgress(arg);
            return work(arg, mainThread);
        }

        @Override
        public void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            log.onMain();
            log.result = result;
            log.done = true;
        }

        @Override
        public void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            log.onMain();
            log.progress.add(values[0]);
        }

        @Override
        public void onFailure(Exception e)
        {
            super.onFailure(e);
            log.onMain();
            log.error = e;
            log.done = true;
        }
    }

    /**
     * Like ReportWordDialog.ReportWordTask, whose two type arguments became three with Void
     * progress: doInBackground, onPostExecute, onFailed.
     */
    static class VoidProgressTask extends BackgroundTask<Integer, Void, Integer>
    {
        final Log log = new Log();
        final Thread mainThread = Thread.currentThread();

        @Override
        public Integer doInBackground(Integer... params)
        {
            return work(params[0], mainThread);
        }

        @Override
        public void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            log.onMain();
            log.result = result;
            log.done = true;
        }

        @Override
        public void onFailed(Exception e)
        {
            super.onFailed(e);
            log.onMain();
            log.error = e;
            log.done = true;
        }
    }

    private static void await(Log log)
    {
        long end = System.currentTimeMillis() + 5000;
        while (!log.done && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no result or error in time", log.done);
    }

    private static void assertDelivered(Log ok, Log failed, boolean withProgress)
    {
        assertEquals(42, ok.result);
        assertSame(null, ok.error);
        assertEquals("negative", failed.error.getMessage());
        assertSame(null, failed.result);
        if (withProgress)
        {
            assertEquals(1, ok.progress.size());
            assertEquals(21, ok.progress.get(0));
        }
        assertTrue(ok.main && failed.main);
    }

    @Test
    public void rawRunInBackgroundShape()
    {
        RawRunTask ok = new RawRunTask();
        RawRunTask failed = new RawRunTask();
        ok.execute(new Integer[]{21});
        failed.execute(new Integer[]{-1});
        await(ok.log);
        await(failed.log);
        assertDelivered(ok.log, failed.log, true);
    }

    @Test
    public void rawDoInBackgroundShape()
    {
        RawDoTask ok = new RawDoTask();
        RawDoTask failed = new RawDoTask();
        ok.execute(new Integer[]{21});
        failed.execute(new Integer[]{-1});
        await(ok.log);
        await(failed.log);
        assertDelivered(ok.log, failed.log, true);
    }

    @Test
    public void genericShape()
    {
        GenericTask ok = new GenericTask();
        GenericTask failed = new GenericTask();
        ok.execute(21);
        failed.execute(-1);
        await(ok.log);
        await(failed.log);
        assertDelivered(ok.log, failed.log, true);
    }

    @Test
    public void genericIDoInBackgroundShape()
    {
        GenericIDoTask ok = new GenericIDoTask();
        GenericIDoTask failed = new GenericIDoTask();
        ok.execute("21");
        failed.execute("-1");
        await(ok.log);
        await(failed.log);
        assertDelivered(ok.log, failed.log, true);
    }

    @Test
    public void voidProgressShape()
    {
        VoidProgressTask ok = new VoidProgressTask();
        VoidProgressTask failed = new VoidProgressTask();
        ok.execute(21);
        failed.execute(-1);
        await(ok.log);
        await(failed.log);
        assertDelivered(ok.log, failed.log, false);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws InterruptedException
    {
        GenericTask task = new GenericTask();
        task.execute(21);
        task.cancel(false);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(task.log.done);
        assertTrue(task.log.progress.isEmpty());
    }
}
