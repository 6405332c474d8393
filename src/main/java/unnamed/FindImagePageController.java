package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.funeasylearn.base.ui.components.UserViewPager;

/**
 * The picture-pick game: one page per word of the unit, four cards each.
 */
public class FindImagePageController extends GamePageController<WordGameController>
{
    public FindImagePageController(int unitId, GameConfig gameConfig)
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
    protected WordGameController createGame(Context context, int seed)
    {
        return new WordGameController(this, context, getId(), gameConfig, seed);
    }

    @Override
    public int getPageCount()
    {
        return getGame() == null ? 0 : getGame().getPageCount();
    }

    @Override
    protected GameFragment<WordGameController> createPageFragment(int page, Bundle args)
    {
        return new GameImageFragment();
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
