package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Common setup of the game pagers.
 */
public class PagerUtils
{
    /**
     * Turns off the overscroll glow at the first and last page.
     */
    public static void configure(ViewPager pager)
    {
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
