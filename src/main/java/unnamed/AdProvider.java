package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * One source of native ads (AdMobAdView, FacebookAdView): it loads an ad, hands out its view and
 * reports to one listener, held weakly.
 */
public abstract class AdProvider
{
    /**
     * Told when the provider's ad has loaded, failed or been clicked.
     */
    public interface AdProviderListener
    {
        void onProviderReady();

        void onProviderFailed(Exception error);

        default void onAdClicked()
        {
        }
    }

    protected final Context context;
    protected WeakReference<AdProviderListener> listenerRef;

    public AdProvider(Context context)
    {
        this.context = context;
    }

    public void setListener(AdProviderListener listener)
    {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Shows the text, or hides the view when the ad has none.
     */
    protected void setAdText(TextView view, String text)
    {
        if (TextUtils.isEmpty(text))
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The ad's view, or null when there is none to show.
     */
    public abstract View getView(Activity activity);

    protected abstract void initViews();

    /**
     * The size of the place the ad goes into, in pixels.
     */
    public abstract void onSizeChanged(int w, int h);

    public abstract void loadAd();

    public abstract boolean isLoaded();

    /**
     * True when getView builds a new view each time, so the ad can be shown again.
     */
    public abstract boolean isRecyclable();

    public abstract void pauseAd();

    public abstract void resumeAd();

    public abstract void destroyAd();
}
