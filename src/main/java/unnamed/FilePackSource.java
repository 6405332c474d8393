package unnamed;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads media entries from a downloaded pack of levels 2 and 3 (data2.mp3, data2_1.jpg, ...), kept in
 * the media folders where the media scan looks for them. The layout is the bundled packs' one.
 */
public class FilePackSource extends MediaSource
{
    private final File file;
    /** Offset and length of each entry, by id. */
    private final SparseArray<int[]> entries = new SparseArray<int[]>();

    private FilePackSource(File file) throws IOException
    {
        this.file = file;
        List<Pair<Integer, Integer>> index;
        InputStream in = new FileInputStream(file);

        try
        {
            index = readIndex(in, 3);
        }
        finally
        {
            in.close();
        }

        if (index != null)
        {
            for (int i = 0; i < index.size(); i++)
            {
                int offset = index.get(i).second;
                long end = i < index.size() - 1 ? index.get(i + 1).second : file.length();
                entries.put(index.get(i).first, new int[] {offset, (int) (end - offset)});
            }
        }
    }

    @Override
    public boolean hasEntry(int id)
    {
        return entries.get(id) != null;
    }

    @Override
    public InputStream openStream(int id) throws IOException
    {
        int[] entry = entries.get(id);

        if (entry == null)
        {
            return null;
        }

        InputStream in = new FileInputStream(file);
        in.skip(entry[0]);
        return new LimitedInputStream(in, entry[1]);
    }

    @Override
    public FileSegment openDescriptor(int id) throws IOException
    {
        int[] entry = entries.get(id);

        if (entry == null)
        {
            return null;
        }

        FileSegment ret = new StreamSegment(new FileInputStream(file), entry[0], entry[1]);
        ret.setPath(file.getPath());
        return ret;
    }

    static class StreamSegment extends FileSegment
    {
        private final FileInputStream stream;

        StreamSegment(FileInputStream stream, int offset, int len) throws IOException
        {
            super(stream.getFD(), offset, len);
            this.stream = stream;
        }

        @Override
        public void close() throws IOException
        {
            stream.close();
        }
    }

    /**
     * Opens the downloaded pack of one level: for the sounds folder data&lt;level&gt;.mp3, for the
     * images folder data&lt;level&gt;_1.jpg, the only names the media scan keeps. The folder is the
     * scan's: the external files folder, or the internal one when there is no external storage.
     * A pack that isn't there gives FileNotFoundException.
     */
    public static final class FilePackFactory extends Factory
    {
        public FilePackFactory(int level, int concurrentCount)
        {
            super(null, "data" + level, concurrentCount);
        }

        @Override
        public MediaSource create(Context context, String id) throws IOException
        {
            File folder = AppUtils.getExternalDir(id, context);

            if (folder == null)
            {
                folder = AppUtils.getFilesSubDir(id, context);
            }

            String name = packName + (id.equals(Constants.soundsFolder) ? ".mp3" : "_1.jpg");
            return new FilePackSource(new File(folder, name));
        }
    }
}
