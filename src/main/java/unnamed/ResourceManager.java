package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The media of one kind (pictures or sounds) by id, over every pack there is: the bundled pack of
 * level 1 and the downloaded packs of the levels 2 and 3 that the media scan found complete. An id
 * is looked up in the packs in that order.
 */
public class ResourceManager
{
    private final List<MediaSource> sources = new ArrayList<MediaSource>();

    /**
     * @param folder Constants.soundsFolder or Constants.imagesFolder
     */
    public ResourceManager(Context context, String folder) throws IOException
    {
        sources.add(new RawResourceSource.RawResourceFactory(1).create(context, folder));
        int levels = AppUtils.countAvailableLevels(3, false);
        for (int level = 2; level <= levels; level++)
        {
            sources.add(new FilePackSource.FilePackFactory(level, 1).create(context, folder));
        }
    }

    private MediaSource find(int id)
    {
        for (MediaSource source : sources)
        {
            if (source.hasEntry(id))
            {
                return source;
            }
        }
        return null;
    }

    public boolean hasEntry(int id)
    {
        return find(id) != null;
    }

    /** The entry's bytes, or null when no pack has it. */
    public InputStream openStream(int id) throws IOException
    {
        MediaSource source = find(id);
        return source == null ? null : source.openStream(id);
    }

    /** Where the entry lies in its pack's file, or null when no pack has it. */
    public FileSegment openDescriptor(int id) throws IOException
    {
        MediaSource source = find(id);
        return source == null ? null : source.openDescriptor(id);
    }
}
