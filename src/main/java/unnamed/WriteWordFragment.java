package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.funeasylearn.croatian.R;

/**
 * Write-word page: the word's missing letters are tapped in from the letter buttons, left to right.
 * A wrong letter is refused; the completed word sounds and the next page follows.
 */
public class WriteWordFragment extends GameFragment<WriteWordController>
{
    /** How long the completed word stays before the next page. */
    private static final int ADVANCE_DELAY = 1000;

    private final Handler handler = new Handler();
    private WordViewHolder holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (game == null || gameController == null)
        {
            Analytics.trackException(new RuntimeException((game == null ? "leGame_" : "gameController_") + "is null"), false);
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_game_ww, container, false);
        view.setTag(getPageIndex());
        holder = new WordViewHolder(view, getPageIndex());
        gameController.bindHolder(holder);
        // A page finished in this run has its word reached; a new run (the restart) has none reached yet.
        WordEntry word = gameController.getItem(getPageIndex());
        boolean complete = word != null
                && game.getStats().getCorrectCount(gameController.gameConfig.wordIds.indexOf(word.id)) > 0;
        for (Button button : holder.buttons)
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onLetter((Button) v);
                }
            });
            AppUtils.setViewEnabled(button, !complete);
        }
        view.findViewById(R.id.b_ww_hint).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onHint();
            }
        });
        return view;
    }

    /** The hint taps the letter button of the next hidden letter. */
    private void onHint()
    {
        Character letter = gameController.getNextLetter(holder);
        for (Button button : holder.buttons)
        {
            Character shown = LetterPuzzle.getLetterFromButton(button);
            if (letter != null && shown != null && Character.toLowerCase(shown) == Character.toLowerCase(letter))
            {
                onLetter(button);
                return;
            }
        }
    }

    private void onLetter(Button button)
    {
        boolean right = gameController.submitLetter(holder, button);
        gameController.countAnswer(gameController.getItem(getPageIndex()).id, right);
        if (right)
        {
            gameController.updateTitle(holder);
            gameController.refreshButtons(holder);
            if (gameController.playIfComplete(holder))
            {
                for (Button b : holder.buttons)
                {
                    AppUtils.setViewEnabled(b, false);
                }
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goToPage(getPageIndex() + 1, gameController.getPageCount());
                    }
                }, ADVANCE_DELAY);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }
}
