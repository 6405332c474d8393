/*
 * Wraps a stream and counts down a byte budget on each read or skip. Once the budget reaches zero
 * it returns -1, even if the inner stream has more bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes of another stream, then reports the end. Closing it closes that stream.
 */
public class LimitedInputStream extends InputStream
{
    private final InputStream in;
    private int left;

    public LimitedInputStream(InputStream in, int limit)
    {
        this.in = in;
        left = limit;
    }

    @Override
    public int read() throws IOException
    {
        if (left <= 0)
        {
            return -1;
        }
        int b = in.read();
        if (b >= 0)
        {
            left--;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException
    {
        if (left <= 0)
        {
            return -1;
        }
        // len is capped at left, so a bulk read never passes the limit; for example, with 3 bytes
        // left, a request for 10 reads at most 3.
        int n = in.read(buffer, off, Math.min(len, left));
        if (n > 0)
        {
            left -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        // skip is capped the same way, and only the count of bytes actually skipped is subtracted.
        long skipped = in.skip(Math.min(n, left));
        left -= (int) skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException
    {
        return Math.min(in.available(), left);
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
