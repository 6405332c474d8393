/*
 * Serves media entries packed into one raw resource, picked by folder id (sounds or images). The
 * constructor reads an index of (id, offset) pairs from the resource's head through readIndex and
 * fills the offsets map, deriving each entry's length from the next entry's offset. hasEntry,
 * openStream and openDescriptor all look up that map, so they are only usable after the
 * constructor has loaded it.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Pair;
import android.util.SparseArray;

import com.funeasylearn.croatian.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads media entries from the app's raw resources.
 */

public class RawResourceSource extends MediaSource {
    
    private final Context context;
    int resId;
    
    /**
     * Maps entry id to (resource id as text, (offset, length)), with offsets counted from the
     * start of the raw resource.
     */
    private SparseArray<Pair<String, Pair<Integer, Integer>>> offsets = null;

    @Override
    public boolean hasEntry(int id) {
        return offsets.get (id) != null;
    }

    @Override
    public InputStream openStream(int id) throws IOException {
        
        InputStream ret;
        Pair<String, Pair<Integer, Integer>> entry = offsets.get (id);
        
        if (entry == null) {
            ret = null;
        }
        else {
            InputStream in = context.getResources().openRawResource (resId);
            // The offset is relative to the raw resource, so a fresh stream is skipped forward and
            // then wrapped with the entry's length.
            in.skip (entry.second.first);
            ret = new LimitedInputStream (in, entry.second.second);
        }
        
        return ret;
    }
    
    @Override
    public FileSegment openDescriptor (int id) throws IOException {
        
        FileSegment ret;
        Pair<String, Pair<Integer, Integer>> entry = offsets.get (id);
        
        if (entry == null) {
            ret = null;
        }
        else {
            
            AssetFileDescriptor afd = context.getResources().openRawResourceFd (resId);
            // getStartOffset is the raw resource's position inside the package file, so the sum is
            // an absolute position in the file at getPackageResourcePath; it is cast to int.
            long start = entry.second.first + afd.getStartOffset();
            ret = new AssetSegment (afd, (int) start, entry.second.second);
            ret.setPath (context.getPackageResourcePath());
        }
        
        return ret;
    }
    
    static class AssetSegment extends FileSegment {
        private final AssetFileDescriptor descriptor;
        
        public AssetSegment (AssetFileDescriptor afd, int offset, int len) {
            super (afd.getFileDescriptor (), offset, len);
            descriptor = afd;
        }
        
        @Override
        public void close() throws IOException {
            // Closing the AssetFileDescriptor also closes the file descriptor handed to the
            // superclass.
            descriptor.close();
        }
    }
    
    /**
     * Reads the index of the raw resource and records the offset and length
     * of each entry under its id.
     *
     * @return number of entries read
     */
    
    private int loadIndex () throws IOException {
        
        int count = 0;
        
        InputStream in = context.getResources().openRawResource (resId);
        List<Pair<Integer, Integer>> indexList;
        
        try {
             indexList = readIndex (in, 3);
        } finally {
            
            in.close();
        }
        
        if (indexList != null) {
            
            for (int i = 0; i < indexList.size(); i ++) {
                long totalSize;
                Pair<Integer, Integer> p = indexList.get (i);

                // Length is the gap to the next offset: offsets 16 and 400 give the first entry
                // 384 bytes.
                if (i < indexList.size() - 1) {
                    totalSize = indexList.get (i + 1).second - p.second;
                }
                else {
                    // The last entry runs to the resource's end: a length of 1000 with offset 400
                    // gives 600 bytes.
                    AssetFileDescriptor afd = context.getResources().openRawResourceFd (resId);
                    totalSize = afd.getLength() - p.second;
                    afd.close();
                }

                offsets.put (p.first, new Pair<String, Pair<Integer, Integer>> (Integer.toString (resId), new Pair<Integer, Integer> (p.second, (int) totalSize)));
            }

            count += indexList.size();
        }
        
        return count;
    }
    
    private RawResourceSource (Context ctx, String id) throws IOException {
        
        context = ctx;
        resId = resourceFor (id);
        
        // offsets starts as null for each new instance, so every construction reads the index
        // again.
        if (offsets == null) {
            offsets = new SparseArray<Pair<String, Pair<Integer, Integer>>> ();
            loadIndex();
        }
    }
    
    /**
     * Any id other than the two folder names gives 0.
     */
    private static int resourceFor (String id) {
        
        int ret = 0;
        
        if (id.equals (Constants.soundsFolder)) {
            ret = R.raw.sounds;
        }
        else if (id.equals (Constants.imagesFolder)) {
            ret = R.raw.images;
        }
        
        return ret;
    }
    
    public static final class RawResourceFactory extends Factory {
        
        public RawResourceFactory (int concurrentCount) {
            super (null, null, concurrentCount);
        }

        @Override
        public MediaSource create (Context context, String id) throws IOException {
            return new RawResourceSource (context, id);
        }
    }
    
}
