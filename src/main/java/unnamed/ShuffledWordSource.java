package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The words of a quiz game (choice, picture pick, match words) in the game's order: a weighted
 * shuffle that puts the words still to learn first, the requested word at the front. The order
 * and the random draws of the game come from the game's seed.
 */
final class ShuffledWordSource extends GameModel
{
    private final GameType gameType;
    /** Position in the game to index in words. */
    final List<Integer> order = new ArrayList<>();
    Random random;
    private List<Integer> weights;

    ShuffledWordSource(Options options, GameType gameType)
    {
        super(options);
        this.gameType = gameType;
    }

    /** The options every quiz game loads its unit's words with: sounds and results, on the game's seed. */
    static Options.Builder options(Context context, GameConfig config, int source, int seed)
    {
        return new Options.Builder(context)
                .setWispManager(config)
                .setSourceAndSort(source, false)
                .enableSound()
                .enableStats()
                .setStripParens(true)
                .setSeed(seed);
    }

    @Override
    public GameType getWispType()
    {
        return gameType;
    }

    @Override
    protected List<Integer> getWeights()
    {
        return weights;
    }

    @Override
    protected void onWordsReady(List<Integer> weights)
    {
        this.weights = weights;
    }

    @Override
    protected void onComplete()
    {
        random = createRandom(false);
        order.clear();
        List<Integer> wordWeights = new ArrayList<>(words.size());
        for (int i = 0; i < words.size(); i++)
        {
            order.add(i);
            wordWeights.add(weights != null && weights.size() == words.size() ? weights.get(i)
                    : GameHolder.computeWeight(getStat(words.get(i).id), random));
        }
        AppUtils.weightedShuffle(order, wordWeights, random);
        int requested = words.indexOf(WordEntry.WordUtils.findById(words, wordId));
        if (requested >= 0)
        {
            order.remove(Integer.valueOf(requested));
            order.add(0, requested);
        }
    }

    /** The word at a position of the game. */
    WordEntry getWord(int position)
    {
        return words.get(order.get(position));
    }

    /** The unit's words other than this one, in a random order of the game. */
    List<WordEntry> shuffledOthers(WordEntry word)
    {
        List<WordEntry> others = new ArrayList<>(words);
        others.remove(word);
        AppUtils.shuffleList(others, random);
        return others;
    }
}
