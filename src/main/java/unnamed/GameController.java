package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The rules of the two-button choice game: each page shows a word's picture and translation, and
 * two Croatian words, the word itself and another word of the unit. The first right tap solves the
 * page; every wrong tap is a mistake.
 */
public class GameController extends GameHolder implements GameModel.BitmapListener
{
    private final ShuffledWordSource source;
    /** The choices of each page, made when the page is first shown. */
    private final SparseArray<Page> pages = new SparseArray<>();
    /** Word id to the picture view waiting for it. */
    private final SparseArray<WeakReference<ImageView>> images = new SparseArray<>();

    private static final class Page
    {
        final WordEntry word;
        /** The wrong word; null when the game has no other word. */
        final WordEntry other;
        /** The button (0 or 1) of the right word. */
        final int answer;
        /** Solved: the page takes no more answers. */
        boolean done;
        boolean missed;

        Page(WordEntry word, WordEntry other, int answer)
        {
            this.word = word;
            this.other = other;
            this.answer = answer;
        }
    }

    public GameController(GamePageController<GameController> pageController, Context context, int source, GameConfig config, int seed)
    {
        super(pageController, new ShuffledWordSource(ShuffledWordSource.options(context, config, source, seed)
                .enableImages(GameModel.CacheMode.CACHE_FEW, pageController.getProgressCurrent(), pageController.getProgressTotal())
                .build(), GameType.GAMETYPE_CHOOSE_WORD));
        this.source = (ShuffledWordSource) model;
    }

    @Override
    protected WordEntry getItem(int position)
    {
        return source.getWord(position);
    }

    private Page getPage(int position)
    {
        Page page = pages.get(position);
        if (page == null)
        {
            WordEntry word = getItem(position);
            List<WordEntry> others = source.shuffledOthers(word);
            page = new Page(word, others.isEmpty() ? null : others.get(0), others.isEmpty() ? 0 : source.random.nextInt(2));
            pages.put(position, page);
        }
        return page;
    }

    /** Shows the page's picture, translation and choices, and the answers given so far. */
    public void bind(GameChoiceFragment fragment)
    {
        Page page = getPage(fragment.getPageIndex());
        fragment.nativeText.setText(page.word.reading);
        Button right = fragment.choiceButtons.get(page.answer);
        Button wrong = fragment.choiceButtons.get(1 - page.answer);
        right.setText(page.word.word);
        if (page.other == null)
        {
            wrong.setVisibility(View.GONE);
        }
        else
        {
            wrong.setText(page.other.word);
        }
        if (page.done)
        {
            fragment.setChoiceState(right, true);
        }
        if (page.missed)
        {
            fragment.setChoiceState(wrong, false);
        }
        images.put(page.word.id, new WeakReference<>(fragment.wordImage));
        model.loadWords(page.word.id, source.order, this);
    }

    /**
     * @return whether the button holds the page's word; the answer counts only while the page is
     * not solved
     */
    public boolean checkAnswer(GameChoiceFragment fragment, Button button)
    {
        Page page = getPage(fragment.getPageIndex());
        boolean right = fragment.choiceButtons.indexOf(button) == page.answer;
        if (!page.done)
        {
            countAnswer(page.word.id, right);
            if (right)
            {
                playSound(page.word.id, true);
            }
            else
            {
                page.missed = true;
            }
        }
        return right;
    }

    /** An inactive (solved) page takes no more answers. */
    public void setActive(GameChoiceFragment fragment, boolean active)
    {
        getPage(fragment.getPageIndex()).done = !active;
    }

    @Override
    public void onBitmap(int wordId, Bitmap bitmap)
    {
        WeakReference<ImageView> ref = images.get(wordId);
        if (ref != null)
        {
            if (ref.get() != null)
            {
                ref.get().setImageBitmap(bitmap);
            }
            images.delete(wordId);
        }
    }

    @Override
    public void onConfigure(GamePageController.GameStats stats)
    {
        super.onConfigure(stats);
        pages.clear();
    }

    @Override
    public void release()
    {
        images.clear();
        super.release();
    }
}
