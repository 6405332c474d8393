package com.funeasylearn.base.global;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppComponents;

/**
 * Fetches files over HTTP one after the other into the paths asked for, and tells every listener
 * on the main thread, naming each file by the exact URL it was asked for. A file is written under a
 * dot name next to its destination (the media scan leaves dot files alone) and moved in place when
 * complete. A destination ending in ".MD5" holds the checksum of the file of the same name without
 * it: its content is stored as that file's checksum, so the next scan finds the file valid.
 */
public class FileDownload
{
    public interface DownloadListener
    {
        /** Bytes read so far; total is -1 when the server sent no length. */
        void onProgress(String url, int current, int total);

        void onFileDownloaded(String url, File file);

        void onFileError(String url, Exception e);
    }

    private static final String CHECKSUM_SUFFIX = ".MD5";
    private static final int TIMEOUT_MS = 15000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Touched on the main thread only, like the queue. */
    private final List<DownloadListener> listeners = new ArrayList<>();
    /** url + " " + destination of every file asked for and not yet done. */
    private final List<String> queue = new ArrayList<>();
    /** Raised by cancelAll: work of an older generation stops and reports nothing. */
    private volatile int generation = 0;

    public void addListener(DownloadListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener)
    {
        listeners.remove(listener);
    }

    /** True while a file asked for is not done. */
    public boolean isBusy()
    {
        return !queue.isEmpty();
    }

    /** True once every file asked for is done, already inside the last file's callbacks. */
    public boolean isComplete()
    {
        return queue.isEmpty();
    }

    /**
     * Queues a file; a file already queued for the same destination is not queued twice.
     */
    public void download(final String url, final String destPath)
    {
        final String key = url + " " + destPath;

        if (queue.contains(key))
        {
            return;
        }

        queue.add(key);
        final int started = generation;
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                fetch(url, destPath, key, started);
            }
        });
    }

    /** Drops every queued file and stops the one being fetched; none of them reports anything more. */
    public void cancelAll()
    {
        generation++;
        queue.clear();
    }

    private void fetch(final String url, String destPath, final String key, final int started)
    {
        if (started != generation)
        {
            return;
        }

        final File file = new File(destPath);
        File part = new File(file.getParentFile(), "." + file.getName() + ".part");

        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            try
            {
                int code = connection.getResponseCode();

                if (code / 100 != 2)
                {
                    throw new IOException("HTTP " + code + " for " + url);
                }

                final int total = connection.getContentLength();
                file.getParentFile().mkdirs();

                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
                {
                    byte[] buffer = new byte[16384];
                    int current = 0;

                    for (int n; (n = in.read(buffer)) != -1; )
                    {
                        if (started != generation)
                        {
                            out.close();
                            part.delete();
                            return;
                        }

                        out.write(buffer, 0, n);
                        current += n;
                        final int done = current;
                        post(started, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (DownloadListener listener : new ArrayList<>(listeners))
                                {
                                    listener.onProgress(url, done, total);
                                }
                            }
                        });
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }

            if (!part.renameTo(file))
            {
                throw new IOException("Cannot write " + file);
            }

            if (file.getName().endsWith(CHECKSUM_SUFFIX))
            {
                storeChecksum(file);
            }

            post(started, new Runnable()
            {
                @Override
                public void run()
                {
                    queue.remove(key);

                    for (DownloadListener listener : new ArrayList<>(listeners))
                    {
                        listener.onFileDownloaded(url, file);
                    }
                }
            });
        }
        catch (final Exception e)
        {
            part.delete();
            post(started, new Runnable()
            {
                @Override
                public void run()
                {
                    queue.remove(key);

                    for (DownloadListener listener : new ArrayList<>(listeners))
                    {
                        listener.onFileError(url, e);
                    }
                }
            });
        }
    }

    private static void storeChecksum(File checksumFile) throws IOException
    {
        String md5;

        try (BufferedReader reader = new BufferedReader(new FileReader(checksumFile)))
        {
            md5 = reader.readLine();
        }

        String name = checksumFile.getName();
        name = name.substring(0, name.length() - CHECKSUM_SUFFIX.length());
        AppComponents.getInstance().getChecksums().setMd5(name, md5 == null ? "" : md5.trim().toLowerCase(Locale.US));
    }

    /** Runs the callback on the main thread unless cancelAll came in between. */
    private void post(final int started, final Runnable callback)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (started == generation)
                {
                    callback.run();
                }
            }
        });
    }
}
