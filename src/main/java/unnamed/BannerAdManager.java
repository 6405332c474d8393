/*
 * Manages banner ads in two ways: through an AdProvider that supplies a single view, and through
 * AdView banners placed into containers in an activity. startProvider creates a FacebookAdView
 * provider and loads it. If that provider reports a failure, onProviderFailed destroys it and
 * switches to an AdMobAdView once, until the next startProvider resets the fallback flag.
 * showBanner stores each AdView it creates in a SparseArray keyed by banner ID, so later calls can
 * reattach, pause, resume or destroy it. Public entry points do nothing when settings say ads are
 * removed or the user is premium. Banner availability reaches a weakly held listener after a
 * network reachability check.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.funeasylearn.croatian.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class BannerAdManager implements AdProvider.AdProviderListener, NetworkUtils.ReachabilityListener {

	public interface AdCallback {

	}

	public static interface BannerAvailabilityListener {
		public void onBannerAdAvailable(boolean available);
	}

	/**
	 * Indices into BANNER_DRAWABLES chosen by getBannerContent. BANNER_TO_REMOVE selects the first
	 * entry, and the other three follow the ad size picked for the screen.
	 */
	private static final int BANNER_TO_REMOVE = 0;
	private static final int BANNER_SMALL = 1;
	private static final int BANNER_MEDIUM = 2;
	private static final int BANNER_BIG = 3;

	/**
	 * The order must match the index constants above, or each size will show a different image.
	 */
	private static final int[] BANNER_DRAWABLES = {R.drawable.b_300x250px_add_rem, R.drawable.b_320x50px_add_rem, R.drawable.b_468x60px_add_rem, R.drawable.b_728x90px_add_rem};
	/**
	 * Key for the game banner in bannerViews. showMainBanner keys its banner by the container view
	 * ID instead, so both kinds of banner share one key space.
	 */
	private static final int GAME_BANNER = 1;

	private final Context context;
	/**
	 * Maps a banner ID to the AdView created by showBanner. Entries leave the map only through
	 * removeBanner, which also destroys the view.
	 */
	private final SparseArray<AdView> bannerViews;
	private AdProvider provider;
	/**
	 * Built once by getCachedRequest and reused for every game banner.
	 */
	private AdRequest cachedRequest;
	private AdRequest lastRequest;
	private final long createdAt;
	/**
	 * Set by markRetryNeeded and cleared when startProvider starts a load. refreshProvider
	 * destroys the provider only while this is set.
	 */
	private boolean retryPending;
	/**
	 * True once onProviderFailed has switched to the fallback provider, so a second failure
	 * destroys it without creating another. startProvider resets it.
	 */
	private boolean fallbackActive;
	private final boolean reloadEnabled;
	/**
	 * Held weakly so the manager does not keep the listener alive. It stays null until
	 * setBannerListener runs.
	 */
	private WeakReference<BannerAvailabilityListener> bannerListener;
	/**
	 * Last reachability result. When true, setBannerListener reports availability without running
	 * a new check.
	 */
	private boolean reachable;

	public BannerAdManager(Context context) {
		this.context = context;
		bannerViews = new SparseArray<>();
		cachedRequest = null;
		lastRequest = null;
		createdAt = System.currentTimeMillis();
		reloadEnabled = false;
		bannerListener = null;
		reachable = false;
	}

	public boolean isProviderReady() {
		return provider != null && provider.isLoaded();
	}

	public boolean isProviderRecyclable() {
		return provider != null && provider.isRecyclable();
	}

	public void markRetryNeeded() {
		retryPending = true;
	}

	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * Acts only after markRetryNeeded. The destroyed provider stays assigned, so a later
	 * startProvider reuses it rather than building a new one.
	 */
	public void refreshProvider() {
		if (provider != null && retryPending) {
			provider.destroyAd();
		}
	}

	public void onStart() {
		if (provider != null) {
			provider.resumeAd();
		}
	}

	public void onStop() {
		if (provider != null) {
			provider.pauseAd();
		}
	}

	public void onDestroy() {

	}

	@Override
	public void onProviderReady() {

	}

	@Override
	public void onProviderFailed(Exception error) {
		if (provider != null) {
			provider.destroyAd();
		}
		if (!fallbackActive) {
			provider = new AdMobAdView(context);
			provider.setListener(BannerAdManager.this);
			provider.loadAd();
			fallbackActive = true;
		}
	}

	/**
	 * Returns a pair of drawable and string resource IDs. With toRemove the first drawable is
	 * used; otherwise the screen's AdSize picks the index. For example, a large screen gives
	 * FULL_BANNER, then BANNER_MEDIUM, then drawable index 2. The text resource is the same in
	 * every case.
	 */
	private static Pair<Integer, Integer> getBannerContent(Context context, boolean toRemove) {
		int banner = BANNER_MEDIUM;

		Integer bannerImgRes = -1;
		Integer bannerTextRes = R.string.banner_remove;

		if (!toRemove) {
			AdSize adSize = getAdSize(context);

			if (adSize == AdSize.BANNER) {
				banner = BANNER_SMALL;
			} else if (adSize == AdSize.FULL_BANNER) {
				banner = BANNER_MEDIUM;

			} else if (adSize == AdSize.LEADERBOARD) {
				banner = BANNER_BIG;
			}
		} else {
			banner = BANNER_TO_REMOVE;
		}

		switch (banner) {
			case BANNER_TO_REMOVE:
				bannerImgRes = BANNER_DRAWABLES[banner];
				break;
			case BANNER_SMALL:
				bannerImgRes = BANNER_DRAWABLES[banner];
				break;
			case BANNER_MEDIUM:
				bannerImgRes = BANNER_DRAWABLES[banner];
				break;
			case BANNER_BIG:
				bannerImgRes = BANNER_DRAWABLES[banner];
				break;
		}

		return new Pair<>(bannerImgRes, bannerTextRes);
	}

	/**
	 * Detaches the banner from its container if the container is still in the activity, then
	 * destroys the AdView. The map entry is dropped even when no banner was stored.
	 */
	private void removeBanner(int viewID, int bannerID, Activity activity) {
		AdView bannerView = bannerViews.get(bannerID);

		if (bannerView != null) {
			ViewGroup adContainerView = (ViewGroup)activity.findViewById(viewID);

			if (adContainerView != null) {
				adContainerView.removeView(bannerView);
			}

			bannerView.removeAllViews();
			bannerView.destroy();
		}

		bannerViews.remove(bannerID);
	}

	/**
	 * Does nothing if the container is missing or GONE. With canReload and a stored AdView for
	 * bannerID, the existing view is detached from its old parent and reused without a new
	 * request. Otherwise a new AdView is built, loaded and stored. If loadAd throws, the error is
	 * tracked and the method returns before the map or the container is touched.
	 */
	@SuppressLint("NewApi")
	private void showBanner(int bannerID, int viewID, final Activity activity, String adUnitId, AdSize adSize, int width, int height, final AdRequest request,
			boolean canReload) {
		final ViewGroup adContainerView = (ViewGroup) activity.findViewById(viewID);

		if (adContainerView != null && adContainerView.getVisibility() != View.GONE) {
			AdView bannerView = bannerViews.get(bannerID);

			if (bannerView != null && canReload) {
				ViewGroup parentView = (ViewGroup) bannerView.getParent();

				if (parentView != null) {
					parentView.removeView(bannerView);
				}
			} else {
				// Uses the application context so the AdView kept in bannerViews does not hold the
				// activity through its context.
				bannerView = new AdView(activity.getApplicationContext());
				bannerView.setAdSize(adSize);
				bannerView.setAdUnitId(adUnitId);
				bannerView.setTag("ta");

				// setHardwareLayer runs only on Honeycomb and later, which the NewApi suppression
				// above relies on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					AppUtils.setHardwareLayer(bannerView, true);
				}

				try {
					bannerView.loadAd(request);
				} catch (Exception e) {
					Analytics.trackException(e, false);
					return;
				}

				bannerViews.put(bannerID, bannerView);
			}

			// Clears the container first so it holds only this banner, sized to the given pixel
			// width and height.
			adContainerView.removeAllViews();
			adContainerView.addView(bannerView, width, height);
		}
	}

	/**
	 * Uses viewID both as the map key and as the container ID. Each call builds a fresh request,
	 * kept in lastRequest, and picks the ad size from the screen layout. Because canReload is
	 * true, a banner already stored under this ID is reattached instead of reloaded.
	 */
	public void showMainBanner(int viewID, final Activity activity) {
		if (!AppComponents.getInstance().getSettings().isAdsRemoved() && !AppComponents.getInstance().getSettings().isPremium()) {
			showBanner(viewID, viewID, activity, "YOUR_MAIN_BANNER_AD_UNIT_ID", getAdSize(activity),
					activity.getResources().getDimensionPixelSize(R.dimen.ad_main_width),
					activity.getResources().getDimensionPixelSize(R.dimen.ad_main_height), buildRequest(), true);

		}
	}

	/**
	 * Stores the banner under GAME_BANNER whatever viewID is. It uses the fixed medium rectangle
	 * size and the shared cached request.
	 */
	public void showGameBanner(int viewID, final Activity activity) {
		if (!AppComponents.getInstance().getSettings().isAdsRemoved() && !AppComponents.getInstance().getSettings().isPremium()) {
			showBanner(GAME_BANNER, viewID, activity, "YOUR_GAME_BANNER_AD_UNIT_ID", AdSize.MEDIUM_RECTANGLE,
					activity.getResources().getDimensionPixelSize(R.dimen.ad_game_width),
					activity.getResources().getDimensionPixelSize(R.dimen.ad_game_height), getCachedRequest(), true);
		}
	}

	/**
	 * Removes only the GAME_BANNER entry; viewID just locates the container to detach it from.
	 */
	public void hideBanner(int viewID, final Activity activity) {
		removeBanner(viewID, GAME_BANNER, activity);
	}

	public void pauseBanner(int id) {
		AdView banner = bannerViews.get(id);

		if (banner != null) {
			banner.pause();
		}
	}

	public void resumeBanner(int id) {
		AdView banner = bannerViews.get(id);

		if (banner != null) {
			banner.resume();
		}
	}

	public void pauseGameBanner() {
		pauseBanner(GAME_BANNER);
	}

	public void resumeGameBanner() {
		resumeBanner(GAME_BANNER);
	}

	private static void configureRequest(AdRequest.Builder builder) {

	}

	/**
	 * Maps the screen size class to an ad size. Large gives FULL_BANNER and xlarge gives
	 * LEADERBOARD; small, normal or undefined give BANNER.
	 */
	private static AdSize getAdSize(Context context) {
		int layout = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

		AdSize size;

		switch (layout) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				size = AdSize.FULL_BANNER;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				size = AdSize.LEADERBOARD;
				break;
			default:
				size = AdSize.BANNER;
				break;
		}

		return size;
	}

	/**
	 * Leaves both views unchanged when ads are removed or the user is premium.
	 */
	public static void setBannerContent(Context context, boolean toRemove, ImageView bannerImg, TextView bannerTxt) {
		if (!AppComponents.getInstance().getSettings().isAdsRemoved() && !AppComponents.getInstance().getSettings().isPremium()) {
			Pair<Integer, Integer> pair = getBannerContent(context, toRemove);
			bannerImg.setImageResource(pair.first);
			bannerTxt.setText(context.getString(pair.second));
		}
	}

	public void onActivityResumed(Activity activity) {

	}

	public void onActivityStopped(Activity activity) {

	}

	public void onBannerPaused(int bannerType, Activity activity) {

	}

	public void init(Context context, AdCallback callback) {

	}

	/**
	 * Builds one request lazily and returns the same instance on later calls; configureRequest
	 * adds nothing to the builder.
	 */
	private AdRequest getCachedRequest() {
		if (cachedRequest == null) {
			AdRequest.Builder builder = new AdRequest.Builder();

			configureRequest(builder);

			cachedRequest = builder.build();
		}

		return cachedRequest;
	}

	private AdRequest buildRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();

		configureRequest(builder);

		lastRequest = builder.build();
		return lastRequest;
	}

	public void setAdPosition(int width, int height) {
		if (provider != null) {
			provider.onSizeChanged(width, height);
		}
	}

	/**
	 * Stores the listener weakly. If the last reachability result was true, it posts availability
	 * true through a new Handler, which needs a Looper on the calling thread. Otherwise it starts
	 * a reachability check, whose result arrives in onReachabilityTestResult.
	 */
	public void setBannerListener(BannerAvailabilityListener listener) {
		if (!AppComponents.getInstance().getSettings().isAdsRemoved() && !AppComponents.getInstance().getSettings().isPremium()) {
			bannerListener = new WeakReference<>(listener);

			if (reachable) {
				Handler handler = new Handler();

				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onBannerAdAvailable(true);
					}
				});
			} else {
				NetworkUtils.checkReachability(this, "www.admob.com");
			}
		}
	}

	public View getBannerView(Activity activity) {
		return provider == null ? null : provider.getView(activity);
	}

	/**
	 * Creates a FacebookAdView only when no provider exists, so a fallback left by
	 * onProviderFailed is reused here. The provider is loaded only if not already loaded, and
	 * retryPending is cleared only in that case. fallbackActive is reset on every call, so a later
	 * failure can fall back again.
	 */
	public void startProvider(Context context) {
		if (provider == null) {
			provider = new FacebookAdView(context);
			provider.setListener(this);
		}

		if (!provider.isLoaded()) {
			provider.loadAd();
			retryPending = false;
		}

		fallbackActive = false;
	}

	@Override
	public void onReachabilityTestResult(boolean isReachable) {
		reachable = isReachable;

		if (bannerListener != null && bannerListener.get() != null) {
			bannerListener.get().onBannerAdAvailable(isReachable);
		}
	}

	@Override
	public void onReachabilityChecked() {

	}
}
