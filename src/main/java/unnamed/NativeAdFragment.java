/*
 * Shows a banner ad from a shared ad manager inside a card on one page of a paged game, with tap
 * zones and an autoplay button for navigation. Creating the view calls loadAd, which puts the
 * manager's banner view into the card and restyles its text when the provider can be recycled. The
 * adLoaded flag stops the ad from being rebuilt on each resume, and the destroy callbacks reset
 * it. Pausing and resuming call the manager's onStop and onStart. Navigation clicks go through a
 * weakly held listener to onNavClick, which forwards them to the game held in s_game.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;

public class NativeAdFragment extends BaseFragment
{

    private View emptyStartView;

    private View emptyEndView;

    private NativeAdClickListener clickListener;

    private CardView cardView;

    /**
     * Reset in bindViews, onDestroy and onDestroyView, so the next loadAd after the view is
     * recreated builds the ad again.
     */
    private boolean adLoaded = false;

    /**
     * The banner view the ad manager returns, and the root that styleAdViews searches for its
     * child views.
     */
    private View adView;
    private FrameLayout topContainer;
    private View mediaView;
    private View bottomContainer;

    private TextView sponsoredView;
    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView scView;
    private RatingBar ratingBar;
    private TextView bodyView;
    private Button ctaButton;

    private ImageView coverView;
    private View adContainer;

    /**
     * Looks the child views up inside the banner view, not in the fragment layout, so every field
     * is null if the banner's layout lacks that id.
     */
    private void bindViews(View v)
    {
        adLoaded = false;
        adContainer = v.findViewById(R.id.l_native_ad);
        topContainer = (FrameLayout) v.findViewById(R.id.l_na_t);
        mediaView = v.findViewById(R.id.l_mv);
        bottomContainer = v.findViewById(R.id.l_na_b);
        sponsoredView = (TextView) v.findViewById(R.id.tv_na_sponsored);
        iconView = (ImageView) v.findViewById(R.id.iv_na_icon);
        titleView = (TextView) v.findViewById(R.id.tv_na_title);
        subtitleView = (TextView) v.findViewById(R.id.tv_na_subtitle);
        scView = (TextView) v.findViewById(R.id.tv_na_sc);
        ratingBar = (RatingBar) v.findViewById(R.id.rb_na_rating);
        bodyView = (TextView) v.findViewById(R.id.tv_na_body);
        ctaButton = (Button) v.findViewById(R.id.mb_na_cta);
        coverView = (ImageView) v.findViewById(R.id.iv_na_cover);
    }

    /**
     * The tag is set in createContentView: 0 is the start tap zone, 1 the end zone and 2 the
     * autoplay button. Any other tag is ignored.
     */
    private void onNavClick(View v)
    {
        switch ((int)v.getTag()) {
            case 0:
                s_game.get().previousPage(pagePosition);
                break;
            case 1:
                s_game.get().advancePage(pagePosition);
                break;
            case 2:
                s_game.get().toggleAutoplay();
                break;
        }
    }

    /**
     * Called from both createContentView and onResume. The guard makes the second call a no-op
     * once a banner is in the card.
     */
    private void loadAd()
    {
        // if already created, skip
        if (adLoaded) return;

        BannerAdManager adManager = AppComponents.getInstance().getAdManager();
        // if provider is not ready, hide the ad
        if (!adManager.isProviderReady()) {
            adLoaded = false;
            // adContainer is only set after styleAdViews has run, so on the first load it is still
            // null and nothing is hidden.
            if (adContainer != null) adContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // Get ad View
        adView = adManager.getBannerView(getActivity());

        // Styling comes before the card is cleared and the banner added, so the banner's text
        // views are already restyled when it is attached.
        if (adManager.isProviderRecyclable()) styleAdViews();

        // Clears any earlier banner so the card never holds two. If the manager returns null, the
        // card is left empty.
        cardView.removeAllViews();

        if (adView != null) {
            cardView.addView(adView);

            adLoaded = true;

            cardView.invalidate();
        } else  adLoaded = false;
    }

    /**
     * The colours and pixel sizes come from the app's resources. getDimension already returns
     * pixels, which is why COMPLEX_UNIT_PX is used.
     */
    private void styleAdViews()
    {
        bindViews(adView);

        // get screen layout
        int screenLayout = getActivity().getResources().getConfiguration().screenLayout;
        // A normal screen is not a tablet; a large or xlarge one is.
        boolean isTablet = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        int textColorDark = AppUtils.getColorCompat(getResources(), R.color.textColorDark);
        titleView.setTextColor(textColorDark);
        subtitleView.setTextColor(textColorDark);
        scView.setTextColor(textColorDark);
        bodyView.setTextColor(textColorDark);

        sponsoredView.setTextColor(AppUtils.getColorCompat(getResources(), R.color.textColorDarkSecondary));

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_medium));
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_small));
        scView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_small));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tv_small));

        // store line only on large screens
        if (!isTablet) scView.setVisibility(View.GONE);

        // An unrated ad reports 0.0, which is under 0.1, so its empty star bar is removed. A
        // rating of 4.5 keeps the bar.
        if (Math.abs(ratingBar.getRating()) < 0.1) ratingBar.setVisibility(View.GONE);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_vocab_native_ad, container, false);

        // Created before loadAd and before the tags are set, so every clickable view below shares
        // this one listener.
        clickListener = new NativeAdClickListener(this);
        adView = null;

        cardView = (CardView) v.findViewById(R.id.cv_img);

        loadAd();

        emptyStartView = v.findViewById(R.id.view_empty_start);
        emptyStartView.setTag(0);

        emptyStartView.setOnClickListener(clickListener);

        emptyEndView = v.findViewById(R.id.view_empty_end);
        emptyEndView.setTag(1);

        emptyEndView.setOnClickListener(clickListener);

        // The start and end zones also get the shared touch listener from the base class.
        emptyStartView.setOnTouchListener(s_clearPressOnExit);
        emptyEndView.setOnTouchListener(s_clearPressOnExit);

        View autoplayView = v.findViewById(R.id.fab_autoplay);
        autoplayView.setTag(2);
        autoplayView.setOnClickListener(clickListener);

        // Autoplay can only be toggled in landscape. In portrait the button takes no space.
        if (!AppUtils.isLandscape(getActivity())) autoplayView.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adLoaded = false;

        // Empties the banner's own container and drops the view references, so the banner's
        // children are not held after the fragment is gone.
        if (adContainer != null) ((RelativeLayout)adContainer).removeAllViews();
        iconView = null;
        coverView = null;
        adContainer = null;
        topContainer = null;
        ctaButton = null;
        sponsoredView = null;
        titleView = null;
        subtitleView = null;
        scView = null;
        ratingBar = null;
        bodyView = null;
        emptyStartView = null;
        emptyEndView = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the weak reference makes any click still queued on old views do nothing.
        if (clickListener != null) {
            clickListener.clear();
            clickListener = null;
        }

        adLoaded = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppComponents.getInstance().getAdManager().onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAd();

        // A banner that is already shown on resume is flagged to the manager through
        // markRetryNeeded before onStart is called.
        if (adLoaded) AppComponents.getInstance().getAdManager().markRetryNeeded();

        AppComponents.getInstance().getAdManager().onStart();
    }

    /**
     * Holds the fragment through a WeakReference, so the views this listener is attached to do not
     * keep the fragment alive.
     */
    static final class NativeAdClickListener implements View.OnClickListener
    {
        private final WeakReference<NativeAdFragment> owner;

        public NativeAdClickListener(NativeAdFragment owner)
        {
            this.owner = new WeakReference<>(owner);
        }

        public void clear()
        {
            owner.clear();
        }

        @Override
        public void onClick(View v) {

            if (owner.get() != null) {
                owner.get().onNavClick(v);
            }
        }
    }
}
