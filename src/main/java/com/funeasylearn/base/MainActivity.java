package com.funeasylearn.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.funeasylearn.croatian.R;

import unnamed.AppComponents;
import unnamed.CheckMediaFilesDialog;
import unnamed.DownloadDialogFragment;
import unnamed.MediaDownloader;

public class MainActivity extends AppCompatActivity implements DownloadDialogFragment.DownloadResultHandler,
        CheckMediaFilesDialog.CheckMediaFilesResultHandler
{
    /** The level chosen while its media were missing; 0 for none. */
    private int pendingLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null)
        {
            // The scan's plan tells which levels' media are there (AppUtils.countAvailableLevels).
            AppComponents.getInstance().getMediaDownloader().startDownload(3, null);
        }
    }

    //region Media of the levels

    /**
     * Switches to a level (the drawer's level items call this). When the level's media are not all
     * there yet, the download dialog asks for them first and the switch follows a successful
     * download; without a scan result the check dialog scans first.
     */
    public void selectLevel(int level)
    {
        MediaDownloader.DownloadPlan plan = AppComponents.getInstance().getMediaDownloader().getResult();

        if (plan == null)
        {
            pendingLevel = level;
            CheckMediaFilesDialog.show(this);
        }
        else if (!plan.allVersionsAbove(level))
        {
            pendingLevel = level;
            DownloadDialogFragment.show(this, level, DownloadDialogFragment.DownloadType.DDT_NORMAL);
        }
        else
        {
            applyLevel(level);
        }
    }

    private void applyLevel(int level)
    {
        pendingLevel = 0;
        AppComponents.getInstance().getSettings().setLevel(level);
    }

    @Override
    public void onDownloadDialogResult(int result, int tag, Exception e)
    {
        if (result == 1)
        {
            // A fresh scan records the new files, so the level counts as available.
            AppComponents.getInstance().getMediaDownloader().startDownload(3, null);
            applyLevel(tag);
        }
        else if (result == 3)
        {
            // The check dialog finds out whether the server can be reached.
            CheckMediaFilesDialog.show(this);
        }
    }

    @Override
    public void onCheckMediafilesDialogResult(CheckMediaFilesDialog.CheckMediaFilesResult result)
    {
        // After a good check the level is tried again; otherwise it stays as it was.
        if (result == CheckMediaFilesDialog.CheckMediaFilesResult.CMF_OK && pendingLevel > 0)
        {
            selectLevel(pendingLevel);
        }
    }

    //endregion
}
