package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.funeasylearn.base.global.FileDownload;
import com.funeasylearn.croatian.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;

/**
 * Checks whether media files up to version 3 are present. If any are missing, it tests that the
 * server can be reached and that a test file downloads with the expected content. The result goes
 * to the owning activity as a CheckMediaFilesResult.
 */
public class CheckMediaFilesDialog extends DialogFragment implements
        FileDownload.DownloadListener, MediaDownloader.Listener,
        NetworkUtils.ReachabilityListener
{
    private CheckMediaFilesResultHandler resultHandler;
    private String testFilePath;
    private boolean downloadPending, wasChecked;

    /**
     * Static so a task that outlives a configuration change can be re-attached to the recreated
     * dialog in onCreate.
     */
    private static CheckMediaFilesTask currentTask;

    //region Result Definitions
    /**
     * Possible results returned from the Check Media Files Dialog
     */
    public enum CheckMediaFilesResult
    {
        CMF_OK, CMF_NO_INTERNET, CMF_FAILED, CMF_CANCEL
    }
    //endregion

    //region Result Handler
    public interface CheckMediaFilesResultHandler
    {
        void onCheckMediafilesDialogResult(CheckMediaFilesResult result);
    }
    //endregion


    //region Static
    /**
     * Shows the Check Media Files Dialog
     * @param activity Pass the activity that's currently the owner of the screen
     */
    public static void show(FragmentActivity activity)
    {
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
        // Any earlier instance under the same tag is removed in the same transaction, so only one
        // stays shown.
        Fragment lastFrag = activity.getSupportFragmentManager().findFragmentByTag("CMFFragment");

        if (lastFrag != null)
        {
            trans.detach(lastFrag);
            trans.remove(lastFrag);
        }

        trans.addToBackStack(null);

        DialogFragment frag = new CheckMediaFilesDialog();
        try
        {
            // If show fails with IllegalStateException, the caller still gets CMF_CANCEL. For
            // that, the activity must implement CheckMediaFilesResultHandler, or the cast throws
            // ClassCastException.
            frag.show(trans, "CMFFragment");
        } catch (IllegalStateException ex)
        {
            ((CheckMediaFilesResultHandler)activity).onCheckMediafilesDialogResult(CheckMediaFilesResult.CMF_CANCEL);
        }
    }
    //endregion --- End Static ---


    //region FileDownload.DownloadListener Overrides
    /**
     * Called after the test file is downloaded and starts the background
     * task which reads and deletes the file
     *
     * @param url The url string of the original file
     * @param file The local file "copy" in the cache
     */
    @Override
    public void onFileDownloaded(String url, File file)
    {
        //once file download is done, check if it was downloaded correctly
        currentTask = new CheckMediaFilesTask(this);
        // The task reads and deletes the file, and its outcome arrives in finishCheck.
        currentTask.execute(file.getAbsolutePath());
    }

    @Override public void onProgress(String url, int current, int total) { }

    /**
     * Called on file download error - finish the dialog immediately and report back
     * to the parent that something went wrong
     * @param url The link of the file that didn't download properly
     * @param e Exception explaining what went wrong
     */
    @Override
    public void onFileError(String url, Exception e)
    {
        // dismiss can throw once the fragment's state has been saved. That is ignored so the
        // result is still reported.
        try{ dismiss(); } catch (Exception ex) { }

        if (resultHandler != null) {
            resultHandler.onCheckMediafilesDialogResult(CheckMediaFilesResult.CMF_FAILED);
        }

    }
    //endregion

    //region Check Media Files Task

    /**
     * Finishes the check process and disposes of the dialog, returning
     * the result to the caller-activity (that should implement CheckMediaFilesResultHandler)
     *
     * @param success Whether the test file was verified
     */
    void finishCheck(boolean success)
    {
        // Cleared first so a recreated dialog does not re-attach a finished task.
        currentTask = null;

        try{ dismiss(); } catch (Exception e) { }

        if (resultHandler != null){
            resultHandler.onCheckMediafilesDialogResult((success ?
                    CheckMediaFilesResult.CMF_OK : CheckMediaFilesResult.CMF_FAILED));
        }
    }


    /**
     * Background task that reads the first line of the downloaded test file,
     * deletes the file and checks the line's content
     */
    static final class CheckMediaFilesTask extends BackgroundTask<String, Integer, Boolean>
    {
        private WeakReference<CheckMediaFilesDialog> dialogRef;

        public CheckMediaFilesTask(CheckMediaFilesDialog dialog){
            dialogRef = new WeakReference<CheckMediaFilesDialog>(dialog);
        }

        public Boolean verifyTestFile(String... paths)
        {
            boolean result = false;

            try {
                //get the string and check if it's correct, delete and return
                BufferedReader reader = new BufferedReader(new FileReader(paths[0]));
                // readLine returns null for an empty file. The equals call below then throws
                // NullPointerException, which is caught and leaves the result false.
                String content = reader.readLine();
                reader.close();
                // The file is deleted before its content is checked, whether or not it matches.
                new File(paths[0]).delete();

                // Only a first line exactly equal to "FEL" counts as success. Any exception leaves
                // false.
                result = content.equals("FEL");
            }catch (Exception ignored) { }

            return result;
        }

        /**
         * Points the task at the recreated dialog so the result reaches the instance now showing.
         */
        public void attachDialog(CheckMediaFilesDialog dialog){
            dialogRef = new WeakReference<CheckMediaFilesDialog>(dialog);
        }

        @Override public void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // If the dialog has been collected, the result is dropped.
            if (dialogRef != null && dialogRef.get() != null)
                dialogRef.get().finishCheck(result);
        }

        @Override public void onFailure(Exception e){
            super.onFailure(e);

            if (dialogRef != null && dialogRef.get() != null)
                dialogRef.get().finishCheck(false);
        }

        @Override public void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
        }
        @Override public Boolean iDoInBackground(String... strings){ return verifyTestFile(strings); }
    }

    //endregion

    //region Fragment Overrides

    @Override
    public Context getContext() {
        // getActivity() is null while detached, so this may only be called while attached.
        return getActivity().getApplicationContext();
    }

    /**
     * Checks if the context is of the valid resultHandler type
     * and keeps the reference to it
     *
     * @param context Pass the context of the owner Activity
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The owning activity must implement CheckMediaFilesResultHandler; otherwise attaching
            // fails with ClassCastException.
            resultHandler = (CheckMediaFilesResultHandler) context;
        }

        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CheckMediaFilesResultHandler");
        }
    }

    /**
     * Called when the dialog is cancelled
     *
     * @param dialog The dialog reference that calls the method
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        resultHandler.onCheckMediafilesDialogResult(CheckMediaFilesResult.CMF_CANCEL);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);

        if (savedInstanceState != null) {
            // Restored so onCreateView knows whether to restart the media check or only rerun the
            // reachability test.
            wasChecked = savedInstanceState.getBoolean("siCheck");
        } else {
            wasChecked = false;
        }

        //local path of the test file downloaded from the server
        File cacheDir = getActivity().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache is used instead.
        if(cacheDir == null) cacheDir = getActivity().getCacheDir();
        testFilePath = cacheDir.toString() + File.separator + "test_file.txt";

        // A download that is already running is followed by listening for it instead of starting
        // another.
        downloadPending = AppComponents.getInstance().getFileDownload().isBusy();

        if (downloadPending) {
            AppComponents.getInstance().getFileDownload().addListener(this);
        }

        if (currentTask != null){
            currentTask.attachDialog(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_check_mediafiles, container, false);
        getDialog().setCanceledOnTouchOutside(false);

        if (!wasChecked) {
            // 3 matches the version threshold tested with allVersionsAbove(3) in
            // onFilesToDownloadFound.
            AppComponents.getInstance().getMediaDownloader().startDownload(3, this);
        } else {
            AppComponents.getInstance().getMediaDownloader().setListener(this);
            NetworkUtils.checkReachability(this);
        }

        AppUtils.styleTextView(view.findViewById(R.id.textViewMessage));

        return view;
    }

    /**
     * Removes the attached listeners
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both listeners are removed so no callback reaches a destroyed fragment.
        NetworkUtils.removeReachabilityListener(this);
        AppComponents.getInstance().getFileDownload().removeListener(this);
    }

    /**
     * Called when checking the media files failed
     *
     * @param cause Exception that occured during getting the list
     */
    @Override
    public void onFilesToDownloadException(Exception cause)
    {
        try{ dismiss(); } catch (Exception e) { }
        if (resultHandler != null){
            // Failing to get the file list reports CMF_CANCEL, not CMF_FAILED.
            resultHandler.onCheckMediafilesDialogResult(CheckMediaFilesResult.CMF_CANCEL);
        }

    }

    /**
     * Called after the media files are checked
     *
     * @param plan A plan specifiying which files need to be downloaded
     */
    @Override
    public void onFilesToDownloadFound(MediaDownloader.DownloadPlan plan)
    {
        // When every version is above 3 nothing needs downloading, so the check succeeds without
        // using the network.
        if(plan.allVersionsAbove(3))
        {
            try{ dismiss(); } catch (Exception e) { }

            if (resultHandler != null){
                resultHandler.onCheckMediafilesDialogResult(CheckMediaFilesResult.CMF_OK);
            }

        }

        //files need to be downloaded - check the server first
        else
        {
            wasChecked = true;
            NetworkUtils.checkReachability(this, "www.vendor.example");
        }

    }

    @Override
    public void onReachabilityTestResult(boolean reachable)
    {
        //on success, download the test file
        if (reachable){
            // The listener is registered before the download starts, so the completion callback is
            // not missed.
            downloadPending = true;
            AppComponents.getInstance().getFileDownload().addListener(this);
            AppComponents.getInstance().getFileDownload().download("http://www.vendor.example/download/check_download.php", testFilePath);
        }

        //no internet - report back
        else {
            try{ dismiss(); } catch (Exception e) { }
            if (resultHandler != null){
                resultHandler.onCheckMediafilesDialogResult(CheckMediaFilesResult.CMF_NO_INTERNET);
            }
        }

    }

    /**
     * Stores whether the check was done
     *
     * @param outState The bundle in which we store the data
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Written before super so the flag is part of the saved state.
        outState.putBoolean("siCheck", wasChecked);
        super.onSaveInstanceState(outState);
    }

    //endregion
}
