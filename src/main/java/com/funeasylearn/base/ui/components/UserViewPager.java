/*
 * Adds no behaviour to ViewPager: both constructors only hand their arguments to the matching
 * ViewPager constructors, for code and inflation.
 */
package com.funeasylearn.base.ui.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the game pages.
 */
public class UserViewPager extends ViewPager
{
    public UserViewPager(Context context)
    {
        super(context);
    }

    public UserViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
