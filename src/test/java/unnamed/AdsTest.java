/*
 * Checks how ads appear for unpaid, premium and ad-free users under Robolectric, using real
 * activities. Before each test a socket is opened on loopback port 80 for the ad host, and after
 * each test it is closed and both purchases are cleared. settle() runs the main looper so ads that
 * arrive from other threads are attached. startGame() and pager() locate the vocabulary pager, and
 * housePage() finds which of its pages, if any, holds the house ad.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingService;
import com.funeasylearn.base.GameActivity;
import com.funeasylearn.base.MainActivity;
import com.funeasylearn.croatian.R;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/**
 * Banners and the house ad page for an unpaid user, none for a premium or ad-free one. The ad
 * network's host (www.admob.com, 127.0.0.1 in the test hosts file) answers: the main banner waits
 * for a connection to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /**
     * Nothing calls accept(). The backlog of 50 lets connections to the ad host complete in the
     * kernel anyway, which is all the main banner waits for.
     */
    private ServerSocket adHost;

    @Before
    public void setUp() throws Exception
    {
        adHost = new ServerSocket(80, 50, InetAddress.getLoopbackAddress());
        Prefs.putString("upref-language", "en");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() throws Exception
    {
        adHost.close();
        // Clearing both products in tearDown() means a failed test cannot leave the next one
        // running as a paying user.
        BillingService.setPurchased("premium", false);
        BillingService.setPurchased("remove_ads", false);
    }

    /** Runs the main looper for a while, so answers from other threads and posted ads arrive. */
    private static void settle() throws InterruptedException
    {
        // About one second in total: 20 rounds of a 50 ms sleep followed by draining the main
        // looper.
        for (int i = 0; i < 20; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ViewGroup mainBanner() throws InterruptedException
    {
        // A new MainActivity is built on each call, so a purchase state changed just before the
        // call is read when the activity is created.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return (ViewGroup) activity.findViewById(R.id.ad_main_banner);
    }

    /** The vocabulary game of unit 9, once its pages are there. */
    private static GameActivity startGame() throws InterruptedException
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("gameType", GameType.GAMETYPE_VOCABULARY.ordinal())
                .putExtra("unitId", 9);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Gives the game up to ten settle() rounds, about 10 s, to add its pager. If it never
        // appears, pager() still returns null and the caller fails on it.
        for (int i = 0; i < 10 && pager(activity) == null; i++)
        {
            settle();
        }
        return activity;
    }

    private static ViewPager pager(GameActivity activity)
    {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            // Takes the first GameVocabFragment that has a view. Fragments that are added but have
            // no view yet are skipped.
            if (fragment instanceof GameVocabFragment && fragment.getView() != null)
            {
                return (ViewPager) fragment.getView().findViewById(R.id.viewPager_vocab);
            }
        }
        return null;
    }

    /**
     * Returns -1 when no page is the house ad. The premium test and the third-showing test use -1
     * to mean "no house page".
     */
    private static int housePage(ViewPager pager)
    {
        VocabPagerAdapter pages = (VocabPagerAdapter) pager.getAdapter();
        for (int page = 0; page < pages.getCount(); page++)
        {
            if (pages.isOurAd(page))
            {
                return page;
            }
        }
        return -1;
    }

    @Test
    public void anUnpaidUserGetsTheMainBanner() throws Exception
    {
        ViewGroup container = mainBanner();
        assertEquals(1, container.getChildCount());
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals(1, banner.getChildCount());
        // Below the content (the browser with its play button), not over it.
        assertTrue(container.getHeight() > 0);
        assertTrue(container.getTop() >= container.getRootView().findViewById(R.id.layout_is_group).getBottom());
    }

    @Test
    public void theHousePageLiesAmongTheCardsAndItsSkipMovesToTheNextCard() throws Exception
    {
        GameActivity activity = startGame();
        ViewPager pager = pager(activity);
        VocabPagerAdapter pages = (VocabPagerAdapter) pager.getAdapter();
        int house = housePage(pager);
        // The house page lies strictly between the first card and the last page, so it is never
        // the first or last thing shown.
        assertTrue(house > 0 && house < pages.getCount() - 1);

        // Swiped page by page (without drawing, the pager's smooth scroll never moves).
        for (int page = 1; page <= house; page++)
        {
            pager.setCurrentItem(page, false);
            settle();
        }
        assertEquals(house, pager.getCurrentItem());
        assertTrue(pages.getFragment(house) instanceof VocabAdFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_our_ad_bottom).getVisibility());

        // Skip must move exactly one page, onto an ordinary card (VocabItemFragment).
        activity.findViewById(R.id.mb_skip).performClick();
        settle();
        assertEquals(house + 1, pager.getCurrentItem());
        assertTrue(pages.getFragment(house + 1) instanceof VocabItemFragment);

        // Past the last card come the results, with the game banner.
        activity.findViewById(R.id.textViewNext).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.l_game_results).getVisibility());
        ViewGroup banner = (ViewGroup) activity.findViewById(R.id.l_game_banner);
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    /** Games with the native page two before the house page (built while the native one is current). */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void bothAdPagesShowAndTheHousePageStopsAfterItsThirdShowing() throws Exception
    {
        // A phone with memory enough and a screen wide enough for the native page.
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // A memory class of 128 together with the 360dp-wide screen qualifier meets the conditions
        // for the native page.
        shadowOf(manager).setMemoryClass(128);
        startGame(); // loads the native ad
        for (int game = 0; game < 3; game++)
        {
            GameActivity activity = startGame();
            ViewPager pager = pager(activity);
            VocabPagerAdapter pages = (VocabPagerAdapter) pager.getAdapter();
            int house = housePage(pager);
            // The native ad is placed two pages before the house page. notifyDataSetChanged() then
            // rebuilds the pages before the swipe loop reaches them.
            pages.setNativeAdPosition(house - 2);
            pages.notifyDataSetChanged();
            for (int page = 1; page <= house; page++)
            {
                pager.setCurrentItem(page, false);
                settle();
                // the tutorial's steps (shown a while after a page comes) only over a card
                shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
                assertTrue(activity.findViewById(R.id.layout_tutorial).getVisibility() != View.VISIBLE
                        || pages.getFragment(page) instanceof VocabItemFragment);
                activity.findViewById(R.id.mb_tutorial).performClick();
            }
            // A native page whose title has a size greater than zero was really laid out, not
            // merely added.
            View title = pages.getFragment(house - 2).getView().findViewById(R.id.tv_na_title);
            assertTrue(title.getWidth() > 0 && title.getHeight() > 0);
            assertTrue(pages.getFragment(house) instanceof VocabAdFragment);
        }
        // Each of the three games showed the house page once, and after the third showing a fourth
        // game gets none (-1).
        assertEquals(3, AppComponents.getInstance().getSettings().getOurAdCount());
        assertEquals(-1, housePage(pager(startGame())));
    }

    @Test
    public void aPremiumOrAdFreeUserGetsNoBannerAndNoHousePage() throws Exception
    {
        // Each product is tested alone and cleared right after, so the second round starts from an
        // unpaid user again. The final assertFalse checks that clearing both brings ads back.
        for (String product : new String[] {"premium", "remove_ads"})
        {
            BillingService.setPurchased(product, true);
            assertTrue(AppComponents.getInstance().getSettings().isAdsRemoved());
            assertEquals(0, mainBanner().getChildCount());
            assertEquals(-1, housePage(pager(startGame())));
            BillingService.setPurchased(product, false);
        }
        assertFalse(AppComponents.getInstance().getSettings().isAdsRemoved());
    }
}
