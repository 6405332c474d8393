package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.funeasylearn.base.ui.components.UserViewPager;

/**
 * The write-word game: one page per word of the unit, some of its letters to fill in.
 */
public class WriteWordPageController extends GamePageController<WriteWordPagerAdapter>
{
    public WriteWordPageController(int unitId, GameConfig gameConfig)
    {
        super(unitId, gameConfig);
    }

    /**
     * @param cacheSize pictures kept in memory
     * @param maxSide   longest side a picture is decoded at
     */
    @Override
    protected void initGame(int cacheSize, int maxSide)
    {
        setProgress(cacheSize, maxSide);
    }

    @Override
    protected WriteWordPagerAdapter createGame(Context context, int seed)
    {
        return new WriteWordPagerAdapter(this, context, getId(), gameConfig, seed);
    }

    @Override
    public int getPageCount()
    {
        return getGame() == null ? 0 : getGame().getPageCount();
    }

    @Override
    protected GameFragment<WriteWordPagerAdapter> createPageFragment(int page, Bundle args)
    {
        return new WriteWordFragment();
    }

    /** The first page's progress: the pager reports only page changes. */
    @Override
    void onPagerAttached(UserViewPager pager)
    {
        dispatchGameProgress(pager.getCurrentItem(), getPageCount());
    }

    /** The screen's progress follows the page on screen. */
    @Override
    public void onPageSelected(int page)
    {
        super.onPageSelected(page);
        dispatchGameProgress(page, getPageCount());
    }
}
