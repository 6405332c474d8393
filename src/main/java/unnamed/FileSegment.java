package unnamed;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * One entry of a pack as a stretch of an open file: the descriptor, where the entry starts in it
 * and how long it is (what MediaPlayer.setDataSource and SoundPool.load take).
 */
public class FileSegment implements Closeable
{
    private final FileDescriptor descriptor;
    private final int offset;
    private final int length;
    private String path;

    public FileSegment(FileDescriptor fd, int offset, int length)
    {
        descriptor = fd;
        this.offset = offset;
        this.length = length;
    }

    public FileDescriptor getFileDescriptor()
    {
        return descriptor;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }

    /** The path of the file the descriptor belongs to. */
    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Closes what owns the descriptor; the subclasses hold it.
     */
    @Override
    public void close() throws IOException
    {
    }
}
