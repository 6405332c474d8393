/*
 * Serves a game's pages to a pager by asking the page controller for each page's fragment and for
 * the page count. Every fragment the pager instantiates, whether newly made or restored from saved
 * state, is registered with the controller under its position. Because getItemPosition answers
 * POSITION_NONE, notifyDataSetChanged makes the pager rebuild all pages.
 */
package unnamed;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * The pages of a game, made by its page controller.
 */
public class GamePagerAdapter extends FragmentStatePagerAdapter
{
    private final GamePageController<?> controller;

    public GamePagerAdapter(FragmentManager fragmentManager, GamePageController<?> controller)
    {
        super(fragmentManager);
        this.controller = controller;
    }

    @Override
    public GameFragment<?> getItem(int position)
    {
        return controller.getPageFragment(position);
    }

    @Override
    public int getCount()
    {
        return controller.getPageCount();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, int position)
    {
        Object fragment = super.instantiateItem(container, position);
        ((GamePageController<GameHolder>) controller).registerFragment(position, (GameFragment<GameHolder>) fragment);
        return fragment;
    }

    /** Every page is laid out again after a change (the restart). */
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
}
