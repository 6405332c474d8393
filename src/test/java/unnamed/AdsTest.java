package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.BillingService;
import com.funeasylearn.base.MainActivity;
import com.funeasylearn.croatian.R;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Banners and ad pages for an unpaid user, none for a premium or ad-free one. The ad network's host
 * (www.admob.com, 127.0.0.1 in the test hosts file) answers: the banner waits for a connection to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    private ServerSocket adHost;

    @Before
    public void startAdHost() throws Exception
    {
        adHost = new ServerSocket(80, 50, InetAddress.getLoopbackAddress());
    }

    @After
    public void stopAdHost() throws Exception
    {
        adHost.close();
        BillingService.setPurchased("premium", false);
        BillingService.setPurchased("remove_ads", false);
    }

    /** Runs the main looper for a while, so the reachability answer and the posted ad arrive. */
    private static void settle() throws InterruptedException
    {
        for (int i = 0; i < 20; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ViewGroup mainBanner() throws InterruptedException
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return (ViewGroup) activity.findViewById(R.id.ad_main_banner);
    }

    @Test
    public void anUnpaidUserGetsTheMainBanner() throws Exception
    {
        ViewGroup container = mainBanner();
        assertEquals(1, container.getChildCount());
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void aPremiumOrAdFreeUserGetsNoBanner() throws Exception
    {
        BillingService.setPurchased("premium", true);
        assertEquals(0, mainBanner().getChildCount());
        BillingService.setPurchased("premium", false);
        BillingService.setPurchased("remove_ads", true);
        assertTrue(AppComponents.getInstance().getSettings().isAdsRemoved());
        assertEquals(0, mainBanner().getChildCount());
    }
}
