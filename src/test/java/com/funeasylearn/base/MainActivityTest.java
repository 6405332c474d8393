package com.funeasylearn.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.funeasylearn.croatian.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void appStartsAndShowsMainLayout()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED));
        assertNotNull(activity.findViewById(R.id.main_layout));
    }
}
