// Stand-in for the Google+ PlusOneButton: a plain control showing "+1"; a tap hands the listener an
// intent that views the URL the button was initialized with.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A tap gives the listener a view intent for the url, not the Google+ intent for its +1 screen.
 */
public class PlusOneButton extends FrameLayout
{
    public interface OnPlusOneClickListener
    {
        void onPlusOneClick(Intent intent);
    }

    private final TextView label;

    public PlusOneButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        label = new TextView(context);
        label.setText("+1");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(211, 72, 54));
        addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void initialize(final String url, final OnPlusOneClickListener listener)
    {
        label.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
