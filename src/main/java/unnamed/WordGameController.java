package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules of the picture-pick game: each page asks for a Croatian word among four cards (the
 * word and three other words of the unit, as pictures or translations). The first right card
 * solves the page; every wrong card is a mistake. A card, its picture and its text carry the id of
 * the card's word, which is how the page matches them.
 */
public class WordGameController extends GameHolder implements GameModel.BitmapListener
{
    private static final int CARDS = 4;

    private final ShuffledWordSource source;
    /** The cards of each page, dealt when the page is first shown. */
    private final SparseArray<Page> pages = new SparseArray<>();
    /** Word id to the picture views waiting for it. */
    private final SparseArray<List<WeakReference<ImageView>>> images = new SparseArray<>();

    private static final class Page
    {
        final WordEntry word;
        final List<WordEntry> cards;
        /** The ids of the wrong cards picked. */
        final Set<Integer> missed = new HashSet<>();
        boolean done;
        boolean advanced;

        Page(WordEntry word, List<WordEntry> cards)
        {
            this.word = word;
            this.cards = cards;
        }
    }

    public WordGameController(GamePageController<WordGameController> pageController, Context context, int source, GameConfig config, int seed)
    {
        super(pageController, new ShuffledWordSource(ShuffledWordSource.options(context, config, source, seed)
                .enableImages(GameModel.CacheMode.CACHE_FEW, pageController.getProgressCurrent(), pageController.getProgressTotal())
                .build(), GameType.GAMETYPE_FIND_IMAGE));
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
            List<WordEntry> cards = source.shuffledOthers(word);
            cards = new ArrayList<>(cards.subList(0, Math.min(CARDS - 1, cards.size())));
            cards.add(word);
            AppUtils.shuffleList(cards, source.random);
            page = new Page(word, cards);
            pages.put(position, page);
        }
        return page;
    }

    /**
     * Shows the page's word and cards; a page shown again (fresh false) also shows the cards picked
     * so far.
     */
    public void bind(GameImageFragment fragment, boolean fresh)
    {
        Page page = getPage(fragment.getPageIndex());
        fragment.guessWordText.setText(page.word.word);
        fragment.guessWordText.setId(page.word.id);
        List<Integer> ids = new ArrayList<>(page.cards.size());
        for (int i = 0; i < CARDS; i++)
        {
            if (i >= page.cards.size())
            {
                fragment.cardViews.get(i).setVisibility(View.INVISIBLE);
                continue;
            }
            WordEntry card = page.cards.get(i);
            TextView text = fragment.textViews.get(i);
            ImageView image = fragment.imageViews.get(i);
            fragment.cardViews.get(i).setId(card.id);
            image.setId(card.id);
            text.setId(card.id);
            text.setText(card.reading);
            ids.add(card.id);
            if (images.get(card.id) == null)
            {
                images.put(card.id, new ArrayList<WeakReference<ImageView>>());
            }
            images.get(card.id).add(new WeakReference<>(image));
            if (!fresh && (page.missed.contains(card.id) || (page.done && card.id == page.word.id)))
            {
                fragment.setChoiceResult(text, card.id == page.word.id);
            }
        }
        model.loadWordList(ids, this);
    }

    /**
     * @return whether the picked card is the page's word; the answer counts only while the page is
     * not solved
     */
    public boolean checkAnswer(GameImageFragment fragment, TextView text, ImageView image)
    {
        Page page = getPage(fragment.getPageIndex());
        boolean right = text.getId() == page.word.id;
        if (!page.done)
        {
            countAnswer(page.word.id, right);
            if (right)
            {
                page.done = true;
                playSound(page.word.id, true);
            }
            else
            {
                page.missed.add(text.getId());
            }
        }
        return right;
    }

    /** True once per page, after its word was found. */
    public boolean canAdvance(GameImageFragment fragment)
    {
        Page page = getPage(fragment.getPageIndex());
        if (page.done && !page.advanced)
        {
            page.advanced = true;
            return true;
        }
        return false;
    }

    @Override
    public void onBitmap(int wordId, Bitmap bitmap)
    {
        List<WeakReference<ImageView>> views = images.get(wordId);
        if (views != null)
        {
            for (WeakReference<ImageView> ref : views)
            {
                if (ref.get() != null)
                {
                    ref.get().setImageBitmap(bitmap);
                }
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
