/*
 * Adds no behaviour to RecyclerView: the context-only constructor and the attribute-set
 * constructor used by XML inflation just call the matching superclass constructor.
 */
package com.funeasylearn.base.ui.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The list of words on the search screen.
 */
public class SearchWordsRecyclerView extends RecyclerView
{
    public SearchWordsRecyclerView(Context context)
    {
        super(context);
    }

    public SearchWordsRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
