package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A page of a game. It finds the running game on the app singleton: game is the page controller,
 * gameController the game's holder (T). The page index comes in the arguments ("ba0").
 */
public abstract class GameFragment<T extends GameHolder> extends Fragment
{
    GamePageController<T> game;
    T gameController;
    /** The user's language; "hr" when the user learns in Croatian itself. */
    String languageCode;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GameHolder holder = AppComponents.getInstance().getCurrentGame();
        if (holder != null)
        {
            game = (GamePageController<T>) holder.pageController;
            gameController = (T) holder;
            game.registerFragment(getPageIndex(), this);
        }
        languageCode = AppComponents.getInstance().getSettings().getLanguageCode();
    }

    public int getPageIndex()
    {
        return getArguments().getInt("ba0");
    }

    public GameType getGameType()
    {
        return game.getGameType();
    }

    /** Goes to the given page; past the last one the game is over. */
    public void goToPage(int page, int pageCount)
    {
        if (page < pageCount)
        {
            game.moveToNextPage();
        }
        else
        {
            game.notifyGameOver();
        }
    }

    public void updateProgress(int current, int total)
    {
        game.dispatchGameProgress(current, total);
    }

    /** Whether this page is the one on screen. */
    public boolean isActivePage()
    {
        ViewPager pager = game == null ? null : game.getPager();
        return pager != null && pager.getCurrentItem() == getPageIndex();
    }

    /** Opacity for a page at the given swipe offset: 1 in place, 0 a page away. */
    public float computeAlpha(float position)
    {
        return 1f - Math.min(1f, Math.abs(position));
    }

    /** The page is moved by a swipe (position -1..1 around the screen). */
    public void transformPage(View page, float position)
    {
    }

    /** The page was selected. */
    public void onPageShown()
    {
        onActivated();
    }

    /** The pager stopped on this page. */
    public void onPageIdle()
    {
    }

    /** The page is on screen and may take answers. */
    public void onActivated()
    {
    }

    /** Back to the page's first state (the restart). */
    public void reset()
    {
        onReset();
    }

    public void onReset()
    {
        resetState();
    }

    public void resetState()
    {
    }
}
