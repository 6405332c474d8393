/*
 * Unit tests of the static helpers in AppUtils, the Analytics wrapper and the analytics tracking
 * of screen views. Each test is independent and reads the result straight from the helper. The
 * analytics tests read the most recent hit of the most recently created tracker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.funeasylearn.base.StoreActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
    @Test
    public void levelsAndBitFields()
    {
        // Valid levels 1 to 3 map to indexes 0 to 2, and any level outside that range gives -1.
        assertEquals(0, AppUtils.levelToIndex(1));
        assertEquals(2, AppUtils.levelToIndex(3));
        assertEquals(-1, AppUtils.levelToIndex(0));
        assertEquals(-1, AppUtils.levelToIndex(4));
        // getBits(0xABCD, 4, 0xF) is (0xABCD >> 4) & 0xF = 0xC.
        assertEquals(0xC, AppUtils.getBits(0xABCD, 4, 0xF));
        assertEquals(0xAB3D, AppUtils.setBits(0xABCD, 4, 0xF, 0x3));
        // The new value is masked before it is written, so 0x13 writes 0x3 into the 4-bit field
        // and gives the same 0xAB3D as writing 0x3.
        assertEquals(0xAB3D, AppUtils.setBits(0xABCD, 4, 0xF, 0x13));
        assertEquals(0xFFC80000, AppUtils.blendColors(0xFF640000, 0xFFC80000));
    }

    @Test
    public void shufflesKeepTheItemsAndTheirBounds()
    {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 10; i++)
        {
            list.add(i);
        }
        // A fixed seed keeps the shuffle repeatable. The assertions still check only bounds, not
        // one exact order.
        AppUtils.shuffleInChunks(list, 4, 2, new Random(7));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)), new HashSet<>(list));
        // The windows [0,4), [2,6), [4,8) and the tail [6,10): an item moves at most from its window's start to the end.
        assertTrue(list.indexOf(0) < 8);
        assertTrue(list.indexOf(9) >= 6);

        List<String> words = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
        List<Integer> weights = new ArrayList<>(Arrays.asList(0, 0, 0));
        AppUtils.weightedShuffle(words, weights, new Random(3));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d")), new HashSet<>(words));
        // Three weights for four words: after the call the list has a fourth weight of 1 at its
        // end, and the three given weights are unchanged.
        assertEquals(Arrays.asList(0, 0, 0, 1), weights);
        // A word with a large weight sorts behind the words whose keys can only be 0 or 1.
        words = new ArrayList<>(Arrays.asList("heavy", "x", "y"));
        int heavyLast = 0;
        for (int seed = 0; seed < 50; seed++)
        {
            List<String> copy = new ArrayList<>(words);
            AppUtils.weightedShuffle(copy, new ArrayList<>(Arrays.asList(1000, 0, 0)), new Random(seed));
            heavyLast += copy.get(2).equals("heavy") ? 1 : 0;
        }
        // 50 seeds with a margin of four misses, so the check tests a strong tendency without
        // depending on every seed's draw.
        assertTrue(heavyLast > 45);
    }

    @Test
    public void textRules()
    {
        // ć, š and ž lose their marks, but đ is left as it is.
        assertEquals("kuca cevapi sljiva zaba đak", AppUtils.removeDiacritics("kuća ćevapi šljiva žaba đak"));
        assertEquals("en", AppUtils.toLanguageCode("en_US"));
        // Where the region names a separate language variant, as with pt_BR and zh_TW, the code
        // returns the region part in lower case. Input too short to hold a code, and null, both
        // give null.
        assertEquals("br", AppUtils.toLanguageCode("pt_BR"));
        assertEquals("tw", AppUtils.toLanguageCode("zh_TW"));
        assertNull(AppUtils.toLanguageCode("e"));
        assertNull(AppUtils.toLanguageCode(null));
    }

    @Test
    public void aUserActionIsSentToAnalytics()
    {
        Analytics.trackUserAction(Analytics.UserAction.EUA_RATE, "menu");
        List<Tracker> trackers = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers();
        // Reads the last hit of the newest tracker, which is the one trackUserAction() just used.
        List<Map<String, String>> hits = trackers.get(trackers.size() - 1).getSentHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("user-action", hit.get("category"));
        assertEquals("ua-rate", hit.get("action"));
        assertEquals("menu", hit.get("label"));
    }

    @Test
    public void aScreenViewReachesAnalytics()
    {
        Robolectric.buildActivity(StoreActivity.class).setup();
        List<Tracker> trackers = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers();
        List<Map<String, String>> hits = trackers.get(trackers.size() - 1).getSentHits();
        // Building StoreActivity is enough to send a screen hit named by its class name.
        assertEquals(StoreActivity.class.getName(), hits.get(hits.size() - 1).get("screen"));
    }
}
