package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs its work on a pool thread and delivers the result, progress and errors on the main thread.
 * Tasks run in parallel. Each hook goes under several names: the work (doInBackground,
 * runInBackground, iDoInBackground), the result (onPostExecute, onResult), progress
 * (onProgressUpdate, onProgress) and errors (onError, onException, onFailed, onFailure). The
 * default of each name passes on to the next one in that order, so a subclass overrides any one
 * name and may call super. Any exception thrown by the work reaches the error hooks. After cancel
 * nothing more is delivered.
 */
public abstract class BackgroundTask<Params, Progress, Result>
{
    public enum Status
    {
        PENDING,
        FINISHED
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;
    private Future<?> future = null;

    /**
     * The given array itself reaches the work hook, so a subclass may cast it back to the array
     * type it passed.
     */
    public final void execute(final Params... params)
    {
        future = EXECUTOR.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final Result result = doInBackground(params);
                    deliver(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onPostExecute(result);
                        }
                    });
                }
                catch (final Exception e)
                {
                    deliver(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onError(e);
                        }
                    });
                }
            }
        });
    }

    public final void cancel(boolean mayInterruptIfRunning)
    {
        cancelled = true;
        if (future != null)
        {
            future.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Called from the work; the given array itself reaches the progress hook.
     */
    protected final void publishProgress(final Progress... values)
    {
        deliver(new Runnable()
        {
            @Override
            public void run()
            {
                onProgressUpdate(values);
            }
        });
    }

    private void deliver(final Runnable hook)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!cancelled)
                {
                    hook.run();
                }
            }
        });
    }

    protected Result doInBackground(Params... params)
    {
        return runInBackground(params);
    }

    protected Result runInBackground(Params... params)
    {
        return iDoInBackground(params);
    }

    protected Result iDoInBackground(Params... params)
    {
        throw new UnsupportedOperationException("The task has no work");
    }

    protected void onPostExecute(Result result)
    {
        onResult(result);
    }

    protected void onResult(Result result)
    {
    }

    protected void onProgressUpdate(Progress... values)
    {
        onProgress(values);
    }

    protected void onProgress(Progress... values)
    {
    }

    protected void onError(Exception e)
    {
        onException(e);
    }

    protected void onException(Exception e)
    {
        onFailed(e);
    }

    protected void onFailed(Exception e)
    {
        onFailure(e);
    }

    protected void onFailure(Exception e)
    {
        Log.e("BackgroundTask", "Task failed", e);
    }
}
