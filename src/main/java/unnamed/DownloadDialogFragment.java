package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.funeasylearn.base.global.FileDownload;
import com.funeasylearn.croatian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Asks the user to download the plan's files up to version tag and shows progress summed over all
 * files. It reports to the host activity with code 1 for success, 2 for cancel and 3 for error.
 */
public class DownloadDialogFragment extends DialogFragment implements FileDownload.DownloadListener
{

    private DownloadType type;
    private Button okButton, cancelButton;
    private View buttonsLayout;
    private ProgressBar progressBar;

    private DownloadButtonClickListener clickListener;
    private DownloadResultHandler resultHandler;
    private MediaDownloader.DownloadPlan fileList;
    private List<String> urls, destPaths;
    /**
     * tag is passed back with every result and is also the highest file version included.
     */
    private int tag, totalSize;
    private boolean downloading, visibleNow;
    private boolean[] downloadedFlags;

    //region Result Definitions
    /**
     * Types of dialog - Normal is non-IAB, other types relate to variable messages depending on the context
     */
    public enum DownloadType
    {
        DDT_NORMAL, DDT_IAB, DDT_PATCH
    }
    //endregion

    /**
     * Progress for all of the files. The elements will contain progress for each individual
     * file - map positions to this list and url/destination path positions
     *
     * To get the overall progress on the bar, we sum these up
     */
    private ArrayList<Integer> progressList;
    /**
     * Entries start at -1, meaning not yet reported, so the sum can be below the real progress.
     * For example, 4 entries with one at 50 and three unreported give 50 - 3 = 47.
     */
    private static int sumProgress(ArrayList<Integer> list) {
        int sum = 0;
        for (Integer item : list) {
            sum += item;
        }
        return sum;
    }

    //region Result Handler
    public interface DownloadResultHandler
    {
        void onDownloadDialogResult(int result, int tag, Exception e);
    }
    //endregion


    @SuppressLint("CommitTransaction")
    public static void show(FragmentActivity activity, int tag, DownloadType type)
    {
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
        Fragment lastFrag = activity.getSupportFragmentManager().findFragmentByTag("DownloadDialogFragment");

        if (lastFrag != null)
            trans.remove(lastFrag);

        trans.addToBackStack(null);

        DialogFragment frag = new DownloadDialogFragment();

        Bundle args = frag.getArguments();
        if(args == null)
        {
            args = new Bundle();
        }

        args.putInt("tag", tag);
        // The type is stored by ordinal and restored through values(), so reordering DownloadType
        // changes what saved arguments mean.
        args.putInt("type", type.ordinal());
        frag.setArguments(args);
        frag.show(trans, "DownloadDialogFragment");
    }

    //region Utility
    private void reportSuccess()
    {
        dismiss();
        resultHandler.onDownloadDialogResult(1, tag, null);
    }
    //endregion


    private void handleButtonClick(Button button)
    {
        // Tags are set in onCreateView: 1 for OK and 2 for cancel.
        int id = (Integer)button.getTag();

        if (id == 1)
        {
            buttonsLayout.setVisibility(View.INVISIBLE);

            // After a 500 ms pause with the buttons hidden, the progress bar is reset and shown
            // and the downloads start, unless the fragment was destroyed during the pause.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (resultHandler == null) return;
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    startDownloads();
                }
            }, 500);
        }

        else
        {
            dismiss();
            // DialogFragment.dismiss does not call onCancel. It is called here so downloads are
            // cancelled and result 2 is reported.
            onCancel(getDialog());
        }
    }

    //region Internal Methods

    /**
     * Computes the total size of the download for this plan from the DownloadPlan
     *
     * @param plan DownloadPlan with the download info
     */
    private void computeTotalSize(MediaDownloader.DownloadPlan plan)
    {
        int size = 0;
        for(int i=0;i<plan.size();i++)
        {
            // Uses the same version filter as onCreate, so the size covers exactly the files
            // queued.
            if(plan.getVersion(i) <= tag)
            {
                size += plan.getSize(i);
            }
        }
        totalSize = size;
    }


    private void startDownloads()
    {
       downloading = true;
       AppComponents.getInstance().getFileDownload().addListener(this);

        for (int i=0;i<urls.size();i++) {
            // urls and destPaths are built in step, so entry i of one pairs with entry i of
            // the other.
            AppComponents.getInstance().getFileDownload().download(urls.get(i), destPaths.get(i));
        }
    }
    //endregion

    //region FileDownload.DownloadListener Overrides
    @Override
    public void onProgress(String url, int current, int total)
    {
        progressBar.setVisibility(View.VISIBLE);

        //check if no CL specified or some weird combination
        current = (current <= 0) ? 0 : current;
        // A negative current becomes 0. An unknown or too-small total becomes current, so that
        // file reads 100%: current 300 with total -1 gives 300/300. Both 0 give 0/0 = NaN, which
        // Math.round turns into 0.
        total = ((total <= 0) || (total < current)) ? current : total;

        //cache the progress for this file and update the progress bar
        //with the new overall progress. This is cummulative over all files
        int fileIndex = urls.indexOf(url);

        // Per-file percent from 0 to 100. For example, 512 of 2048 bytes gives 25.
        int percent = Math.max(0, Math.round((current / (float)total) * 100));

        // The bar allows 100 per entry, so 6 entries give a maximum of 600.
        int maxProgress = progressList.size()*100;

        progressList.set(fileIndex, percent);
        progressBar.setMax(maxProgress);
        progressBar.setProgress(Math.min(sumProgress(progressList), maxProgress));
    }

    @Override
    public void onFileDownloaded(String url, File file)
    {
        // Forces this file to 100% before it is marked done.
        onProgress(url, 100, 100);

        int fileIndex = -1;
        for(int i=0;i<downloadedFlags.length;i++)
        {
            if(urls.get(i).equals(url)){
                fileIndex = i;
                break;
            }
        }

        if(fileIndex >= 0)
        {
            downloadedFlags[fileIndex] = true;
        }

        //report success back to parent and dismiss this window
        if (resultHandler != null && AppComponents.getInstance().getFileDownload().isComplete())
        {
            // Dismissal is skipped between onSaveInstanceState and onStart, while visibleNow is
            // false.
            if(visibleNow) {
                dismiss();
            }
            resultHandler.onDownloadDialogResult(1, tag, null);
        }
    }

    /**
     * If a file error occurs during download, cancel the rest of the queue, dismiss the dialog
     * and report the exception to the host once
     *
     * @param url The url or cache id of the file
     * @param e The Exception
     */
    @Override
    public void onFileError(String url, Exception e)
    {
        // Allows state loss so an error that arrives after state was saved still closes the
        // dialog.
        dismissAllowingStateLoss();
        AppComponents.getInstance().getFileDownload().cancelAll();

        resultHandler.onDownloadDialogResult(3, tag, e);
    }
    //endregion

    //region Dialog Overrides
    @Override
    public void onAttach(Activity activity)
    {
        try
        {
            resultHandler = (DownloadResultHandler) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DownloadResultHandler");
        }

        super.onAttach(activity);
    }


    /**
     * Called when the dialog is cancelled
     *
     * @param dialog The dialog reference that calls the method
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // All queued downloads are cancelled before result 2 is reported.
        AppComponents.getInstance().getFileDownload().cancelAll();
        resultHandler.onDownloadDialogResult(2, tag, null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        clickListener = new DownloadButtonClickListener(this);
        tag = getArguments().getInt("tag");
        type = DownloadType.values()[getArguments().getInt("type")];

        fileList = AppComponents.getInstance().getMediaDownloader().getResult();
        if(fileList == null)
        {
            // With no plan there is nothing to download, so success is reported at once.
            reportSuccess();
        }
        else
        {
            //Populate the names for the whole download process, run through the whole list
            //and add any files to the collection that are needed
            int size = fileList.size();
            urls = new ArrayList<>(size);
            destPaths = new ArrayList<>(size);

            for (int i=0;i<size;i++)
            {
                if(fileList.getVersion(i) <= tag)
                {
                    //each file adds the checksum entry first, then the data entry
                    urls.add(fileList.getUrlWithChecksum(i));
                    urls.add(fileList.getUrl(i));
                    destPaths.add(fileList.getName(i) + ".MD5");
                    destPaths.add(fileList.getName(i));
                }
            }//end for

            // After recreation the progress, flags and size are restored, while the name lists are
            // rebuilt from the plan. The plan must therefore yield the same entries in the same
            // order.
            if(savedInstanceState != null)
            {
                //restore the saved download info
                progressList = savedInstanceState.getIntegerArrayList("progList");
                downloadedFlags = savedInstanceState.getBooleanArray("dlList");
                totalSize = savedInstanceState.getInt("size");
            }
            else
            {
                // -1 marks entries with no progress reported yet.
                progressList = new ArrayList<>(Collections.nCopies(urls.size(), -1));

                //init the download list to start with all false values
                downloadedFlags = new boolean[urls.size()];
                Arrays.fill(downloadedFlags, false);

                //get the total download size of the plan for the user to inspect
                computeTotalSize(fileList);
            }

            visibleNow = false;

            if(urls.size() <= 0)
            {
                //there are no files to download - this is a success
                reportSuccess();
            }
            else
            {
                // If FileDownload is already busy, every file is queued again under the same names
                // without asking the user.
                downloading = AppComponents.getInstance().getFileDownload().isBusy();

                if (downloading) {
                    startDownloads();
                }
            }

        }//end else fileList == null
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        buttonsLayout = view.findViewById(R.id.l_dialog_buttons);

        okButton = view.findViewById(R.id.b_dialog_ok);
        cancelButton = view.findViewById(R.id.b_dialog_cancel);
        okButton.setTag(1); cancelButton.setTag(2);
        okButton.setText(R.string.download_confirm);

        AppUtils.styleButton(okButton);
        AppUtils.styleButton(cancelButton);
        progressBar = view.findViewById(R.id.progressBar1);

        // totalSize is the sum of the plan sizes, in the plan's own unit.
        String sizeStr = String.format(getResources().getString(R.string.download_promt2), totalSize);
        TextView bodyView2 = view.findViewById(R.id.textView2); bodyView2.setText(sizeStr);
        AppUtils.styleTextView(bodyView2);

        String body = "", title = "";
        switch(type)
        {
            case DDT_NORMAL:
                body = getResources().getString(R.string.download_promt1);
                title = getResources().getString(R.string.download_title);
            break;

            case DDT_IAB:
                body = getResources().getString(R.string.dialog_dowload_body_iab);
                title = getResources().getString(R.string.dialog_title_iab);
            break;

            case DDT_PATCH:
                body = getResources().getString(R.string.download_promt1);
                title = getResources().getString(R.string.download_title);
            break;
        }

        TextView bodyView1 = view.findViewById(R.id.textView1); bodyView1.setText(body);
        AppUtils.styleTextView(bodyView1);

        TextView titleView = view.findViewById(R.id.TextView01);
        titleView.setText(title);
        AppUtils.styleTextView(titleView);

        AppUtils.styleButton(okButton);
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // While a download runs, the buttons stay hidden and only the progress bar shows.
        if(AppComponents.getInstance().getFileDownload().isBusy())
        {
            buttonsLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (clickListener != null) {
            clickListener.detach();
            clickListener = null;
        }

        resultHandler = null;
        AppComponents.getInstance().getFileDownload().removeListener(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("downloading", downloading);

        //save download data here so we can continue progress
        outState.putIntegerArrayList("progList", progressList);
        outState.putBooleanArray("dlList", downloadedFlags);
        outState.putInt("size", totalSize);

        // Cleared so onFileDownloaded does not dismiss after state was saved. onStart sets it
        // again.
        visibleNow = false;
    }


    @Override
    public void onStart() {
        super.onStart();

        visibleNow = true;
    }

    //endregion

    //region Click Handler Class
    /**
     * Handles all of the click events and invokes the parent method that
     * performs the proper features
     */
    static final class DownloadButtonClickListener implements View.OnClickListener
    {
        private DownloadDialogFragment dialog;

        public DownloadButtonClickListener(DownloadDialogFragment dialog){
            this.dialog = dialog;
        }

        void detach()
        {
            // Drops the fragment reference so this listener no longer holds the destroyed
            // fragment.
            dialog = null;
        }

        @Override
        public void onClick(View v)
        {
            dialog.handleButtonClick((Button)v);
        }
    }
    //endregion
}
