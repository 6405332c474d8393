// Stand-in for the Audience Network NativeAd: loading "loads" an ad, posted on the main looper, and
// reports onAdLoaded. The ad's title is the placement id it was made for, its social context line the
// word "Ad", its call to action "Open"; it has no body, subtitle or rating; its images are plain
// colours. A click on a registered view reports onAdClicked.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class NativeAd implements Ad
{
    public enum MediaCacheFlag
    {
        ICON,
        IMAGE;

        public static final EnumSet<MediaCacheFlag> ALL = EnumSet.allOf(MediaCacheFlag.class);
    }

    public static class Image
    {
        private final int color;

        Image(int color)
        {
            this.color = color;
        }
    }

    public static class Rating
    {
        private final double value;
        private final double scale;

        public Rating(double value, double scale)
        {
            this.value = value;
            this.scale = scale;
        }

        public double getValue()
        {
            return value;
        }

        public double getScale()
        {
            return scale;
        }
    }

    private final String placementId;
    private AdListener adListener;
    private boolean loaded;
    private boolean destroyed;
    private final List<View> registeredViews = new ArrayList<>();

    /**
     * The context is ignored here; this stub needs no resources or network.
     */
    public NativeAd(Context context, String placementId)
    {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    /**
     * The flags are ignored and no request is sent, so this stub never reports onError, unlike the
     * real ad, whose load can fail.
     */
    public void loadAd(EnumSet<MediaCacheFlag> flags)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (destroyed)
                {
                    return;
                }
                loaded = true;
                if (adListener != null)
                {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded()
    {
        return loaded;
    }

    public String getAdTitle()
    {
        return placementId;
    }

    public String getAdBody()
    {
        return null;
    }

    public String getAdSocialContext()
    {
        return "Ad";
    }

    public String getAdSubtitle()
    {
        return null;
    }

    public String getAdCallToAction()
    {
        return "Open";
    }

    public Rating getAdStarRating()
    {
        return null;
    }

    public Image getAdCoverImage()
    {
        return new Image(Color.rgb(255, 224, 130));
    }

    public Image getAdIcon()
    {
        return new Image(Color.rgb(255, 183, 77));
    }

    /**
     * This stub only paints the image's colour, unlike the real call, which downloads the image
     * and displays it.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView)
    {
        if (image != null)
        {
            imageView.setImageDrawable(new ColorDrawable(image.color));
        }
    }

    public void registerViewForInteraction(View view, List<View> clickableViews)
    {
        unregisterView();
        View.OnClickListener click = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (adListener != null)
                {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View clickable : clickableViews)
        {
            clickable.setOnClickListener(click);
            registeredViews.add(clickable);
        }
    }

    public void unregisterView()
    {
        for (View clickable : registeredViews)
        {
            clickable.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    public void destroy()
    {
        destroyed = true;
        loaded = false;
    }
}
