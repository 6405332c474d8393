package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.funeasylearn.base.ui.components.MaterialToggleButton;
import com.funeasylearn.croatian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the match-words game: Croatian words in the left column, their translations in the
 * right one, in another order. Each page is a round of words; the columns show a few pairs at a
 * time and are refilled as pairs are matched. A pair is one left and one right button checked
 * together: the same word is a match (removed), anything else a mistake. Help matches a pair for
 * the user and counts as a mistake.
 */
public class MatchWordsController extends GameHolder
{
    /** Words of a round (a page). */
    private static final int ROUND_SIZE = 8;
    /** Pairs shown at once at most. */
    private static final int MAX_ROWS = 5;
    /** Height of a row of buttons. */
    private static final int ROW_HEIGHT_DP = 56;

    private final ShuffledWordSource source;
    private final SparseArray<Round> rounds = new SparseArray<>();
    /** Pairs shown at once, as many as fit in the columns. */
    private int rows = MAX_ROWS;
    private int matched;

    private static final class Round
    {
        /** Words of the round not shown yet. */
        final List<WordEntry> waiting = new ArrayList<>();
        /** Words on screen, in the order of the left and of the right column. */
        final List<WordEntry> left = new ArrayList<>();
        final List<WordEntry> right = new ArrayList<>();
        /** A matched pair is leaving; no answers until the columns are refilled. */
        boolean busy;
    }

    public MatchWordsController(GamePageController<MatchWordsController> pageController, Context context, int source, GameConfig config, int seed)
    {
        super(pageController, new ShuffledWordSource(ShuffledWordSource.options(context, config, source, seed).build(),
                GameType.GAMETYPE_MATCH_WORDS));
        this.source = (ShuffledWordSource) model;
    }

    @Override
    protected WordEntry getItem(int position)
    {
        return source.getWord(position);
    }

    /** The number of rounds. */
    @Override
    public int getCount()
    {
        return (getTotalCount() + ROUND_SIZE - 1) / ROUND_SIZE;
    }

    /** The words not matched yet. */
    public int getRemainingCount()
    {
        return getTotalCount() - matched;
    }

    private Round getRound(int page)
    {
        Round round = rounds.get(page);
        if (round == null)
        {
            round = new Round();
            for (int i = page * ROUND_SIZE; i < Math.min(getTotalCount(), (page + 1) * ROUND_SIZE); i++)
            {
                round.waiting.add(getItem(i));
            }
            rounds.put(page, round);
        }
        return round;
    }

    /** Shows more pairs of the round while there is room; returns the words added. */
    private List<WordEntry> fill(Round round)
    {
        List<WordEntry> added = new ArrayList<>();
        while (round.left.size() < rows && !round.waiting.isEmpty())
        {
            WordEntry word = round.waiting.remove(0);
            round.left.add(word);
            round.right.add(source.random.nextInt(round.right.size() + 1), word);
            added.add(word);
        }
        return added;
    }

    private void addButtons(MatchWordsFragment fragment, Round round, List<WordEntry> words)
    {
        for (int i = 0; i < round.left.size(); i++)
        {
            if (words.contains(round.left.get(i)))
            {
                addButton(fragment, fragment.getLeftLayout(), i, round.left.get(i).id, round.left.get(i).word);
            }
        }
        for (int i = 0; i < round.right.size(); i++)
        {
            if (words.contains(round.right.get(i)))
            {
                addButton(fragment, fragment.getRightLayout(), i, round.right.get(i).id, round.right.get(i).reading);
            }
        }
    }

    /** A button of a column; its tag is the id of its word. */
    private void addButton(final MatchWordsFragment fragment, LinearLayout column, int index, int wordId, String text)
    {
        MaterialToggleButton button = new MaterialToggleButton(fragment.getActivity());
        button.setText(text);
        button.setTextOn(text);
        button.setTextOff(text);
        button.setAllCaps(false);
        button.setTag(wordId);
        button.setBackgroundResource(R.drawable.selector_button_backgorund);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onButtonClicked(fragment, (ToggleButton) v);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = Math.round(AppUtils.dpToPx(fragment.getActivity(), 4));
        params.setMargins(0, margin, 0, margin);
        column.addView(button, index, params);
    }

    /** Fills the page's columns. */
    public void attach(MatchWordsFragment fragment)
    {
        Round round = getRound(fragment.getPageIndex());
        round.busy = false;
        fill(round);
        addButtons(fragment, round, round.left);
    }

    /** The columns' height: as many pairs are shown as fit. */
    public void setLayoutHeight(int height)
    {
        rows = Math.max(1, Math.min(MAX_ROWS, height / Math.round(AppUtils.dpToPx(model.getContext(), ROW_HEIGHT_DP))));
    }

    public boolean isRoundFinished(MatchWordsFragment fragment)
    {
        Round round = getRound(fragment.getPageIndex());
        return round.left.isEmpty() && round.waiting.isEmpty();
    }

    /** After a match has left: the columns are refilled and take answers again. */
    public void continueRound(MatchWordsFragment fragment)
    {
        Round round = getRound(fragment.getPageIndex());
        round.busy = false;
        addButtons(fragment, round, fill(round));
    }

    /** Matches the first pair on screen for the user, as a mistake. */
    public void showHelp(MatchWordsFragment fragment)
    {
        Round round = getRound(fragment.getPageIndex());
        if (!round.busy && !round.left.isEmpty())
        {
            int wordId = round.left.get(0).id;
            countAnswer(wordId, false);
            match(fragment, round, findButton(fragment.getLeftLayout(), wordId), findButton(fragment.getRightLayout(), wordId));
        }
    }

    private void onButtonClicked(MatchWordsFragment fragment, ToggleButton button)
    {
        Round round = getRound(fragment.getPageIndex());
        if (round.busy)
        {
            button.setChecked(false);
            return;
        }
        ViewGroup column = (ViewGroup) button.getParent();
        for (int i = 0; i < column.getChildCount(); i++)
        {
            if (column.getChildAt(i) != button)
            {
                ((ToggleButton) column.getChildAt(i)).setChecked(false);
            }
        }
        ToggleButton left = findChecked(fragment.getLeftLayout());
        ToggleButton right = findChecked(fragment.getRightLayout());
        if (left != null && right != null)
        {
            boolean same = left.getTag().equals(right.getTag());
            countAnswer((Integer) left.getTag(), same);
            if (same)
            {
                match(fragment, round, left, right);
            }
            else
            {
                fragment.onWrongAnswer(left, right);
            }
        }
    }

    /** The pair leaves the columns; its word counts as reached. */
    private void match(MatchWordsFragment fragment, Round round, ToggleButton left, ToggleButton right)
    {
        int wordId = (Integer) left.getTag();
        WordEntry word = WordEntry.WordUtils.findById(round.left, wordId);
        round.left.remove(word);
        round.right.remove(word);
        round.busy = true;
        matched++;
        playSound(wordId, true);
        fragment.onCorrectAnswer(left, right);
    }

    private static ToggleButton findChecked(ViewGroup column)
    {
        for (int i = 0; i < column.getChildCount(); i++)
        {
            ToggleButton button = (ToggleButton) column.getChildAt(i);
            if (button.isChecked())
            {
                return button;
            }
        }
        return null;
    }

    private static ToggleButton findButton(ViewGroup column, int wordId)
    {
        return (ToggleButton) column.findViewWithTag(wordId);
    }

    @Override
    public void onConfigure(GamePageController.GameStats stats)
    {
        super.onConfigure(stats);
        rounds.clear();
        matched = 0;
    }
}
