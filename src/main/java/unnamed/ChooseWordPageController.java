package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.funeasylearn.base.ui.components.UserViewPager;

/**
 * The two-button choice game: one page per word of the unit.
 */
public class ChooseWordPageController extends GamePageController<GameController>
{
    public ChooseWordPageController(int unitId, GameConfig gameConfig)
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
    protected GameController createGame(Context context, int seed)
    {
        return new GameController(this, context, getId(), gameConfig, seed);
    }

    @Override
    public int getPageCount()
    {
        return getGame() == null ? 0 : getGame().getPageCount();
    }

    @Override
    protected GameFragment<GameController> createPageFragment(int page, Bundle args)
    {
        return new GameChoiceFragment();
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
