package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * One ad network's native ad as the ad manager (BannerAdManager) uses it: it loads an ad, hands
 * out its view and reports to the listener when the ad is there or failed.
 */
public abstract class AdProvider
{
    protected final Context context;
    protected WeakReference<AdProviderListener> listenerRef;

    public AdProvider(Context context)
    {
        this.context = context;
    }

    /** The ad's view, or null while there is none. */
    public abstract View getView(Activity activity);

    protected abstract void initViews();

    /** The room the ad has on screen. */
    public abstract void onSizeChanged(int width, int height);

    public abstract void loadAd();

    public abstract boolean isLoaded();

    /** Whether one loaded ad can be shown again in another view. */
    public abstract boolean isRecyclable();

    public abstract void pauseAd();

    public abstract void resumeAd();

    public abstract void destroyAd();

    public void setListener(AdProviderListener listener)
    {
        listenerRef = new WeakReference<AdProviderListener>(listener);
    }

    /** Shows the ad's text in the view; the view goes when there is none. */
    protected void setAdText(TextView view, String text)
    {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public interface AdProviderListener
    {
        Context getContext();

        void onProviderReady();

        void onProviderFailed(Exception error);

        /** The user opened the ad. */
        default void onAdClicked()
        {
        }
    }
}
