package unnamed;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.util.SparseBooleanArray;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the media files that still need to be downloaded.
 */

public class MediaDownloader {
    
    private final Context context;
    private ResultHolder loader;
    private int type;
    
    
    public MediaDownloader(Context withContext) {
        context = withContext;
        type = 1;
    }
    
    public DownloadPlan getResult () {
        // null before the first startDownload, while scanning, and after a failed scan.
        return loader != null? loader.getResult() : null;
    }
    
    public void setType (int value) {
        type = value;
    }
    
    public void startDownload (int maxVersion, Listener withListener) {
        // Each call makes a fresh holder, so the result of an earlier scan is dropped, and an
        // earlier task still running reports only to its own holder. The task keeps the holder
        // only weakly, so this field is what keeps it alive.
        loader = new ResultHolder (withListener);
        FileScanTask task = new FileScanTask (context, loader);
        // State becomes loading before execute, so any callback finds the holder already in that
        // state.
        loader.startLoading();
        task.execute (new Integer[] {maxVersion});
    }
    
    public void setListener (Listener withListener) {
        
        // Before startDownload there is no holder, and the listener is dropped.
        if (loader != null) {
            loader.setListener (withListener);
        }
    }
    
    public static interface Listener {
        
        public void onFilesToDownloadFound (DownloadPlan thePlan);
        public void onFilesToDownloadException (Exception ex);
    }
    
    /**
     * Cache-system
     */
    
    static class ResultHolder implements Listener {
        
        public enum LoadState {
            EHS_INIT,
            EHS_LOADING,
            EHS_SUCCES,
            EHS_ERROR
        }
        
        /**
         * Result and error are kept so a listener attached after the scan finished still receives
         * them through setListener.
         */
        private DownloadPlan result;
        private Exception error;
        LoadState state;
        private boolean notified;
        /**
         * Held weakly, so the holder doesn't keep the listener alive. If it was collected when the
         * outcome arrived, notified stays false and the next setListener delivers the cached
         * outcome.
         */
        private WeakReference<Listener> listener;
        
        public ResultHolder (Listener withListener) {
            // state is still null at this point, so this call never delivers.
            setListener (withListener);
            result = null;
            state = LoadState.EHS_INIT;
            notified = false;
        }
        
        public void startLoading() {
            // Clears notified so an outcome cached by an earlier run isn't treated as delivered.
            notified = false;
            state = LoadState.EHS_LOADING;
        }
        
        public void setListener (Listener withListener) {
            
            listener = new WeakReference<Listener> (withListener);
            
            if (state == LoadState.EHS_SUCCES || state == LoadState.EHS_ERROR) {
                
                if (withListener != null && ! notified) {
                    // Set before posting so a second setListener before the Runnable runs doesn't
                    // deliver twice.
                    notified = true;
                    // new Handler() binds to the calling thread's Looper and throws if that thread
                    // has none. Posting makes delivery happen after setListener returns, never
                    // inside it.
                    new Handler ().post (new Runnable () {

                        @Override
                        public void run() {
                            
                            // Reads the fields when the Runnable runs, not when it was posted. A
                            // null plan is reported through the exception callback, with whatever
                            // error is stored.
                            if (getResult() != null) {
                                withListener.onFilesToDownloadFound (getResult());
                            }
                            else {
                                withListener.onFilesToDownloadException (getError());
                            }
                        }
                    });
                }
            }
        }
        
        public DownloadPlan getResult() {return result;}
        public Exception getError() {return error;}
        
        @Override
        public void onFilesToDownloadException(Exception ex) {
            
            state = LoadState.EHS_ERROR;
            error = ex;
            result = null;
            
            if (listener != null && listener.get() != null) {
                notified = true;
                listener.get().onFilesToDownloadException (ex);
            }
            else {
                notified = false;
            }
        }
        
        @Override
        public void onFilesToDownloadFound(DownloadPlan thePlan) {
            
            state = LoadState.EHS_SUCCES;
            result = thePlan;
            error = null;
            
            if (listener != null && listener.get() != null) {
                notified = true;
                listener.get().onFilesToDownloadFound (thePlan);
            }
            else {
                notified = false;
            }
        }  
    }
    
    static class FileScanTask extends BackgroundTask {
        
        private final Context context;
        private final List<String> pathsToDelete;
        private final WeakReference<Listener> listener;
        
        public FileScanTask (Context withContext, Listener withListener) {
            
            context = withContext;
            listener = new WeakReference<Listener> (withListener);
            pathsToDelete = new ArrayList<String> ();
        }
        
        /**
         * Maps 1, 2 and 3 to table rows 0, 1 and 2; any other value gives -1.
         *
         * @param version value to map
         *
         * @return row index in a size table
         */
        
        private static int versionToIndex (int version) {
            
            int ret = - 1;
            
            switch (version) {
                case 1:
                    ret = 0;
                    break;
                    
                case 2:
                    ret = 1;
                    break;
                    
                case 3:
                    ret = 2;
                    break;
                    
            }
            
            return ret;
        }
        
        /**
         * Fakes "data" and "patch" file names list so both contain
         * assumed file names.
         * 
         * @param dataNames list of data file names
         * @param patchNames list of patch file names
         * @param type expecting 0 for directory with sound files, 1 for directory with image files.
         * @param version target version
         * @param suffix expected file name suffix
         * @return number of file names that were added
         */
        
        private static int addFileNames (List<String> dataNames, List<String> patchNames, int type, int version, String suffix) {
            
            int ret = 0;
            int patchStart = 0;
            String fileName = null;
            
            // With no data file on disk, the expected name is made up. Version 3 gives "data3.mp3"
            // for type 0 and "data3_1.jpg" for type 1. The name counts in the return value, and
            // since the file doesn't exist, isFileValid later flags it for download.
            if (dataNames.size() == 0) {
                fileName = "data" + Integer.toString(version);
                
                if (type >= 1) {
                    fileName += "_" + Integer.toString(type);
                } // else - type has to be 0
                
                fileName += suffix;
                
                dataNames.add(fileName);
                patchStart = 1;
                ret = 1;
            }
            else {
                fileName = dataNames.get(0);
                patchStart = parseVersion(fileName);
            }
            
            // Adds patch names from one past the data file's suffix up to type. For sounds (type
            // 0) and for a freshly added image data name (start 1) the range is empty. An existing
            // "data3.jpg" (suffix 0) adds "patch3_1.jpg" unless it is already listed.
            for (int i = patchStart + 1; i <= type; i ++) {
                
                fileName = "patch" + Integer.toString (version) + "_" + Integer.toString (i) + suffix;
                
                if (! patchNames.contains (fileName)) {
                    patchNames.add (fileName);
                    ++ ret;
                }
            }
            
            return ret;
        }
        
        /**
         * Throws out file names where versions are clearly out of range.
         * 
         * @param dataNames list of data file names
         * @param patchNames list of patch file names
         * @param path used for delete-mark of existing files out of range
         * @param maxVersion highest version that is kept
         * @param dataInJustifiedRange if true, {@code maxVersion} is used as the lowest
         * version that is kept instead of the highest one found among the data files
         * @param maxJustifiedVersionIsOne if true, the lowest kept version is at least 1
         * @return number of files removed
         */
        
        private int filterOutOfRange (List<String> dataNames, List<String> patchNames, String path, int maxVersion, boolean dataInJustifiedRange, boolean maxJustifiedVersionIsOne) {
            
            int ret = 0;
            int maxJustifiedVersion = 0;
            int version;
            
            if (dataInJustifiedRange) {
                maxJustifiedVersion = maxVersion;
            }
            else {
                if (maxJustifiedVersionIsOne) {
                    maxJustifiedVersion = 1;
                }
                
                for (String fileName : dataNames) {
                    version = parseVersion (fileName);
                    
                    if (version > maxJustifiedVersion) {
                        maxJustifiedVersion = version;
                    }
                }
            }
            
            for (int i = 0; i < dataNames.size (); i ++) {
                version = parseVersion (dataNames.get (i));
                
                if (version < maxJustifiedVersion || version > maxVersion) {
                    pathsToDelete.add (path + dataNames.get (i));
                    dataNames.remove (i --);
                    ret ++;
                }
            }
            
            for (int i = 0; i < patchNames.size (); i ++) {
                version = parseVersion (patchNames.get (i));
                
                if (version <= maxJustifiedVersion || version > maxVersion) {
                    pathsToDelete.add (path + patchNames.get (i));
                    patchNames.remove (i --);
                    ret ++;
                }
            }
            
            return ret;
        }
        
        /**
         * Finds all data and patch files and sorts them into separate lists.
         * Any other file not starting with a dot is marked for deletion.
         *
         * @param cwd directory to examine
         *
         * @return pair of data and patch file name lists
         */
        
        private Pair<List<String>, List<String>> splitFileNames (File cwd) {
            
            Pair<List<String>, List<String>> ret;
            List<String> dataFileNames = new ArrayList<String> ();
            List<String> patchFileNames = new ArrayList<String> ();
            String fileNames [] = cwd.list ();
            
            // File.list returns null when cwd isn't a readable directory; both lists are then
            // empty.
            if (fileNames == null) {
                ret = new Pair<> (dataFileNames, patchFileNames);
            }
            else {
                
                for (String fileName : fileNames) {
                    
                    if (isDataFile (fileName)) {
                        dataFileNames.add (fileName);
                    }
                    else if (isPatchFile (fileName)) {
                        patchFileNames.add (fileName);
                    }
                    else if (! fileName.startsWith (".")) {
                        pathsToDelete.add (cwd.getPath() + File.separator + fileName);
                    }
                }
                
                ret = new Pair<> (dataFileNames, patchFileNames);
            }
            
            return ret;
        }
        
        /**
         * Lists the data and patch files in {@code cwd} whose version
         * matches {@code version} exactly.
         *
         * @param cwd directory to examine
         * @param version version to select
         *
         * @return pair of data and patch file name lists
         */
        
        private Pair<List<String>, List<String>> getFilesForVersion (File cwd, int version) {
            
            Pair<List<String>, List<String>> allNames;
            List<String> dataNames;
            List<String> patchNames;
            
            allNames = splitFileNames (cwd);
            
            dataNames = selectVersion (allNames.first, version, false);
            patchNames = selectVersion (allNames.second, version, false);
            
            return (new Pair<> (dataNames, patchNames));
        }
        
        /**
         * Picks file names belonging to targeted version, but excluding other versions.
         *
         * @param fileNames source collection
         * @param version targeted version to compare to
         * @param higherVersionsInList if true, file names with a version lower than
         * {@code version} are picked, too
         *
         * @return selected list
         */
        
        private static List<String> selectVersion (List<String> fileNames, int version, boolean higherVersionsInList) {
            
            List<String> ret = new ArrayList<String> ();
            String tag;
            int startPos;
            int endPos;
            
            for (String fileName : fileNames) {
                
                if (isDataFile (fileName)) {
                    tag = "data";
                }
                else if (isPatchFile (fileName)) {
                    tag = "patch";
                }
                else {
                    continue;
                }
                
                startPos = tag.length();
                endPos = 0;
                
                // The name already matched a data or patch pattern, so at least one digit follows
                // the tag and a non-digit ends the run; "patch3_2.mp3" yields 3.
                while (Character.isDigit (fileName.charAt (startPos + endPos))) {
                    ++ endPos;
                }
                
                if (endPos > 0) {
                    int versionGot = Integer.parseInt (fileName.substring (startPos, startPos + endPos));
                    
                    // getFilesForVersion passes false, so only names of exactly this version are
                    // kept. Names of other versions are neither returned nor marked for deletion
                    // here.
                    if (versionGot == version || (higherVersionsInList && versionGot < version)) {
                        ret.add (fileName);
                    }
                }
            }
            
            return ret;
        }

        /**
         * Adds the same version number once for each file in {@code src}.
         *
         * @param versions target
         * @param src source
         * @param defaultVersion required value
         */
        
        private static void addVersions (List<Integer> versions, List<String> src, int defaultVersion) {
            
            for (int i = 0; i < src.size(); i ++) {
                versions.add (defaultVersion);
            }
        }
        
        /**
         * Lists sizes for each collected file.
         *
         * @param sizes target list
         * @param src source file names
         * @param version selects the table row
         * @param table size table
         */
        
        private static void addSizes (List<Integer> sizes, List<String> src, int version, int[][] table) {
            
            for (String fileName : src) {
                // The row comes from the loop version: versions 2 and 3 select
                // rows 1 and 2. Any version above 3 maps to -1, which throws
                // ArrayIndexOutOfBoundsException. The column is the number after the last
                // underscore, or 0 when the name has none.
                sizes.add (table [versionToIndex (version)] [parseVersion (fileName)]);
            }
        }
        
        /**
         * Adds all elements of {@code src} to {@code dest}, prefixed with {@code prefix}.
         *
         * @param dest target list
         * @param src source
         * @param prefix value to prefix values from {@code src} with
         */
        
        private static void addWithPrefix (List<String> dest, List<String> src, String prefix) {
            
            for (String fileName : src) {
                dest.add (prefix + fileName);
            }
        }
        
        /**
         * Adds a download url for each file name.
         *
         * @param urlList target list
         * @param src source file names
         * @param type media type, "mp3" or "jpg"
         * @param version version the files belong to
         * @param isPatch if set to {@code true}, patch files will be expected
         */
        
        private static void addDownloadUrls (List<String> urlList, List<String> src, String type, int version, boolean isPatch) {
            
            for (String fileName : src) {
                // Locale.US keeps the %d digits ASCII whatever the device locale. "diff" carries
                // the loop version and "version" the file's underscore suffix. For example,
                // "data3_1.jpg" at version 3 gives diff=3, version=1, type=data.
                urlList.add (String.format (Locale.US,
                    "http://www.vendor.example/download/download-4.php?media=%s&diff=%d&version=%d&lang=%s&type=%s",
                    type, version, parseVersion (fileName), "hr",
                    isPatch? "patch" : "data"
                ));
            }
        }
        
        /**
         * Test file name if it is collection of data.
         *
         * @param fileName file to test
         *
         * @return result
         */
        
        private static boolean isDataFile (String fileName) {
            
            return fileName.matches ("data\\d+(_\\d+)?(\\.jpg|\\.mp3)");
        }
        
        
        /**
         * Test file name if it is collection of patches.
         *
         * @param fileName file to test
         *
         * @return result
         */
        
        private static boolean isPatchFile (String fileName) {
            
            return fileName.matches ("patch\\d+_\\d+(\\.jpg|\\.mp3)");
        }
        
        /**
         * Reads the digits after the last underscore, not the number after "data" or "patch".
         * "patch3_2.mp3" gives 2 and "data3_1.jpg" gives 1. "data3.mp3" gives 0 because it has no
         * underscore, and an underscore followed by a non-digit gives -1. Names matched by
         * isDataFile or isPatchFile end in ".jpg" or ".mp3", so the digit scan stops before the
         * end of the string.
         */
        private static int parseVersion (String fileName) {
            
            int ret = 0;
            int len = 0;
            int versionStart = fileName.lastIndexOf ('_');
            
            if (versionStart >= 0) {
                
                while (Character.isDigit (fileName.charAt (versionStart + 1 + len))) {
                    ++ len;
                }

                if (len == 0) {
                    ret = -1;
                }
                else {
                    ret = Integer.parseInt (fileName.substring (versionStart + 1, versionStart + 1 + len));
                }
            }
            
            return ret;
        }
        
        
        /**
         * Checks if given {@code fileName} is already on the device and matches the MD5
         * stored for it. A file without a stored MD5, with a read error or with a
         * mismatching MD5 is put into the to-delete list; on a mismatch the stored MD5
         * is cleared as well.
         * 
         * @param fileName file to check
         * @param cwd path of the directory holding the file
         * @return {@code true} if file is OK and doesn't require download
         */
        
        private boolean isFileValid (String fileName, String cwd) {
            
            boolean ret = false;
            File file = new File (cwd, fileName);
            
            // A missing file returns false without being marked for deletion. An existing file
            // with no stored checksum, a read failure or a mismatch is marked and also returns
            // false, so it is downloaded again.
            if (file.exists()) {
                
                String expectedMD5 = AppComponents.getInstance().getChecksums().getMd5 (fileName);
                
                if (expectedMD5 == null) {
                    pathsToDelete.add (file.getPath ());
                }
                else {
                    
                    String actualMD5;
                    
                    try {
                        actualMD5 = AppUtils.computeFileMd5 (file.getPath());
                    } catch (IOException ex) {
                        pathsToDelete.add (file.getPath());
                        return (ret);
                    }
                    
                    if (actualMD5 == null || ! actualMD5.equals (expectedMD5)) {
                        pathsToDelete.add (file.getPath());
                        AppComponents.getInstance().getChecksums().setMd5 (fileName, "");
                    }
                    else {
                        ret = true;
                    }
                }
            }
            
            return ret;
        }
        
        private void addNeedsDownloadFlags (List<Boolean> dest, List<String> src, String cwd) {
            
            for (int i = 0; i < src.size(); i ++) {
                
                dest.add (! isFileValid (src.get (i), cwd));
            }
        }
        
        /**
         * params[0] is the highest version to scan.
         */
        public DownloadPlan collectFiles (Integer... params) {
            
            int maxVersion = params [0];
            List<Integer> sizes;
            List<Boolean> needsDownload;
            int totalSize;
            SparseBooleanArray availablePatches;
            DownloadPlan.Status status;
            DownloadPlan.Error error;
            
            List<String> resultNames = new ArrayList<String> ();
            List<Integer> resultVersions = new ArrayList<Integer> ();
            List<String> resultUrls = new ArrayList<String> ();

            sizes = new ArrayList<> ();
            needsDownload = new ArrayList<> ();
            availablePatches = new SparseBooleanArray ();
            status = DownloadPlan.Status.ESS_OK;
            error = DownloadPlan.Error.ESS_OK;
            
            File cwdImages = AppUtils.getExternalDir (Constants.imagesFolder, context);
            File cwdSounds = AppUtils.getExternalDir (Constants.soundsFolder, context);
            
            // If either external directory is missing, both are replaced, so the two directories
            // always come from the same helper.
            if (cwdImages == null || cwdSounds == null) {
                // fall back when either external directory is unavailable
                cwdImages = AppUtils.getFilesSubDir (Constants.imagesFolder, context);
                cwdSounds = AppUtils.getFilesSubDir (Constants.soundsFolder, context);
            }
            
            // The result of mkdirs is ignored; isDirectory below catches both a failed create and
            // a path that exists as a plain file.
            cwdImages.mkdirs();
            cwdSounds.mkdirs();
                
            if (! cwdImages.isDirectory() || ! cwdSounds.isDirectory ()) {
                
                status = DownloadPlan.Status.ESS_ERROR;
                error = DownloadPlan.Error.ESS_NO_STORAGE_FOUND;
                // Returns before any scan, so pathsToDelete is still empty and nothing is deleted.
                return (new DownloadPlan (resultNames, resultVersions, resultUrls, sizes, needsDownload, availablePatches, status, error));
            }
            else {
                status = DownloadPlan.Status.ESS_OK;
            }
            
            collectDownloads (cwdImages, cwdSounds, maxVersion, resultNames, resultVersions, sizes, resultUrls, needsDownload, availablePatches);
            
            totalSize = 0;
            
            // Sizes come from the tables, not from the files, and only entries still needing
            // download are summed.
            for (int i = 0; i < needsDownload.size (); i ++) {
                
                if (needsDownload.get (i)) {
                    totalSize += sizes.get (i);
                }
            }
            
            if (totalSize > 0) {
                status = DownloadPlan.Status.ESS_DOWNLOAD;
                
                // Only the images directory's path is checked, though totalSize also counts sound
                // files. Status stays ESS_DOWNLOAD when space is short; the shortage shows only in
                // error.
                if (! AppUtils.hasEnoughSpace (cwdImages.getPath(), totalSize)) {
                    error = DownloadPlan.Error.ESS_NO_SPACE;
                }
            }
            else {
                error = DownloadPlan.Error.ESS_OK;
            }
            
            DownloadPlan ret = new DownloadPlan (
                resultNames,
                resultVersions,
                resultUrls,
                sizes,
                needsDownload,
                availablePatches,
                status,
                error
            );
            
            // Deletion runs only after the plan is built, so scanning and checksum checks never
            // see a partly cleaned directory. A file marked by isFileValid has already been
            // flagged for download. Return values are ignored, so a file that can't be deleted
            // stays in place.
            for (String path : pathsToDelete) {
                (new File (path)).delete();
            }
            
            return (ret);
        }
        
        private void collectDownloads (File cwdImages, File cwdSounds, int maxVersion, List<String> resultNames, List<Integer> resultVersions, List<Integer> sizes, List<String> resultUrls, List<Boolean> needsDownload, SparseBooleanArray availablePatches) {
            
            Pair<List<String>, List<String>> soundNames;
            Pair<List<String>, List<String>> imageNames;
            String cwdSoundsPath = cwdSounds.getPath() + File.separator;
            String cwdImagesPath = cwdImages.getPath() + File.separator;
            
            // Version 1 is never scanned; hasPatchesUpTo treats it as always available.
            for (int i = 2; i <= maxVersion; i ++) {
                
                soundNames = getFilesForVersion (cwdSounds, i);
                imageNames = getFilesForVersion (cwdImages, i);
                
                // With maxVersion 0, a sound data file is kept only if its parsed number is 0, as
                // in "data3.mp3", and no other data file parsed higher. No patch name meets the
                // keep condition, since a patch must parse above the justified version yet not
                // above 0.
                filterOutOfRange (soundNames.first, soundNames.second, cwdSoundsPath, 0, false, false);
                // Here the lowest kept version is at least 1 and the highest is 1. An image data
                // file therefore passes only with suffix _1, e.g. "data3_1.jpg", when no data file
                // has a higher suffix. "data3.jpg" parses as 0 and fails, and no patch name meets
                // the keep condition.
                filterOutOfRange (imageNames.first, imageNames.second, cwdImagesPath, 1, false, true);
                
                addFileNames (soundNames.first, soundNames.second, 0, i, ".mp3");
                addFileNames (imageNames.first, imageNames.second, 1, i, ".jpg");
                
                addWithPrefix (resultNames, soundNames.first, cwdSoundsPath); 
                addWithPrefix (resultNames, soundNames.second, cwdSoundsPath); 
                addWithPrefix (resultNames, imageNames.first, cwdImagesPath);
                addWithPrefix (resultNames, imageNames.second, cwdImagesPath);

                addVersions (resultVersions, soundNames.first, i);
                addVersions (resultVersions, soundNames.second, i);
                addVersions (resultVersions, imageNames.first, i);
                addVersions (resultVersions, imageNames.second, i);

                // The five add blocks below must append the four groups in the same order (sound
                // data, sound patches, image data, image patches). That way one index names the
                // same file in every parallel list. DownloadPlan rejects lists whose lengths
                // differ.
                addSizes (sizes, soundNames.first, i, Constants.soundDataSizes);
                addSizes (sizes, soundNames.second, i, Constants.soundPatchSizes);
                addSizes (sizes, imageNames.first, i, Constants.imageDataSizes);
                addSizes (sizes, imageNames.second, i, Constants.imagePatchSizes);

                addNeedsDownloadFlags (needsDownload, soundNames.first, cwdSoundsPath);
                addNeedsDownloadFlags (needsDownload, soundNames.second, cwdSoundsPath);
                addNeedsDownloadFlags (needsDownload, imageNames.first, cwdImagesPath);
                addNeedsDownloadFlags (needsDownload, imageNames.second, cwdImagesPath);
                
                // Version i counts as installed only when none of its files still needs a download
                // after the checks above.
                availablePatches.put (i, ! needsDownload.subList (resultVersions.indexOf (i), needsDownload.size ()).contains (true));
                
                addDownloadUrls (resultUrls, soundNames.first, "mp3", i, false);
                addDownloadUrls (resultUrls, soundNames.second, "mp3", i, true);
                addDownloadUrls (resultUrls, imageNames.first, "jpg", i, false);
                addDownloadUrls (resultUrls, imageNames.second, "jpg", i, true);
            }
        }
        
        /**
         * Delivers the result to the listener, if it is still around.
         */
        
        public void deliverResult (DownloadPlan thePlan) {
            
            super.onPostExecute (thePlan);
            
            if (listener.get() != null) {
                listener.get().onFilesToDownloadFound (thePlan);
            }
        }
        
        @Override
        public void onException (Exception e) {
            
            super.onException (e);
            
            if (listener.get() != null) {
                listener.get().onFilesToDownloadException (e);
            }
        }

        @Override
        public void onPostExecute(Object result) {
            deliverResult ((DownloadPlan) result);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            deliverProgress ((Integer[]) values);
        }

        @Override
        public Object doInBackground (Object[] params) {
            // startDownload calls execute with an Integer[], so the cast holds.
            return (collectFiles ((Integer[]) params));
        }
        
        public void deliverProgress (Integer... values) {
            super.onProgressUpdate (values);
        }
        
    }
    
    /**
     * Contains full listing needed for download or not.
     */
    
    public static final class DownloadPlan {
        
        public enum Status {
            ESS_OK,
            ESS_DOWNLOAD,
            ESS_ERROR
        }
        
        public enum Error {
            ESS_OK,
            ESS_NO_SPACE,
            ESS_NO_STORAGE_FOUND
        }
        
        private final DownloadPlan.Status status;
        private final DownloadPlan.Error error;
        private List<String> names;
        private List<String> urls;
        private List<Integer> sizes;
        private List<Integer> versions;
        private List<String> allNames;
        private List<Integer> allVersions;
        private SparseBooleanArray patchAvailable;
        
        
        /**
         * Only entries flagged in needsDownload go into names, urls, sizes and versions, while
         * allNames and allVersions keep every entry. getName, getUrl, getSize and getVersion
         * therefore index the download list, and getFileName and getTotalCount cover all files.
         */
        public DownloadPlan (List<String> resultNames, List<Integer> resultVersions, List<String> resultUrls, List<Integer> sizes, List<Boolean> needsDownload, SparseBooleanArray availablePatches, DownloadPlan.Status status, DownloadPlan.Error error) {
            
            int count;
            
            this.status = status;
            this.error = error;
            
            if (resultUrls.size() != (count = resultNames.size ())
                    || sizes.size() != count
                    || needsDownload.size() != count) {
                
                throw new IllegalArgumentException ("list sizes don't match");
            }
            
            names = new ArrayList<String> ();
            urls = new ArrayList<String> ();
            this.sizes = new ArrayList<Integer> ();
            versions = new ArrayList<Integer> ();
            allNames = new ArrayList<String> ();
            allVersions = new ArrayList<Integer> ();
            
            for (int i = 0; i < count; i ++) {
                
                if (needsDownload.get (i)) {
                    
                    names.add (resultNames.get (i));
                    urls.add (resultUrls.get (i));
                    this.sizes.add (sizes.get (i));
                    versions.add (resultVersions.get (i));
                }
                
                allNames.add (resultNames.get (i));
                allVersions.add (resultVersions.get (i));
            }
            
            // Stored by reference, not copied.
            patchAvailable = availablePatches;
        }
        
        public int size () {
            return names == null? 0 : names.size ();
        }
        
        public String getName (int index) {
            return names != null && index >= 0 && index < names.size()? names.get (index) : null;
        }

        public List<String> findNames (String what, int ofVersion) {
            
            List<String> ret = null;
            
            if (allNames != null) {
                ret = new ArrayList<String> ();
                
                for (int i = 0; i < allNames.size (); i ++) {
                    
                    // allVersions holds Integer; comparing with an int unboxes it, so this is a
                    // numeric comparison.
                    if (allVersions.get (i) == ofVersion) {
                        String name = allNames.get (i);
                        
                        // Matches any part of the full path, directory included.
                        if (name.contains (what)) {
                            ret.add (name);
                        }
                    }
                }
            }
            
             return ret;
        }
        
        public int getTotalCount () {
            
            return allNames == null? 0 : allNames.size ();
        }
        
        public String getUrl (int index) {
            return urls != null && index >= 0 && index < urls.size()? urls.get(index) : null;
        }

        public DownloadPlan.Status getStatus () {
            return status;
        }

        public String getUrlWithChecksum (int index) {
            // Every URL built by the scan already has a query string, so appending with '&' keeps
            // it well formed.
            return urls != null && index >= 0 && index < urls.size()?
                urls.get (index) + "&checksum=true" : null;
        }
        
        public int getSize (int index) {
            return sizes != null && index >= 0 && index < sizes.size()? sizes.get (index) : 0;
        }
        
        public int getVersion (int index) {
            return versions != null && index >= 0 && index < versions.size()? versions.get (index) : -1;
        }
        
        public boolean allVersionsAbove (int version) {
            
            // True for an empty download list.
            boolean ret = true;
            
            for (Integer v : versions) {
                if (v <= version) {
                    ret = false;
                    break;
                }
            }
            
            return ret;
        }
        
        public boolean hasPatchesUpTo (int version) {
            
            boolean ret = true;
            
            if (version == 1) {
                return (true);
            }
            
            if (patchAvailable == null) {
                return (false);
            }
            
            // Versions below 2 skip this loop and give true; a version never recorded reads as
            // false.
            for (int v = 2; v <= version; v ++) {
                ret = ret && patchAvailable.get (v);
            }
            
            return ret;
        }

        public String getFileName (int index) {
            return allNames != null && index >= 0 && index < allNames.size () ? allNames.get (index) : null;
        }
    }
    
    public int getType () {
        return type;
    }
    
}
