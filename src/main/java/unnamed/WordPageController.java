package unnamed;

import com.funeasylearn.base.ui.components.UserViewPager;

/**
 * A quiz game of one page per word of the unit (choice, picture pick, write word): the screen's progress follows
 * the page on screen, from the first page on.
 */
public abstract class WordPageController<GC extends GameHolder> extends GamePageController<GC>
{
    protected WordPageController(int unitId, GameConfig gameConfig)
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
    public int getPageCount()
    {
        return getGame() == null ? 0 : getGame().getPageCount();
    }

    /** The first page's progress: the pager reports only page changes. */
    @Override
    void onPagerAttached(UserViewPager pager)
    {
        dispatchGameProgress(pager.getCurrentItem(), getPageCount());
    }

    @Override
    public void onPageSelected(int page)
    {
        super.onPageSelected(page);
        dispatchGameProgress(page, getPageCount());
    }
}
