/*
 * Wraps one Facebook NativeAd and acts as its AdListener, so the SDK calls back into this class.
 * loadAd starts a request unless one is already running or an ad is already loaded. Once the ad
 * has loaded, getView inflates a fixed layout and fills it from the ad's images, texts, rating and
 * AdChoices icon. It then registers the call-to-action and the cover image as the clickable parts.
 * An error destroys the NativeAd, so the next loadAd creates a new one through initViews.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.funeasylearn.croatian.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookAdView extends AdProvider implements com.facebook.ads.AdListener{

    private  NativeAd nativeAd;
    private boolean loading = false;

    public FacebookAdView(Context context){
        super(context);
        initViews();
    }

    @Override
    protected void initViews() {
        // Each call replaces the ad object; loadAd calls this only after destroyAd has nulled the
        // field.
        nativeAd = new NativeAd(context, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(Activity activity) {
        // Stays null until an ad has loaded, so callers must check isLoaded or handle a null view.
        View view = null;
        if (isLoaded()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the layout root's own layout params are dropped; the
            // lint warning for this is suppressed above.
            view = inflater.inflate(R.layout.l_native_ad, null, false);
            TextView adTitle = (TextView)view.findViewById(R.id.tv_na_title);
            TextView adBody = (TextView)view.findViewById(R.id.tv_na_body);
            TextView sponsored = (TextView)view.findViewById(R.id.tv_na_sc);
            TextView subtitle = (TextView)view.findViewById(R.id.tv_na_subtitle);
            Button callToAction = (Button)view.findViewById(R.id.mb_na_cta);
            ImageView adMedia = (ImageView)view.findViewById(R.id.iv_na_cover);
            ImageView adIcon = (ImageView)view.findViewById(R.id.iv_na_icon);
            RatingBar adStars = (RatingBar)view.findViewById(R.id.rb_na_rating);

            //show images
            NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), adMedia);
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIcon);

            //show texts
            setAdText(adTitle, nativeAd.getAdTitle());
            setAdText(adBody, nativeAd.getAdBody());
            setAdText(sponsored, nativeAd.getAdSocialContext());
            setAdText(subtitle, nativeAd.getAdSubtitle());

            //Call to action
            callToAction.setText(nativeAd.getAdCallToAction());

            //star rating, hidden when the ad has none
            NativeAd.Rating adRating = nativeAd.getAdStarRating();
            if (null != adRating) {
                // The step size follows the ad's rating scale. With no rating, the bar is set to
                // GONE rather than shown empty.
                adStars.setStepSize((float) adRating.getScale());
                adStars.setRating((float) adRating.getValue());
            } else {
                adStars.setVisibility(View.GONE);
            }

            //AdChoices icon
            AdChoicesView adChoicesView = new AdChoicesView(activity, nativeAd, true);
            FrameLayout adChoicesContainer = (FrameLayout)view.findViewById(R.id.l_na_t);
            adChoicesContainer.addView(adChoicesView);

            //register view for interaction
            //register clickable instances
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(callToAction);
            clickableViews.add(adMedia);

            View adView = view.findViewById(R.id.l_native_ad);

            // The registered root is the l_native_ad view found inside the inflated layout, not
            // the layout root itself.
            nativeAd.registerViewForInteraction(adView, clickableViews);
        }
        return view;
    }

    /**
     * Ignored, because loadAd and getView do not depend on the host's size.
     */
    @Override
    public void onSizeChanged(int w, int h) {

    }

    @Override
    public void loadAd() {
        // The loading flag blocks a second request while one is running, and an ad that has
        // already loaded is kept instead of being replaced.
        if (!loading && (nativeAd == null || !nativeAd.isAdLoaded())) {
            if (nativeAd == null) {
                initViews();
            }
            loading = true;
            nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
        }
    }

    @Override
    public boolean isLoaded() {
        return (nativeAd != null && nativeAd.isAdLoaded());
    }

    @Override
    public boolean isRecyclable() {
        return true;
    }

    @Override
    public void pauseAd() {

    }

    @Override
    public void resumeAd() {

    }

    @Override
    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd.unregisterView();
        }
        loading = false;
        nativeAd = null;
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onAdClicked();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only the loading flag changes here; isLoaded reads readiness from the NativeAd itself.
        loading = false;
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onProviderReady();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        loading = false;
        // destroyAd nulls the ad, so isLoaded turns false and the next loadAd starts over with a
        // fresh NativeAd.
        destroyAd();
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onProviderFailed(new Exception(adError.getErrorMessage()));
        }
    }

}
