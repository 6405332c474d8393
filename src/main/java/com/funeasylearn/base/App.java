package com.funeasylearn.base;

import android.app.Application;

import unnamed.Analytics;
import unnamed.AppComponents;

/**
 * The application: sets up the app singleton and analytics at start.
 */
public class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppComponents.init(this);
        Analytics.init(this);
    }
}
