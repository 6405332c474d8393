package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * A page of the vocabulary pager (a word card or an ad page). All pages share one listener, the
 * vocabulary game page. The pager page and the word index come in the arguments.
 */
public abstract class BaseFragment extends Fragment
{
    static final String ARG_PAGE = "bfPage";
    static final String ARG_WORD = "bfWord";

    /** The game page all pages report to. */
    static WeakReference<Listener> s_game;

    /**
     * Takes the pressed look off a view as soon as the finger leaves it, so a swipe that starts on
     * it does not leave it pressed.
     */
    static final View.OnTouchListener s_clearPressOnExit = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()))
            {
                v.setPressed(false);
            }
            else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            {
                v.setPressed(false);
            }
            return false;
        }
    };

    /** The page's index in the pager. */
    int pagePosition;
    private int wordIndex;

    static void setListener(Listener listener)
    {
        s_game = new WeakReference<Listener>(listener);
    }

    static Bundle arguments(int page, int wordIndex)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putInt(ARG_WORD, wordIndex);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pagePosition = getArguments().getInt(ARG_PAGE);
        wordIndex = getArguments().getInt(ARG_WORD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return createContentView(inflater, container, savedInstanceState);
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** The index of the page's word in the game's order (-1 on an ad page). */
    public int getWordIndex()
    {
        return wordIndex;
    }

    public int getPosition()
    {
        return wordIndex;
    }

    /** The game ends: the page stops what it does. */
    public void stop()
    {
    }

    /** Back to the page's first state (the restart). */
    public void resetState()
    {
    }

    /**
     * The vocabulary game page, as the pages see it.
     */
    public interface Listener
    {
        void advancePage(int page);

        void previousPage(int page);

        /** Speech recognition started (true) or its results were closed (false). */
        void onSpeechState(boolean active);

        /** The word on screen. */
        WordEntry getGameItem();

        /** The word at an index of the game's order. */
        WordEntry getItemAt(int wordIndex);

        /** A word card has its view: its picture and texts are to be bound. */
        void onItemFinished(VocabItemFragment fragment);

        void registerListener();

        void notifyGameActivity();

        /** The number of the unit's words of a level. */
        int getLevelWordCount(int level);

        void toggleAutoplay();

        /** The favourite star of the word on screen was toggled. */
        void onFavoritesChanged();
    }
}
