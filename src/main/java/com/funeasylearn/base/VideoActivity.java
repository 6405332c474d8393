package com.funeasylearn.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.AppComponents;
import unnamed.VideoTutorialDialog;

/**
 * Plays the intro video full screen; when it is closed the video counts as seen and the main screen
 * comes back.
 */
public class VideoActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            VideoTutorialDialog.show(this);
        }
    }

    public void onTutorialClosed()
    {
        AppComponents.getInstance().getSettings().setIntroVideoSeen(true);
        finish();
    }
}
