package unnamed;

import android.content.Context;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A pack of media entries (pictures or sounds) found by id. A pack starts with its index, all
 * integers 4 bytes big-endian: the format number, the entry count N, then N pairs (id, offset).
 * An offset counts from the pack's first byte; the entries follow one another in index order, so
 * an entry runs up to the next offset and the last one to the end of the pack.
 */
public abstract class MediaSource
{
    public abstract boolean hasEntry(int id);

    /** The entry's bytes, or null when the pack has no entry with this id. */
    public abstract InputStream openStream(int id) throws IOException;

    /** Where the entry lies in a file (for players that take a descriptor), or null for an unknown id. */
    public abstract FileSegment openDescriptor(int id) throws IOException;

    /**
     * Reads a pack's index from its first byte on.
     *
     * @param format the format number the pack must start with
     * @return (id, offset) pairs in the pack's order, or null when the pack has another format
     */
    protected static List<Pair<Integer, Integer>> readIndex(InputStream in, int format) throws IOException
    {
        DataInputStream data = new DataInputStream(in);

        if (data.readInt() != format)
        {
            return null;
        }

        int count = data.readInt();
        List<Pair<Integer, Integer>> ret = new ArrayList<Pair<Integer, Integer>>(count);

        for (int i = 0; i < count; i++)
        {
            int id = data.readInt();
            ret.add(new Pair<Integer, Integer>(id, data.readInt()));
        }

        return ret;
    }

    /**
     * Makes the sources of one kind; create takes the media folder name (Constants.soundsFolder or
     * Constants.imagesFolder) that tells which pack to open.
     */
    public static abstract class Factory
    {
        /** Folder of the pack; null when the source finds it from the folder name it is made for. */
        protected final File directory;
        /** Name of the pack without its extension; null when the source needs none. */
        protected final String packName;
        private final int concurrentCount;

        protected Factory(File directory, String packName, int concurrentCount)
        {
            this.directory = directory;
            this.packName = packName;
            this.concurrentCount = concurrentCount;
        }

        /** How many sources of this factory may be open at once. */
        public int getConcurrentCount()
        {
            return concurrentCount;
        }

        public abstract MediaSource create(Context context, String id) throws IOException;
    }
}
