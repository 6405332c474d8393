/*
 * Shows a native express ad inside an inflated container, sized to fit that container's first
 * layout. Construction inflates the container, builds one AdListener and waits for the container's
 * first layout. That layout triggers onSizeChanged, which clamps the size, creates a fresh
 * NativeExpressAdView wired to the listener, puts it into the container and starts the request.
 * The listener forwards load, failure and open events to the provider listener. A failure runs
 * destroyAd, which drops the container and the stored size so that the next getView or size change
 * rebuilds everything.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.funeasylearn.croatian.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class AdMobAdView extends AdProvider {

    private View container;

    private boolean loading = false;
    private boolean adReady = true;

    private AdListener adListener = null;
    private NativeExpressAdView adView;

    private int width = 0;
    private int height = 0;

    private boolean requestPending = false;

    public AdMobAdView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Fires once: the listener removes itself on the first global layout and then passes the
     * view's measured size to onSizeChanged. Nothing is registered if the observer is no longer
     * alive.
     */
    private void waitForLayout(final View view) {
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean), so older
                    // devices need the deprecated name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    onSizeChanged(view.getWidth(), view.getHeight());
                }
            });
        }
    }

    /**
     * initViews must have run first, because the new view takes adListener as it stands at this
     * moment.
     */
    private void createAdView() {
        requestPending = false;
        adView = new NativeExpressAdView(context);
        adView.setAdListener(adListener);
    }

    @Override
    public View getView(Activity activity) {
        // destroyAd nulls the container, so the first getView after it inflates a new one and
        // waits for its layout again.
        if (container == null ) {
            initViews();
        }
        // A view may have only one parent, so the container is detached from any earlier host
        // before it is returned for adding elsewhere.
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
        return container;
    }

    @Override
    protected void initViews() {
        // Set here so that isLoaded reports ready again after destroyAd has cleared it.
        adReady = true;
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.l_native_ad_mob, null, false);
        container = layout.findViewById(R.id.l_native_ad);
        waitForLayout(container);
        adListener = new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Clears the ad view and container and resets the stored size, so a newly inflated
                // container requests again when it is laid out.
                destroyAd();
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onProviderFailed(new Exception("Error " + errorCode));
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loading = false;
                adReady = true;
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onProviderReady();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onAdClicked();
                }
            }

        };
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // The same size as the last request means no new request. destroyAd resets both values to
        // 0, so the next real size always passes.
        if (width == w && height == h) {
            return;
        }

        if (container == null) {
            initViews();
        }

        requestPending = true;
        width = w;
        height = h;
        createAdView();
        // Sizes are clamped in dp to 280..1200 wide and 250..1200 high. For example, if pxToDp
        // gives 360 for w and 200 for h, the ad is 360 by 250.
        int adWidth = Math.min(1200, Math.max(280, (int) AppUtils.pxToDp(context, w)));
        int adHeight = Math.min(1200, Math.max(250, (int) AppUtils.pxToDp(context, h)));
        adView.setAdSize(new AdSize(adWidth, adHeight));
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.addTestDevice("84CCEAECB4219588E263262BE10B4F7F");
        builder.addTestDevice("2FE0E756DD2646139628B724752870B7");
        ((ViewGroup)container).removeAllViews();
        ((ViewGroup)container).addView(adView);
        adView.loadAd(builder.build());
    }

    @Override
    public void loadAd() {
        // Makes no request: it invokes the listener's onAdLoaded directly, which marks the ad
        // ready and notifies the provider listener. The real request is made from onSizeChanged.
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    @Override
    public boolean isLoaded() {
        return adReady;
    }

    @Override
    public boolean isRecyclable() {
        return false;
    }

    @Override
    public void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void resumeAd() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        loading = false;
        adReady = false;
        adView = null;

        container = null;
        requestPending = false;
        width = 0;
        height = 0;
    }
}
