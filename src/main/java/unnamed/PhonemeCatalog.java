package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The course language's phonemes, found by the symbol a word's phoneme string uses
 * (WordEntry.note, e.g. "k|u|ć|a").
 */
public class PhonemeCatalog
{
    private final Map<String, PhonemeGroup> bySymbol = new HashMap<String, PhonemeGroup>();

    public PhonemeCatalog(List<PhonemeGroup> phonemes)
    {
        for (PhonemeGroup phoneme : phonemes)
        {
            bySymbol.put(phoneme.symbol, phoneme);
        }
    }

    /** The phoneme written so, or null. */
    public PhonemeGroup find(String symbol)
    {
        return bySymbol.get(symbol);
    }

    /**
     * One phoneme: its sound's id (in the sound packs), its letter(s) and its transcription.
     */
    public static class PhonemeGroup
    {
        public final int id;
        public final String symbol;
        public final String ipa;

        public PhonemeGroup(int id, String symbol, String ipa)
        {
            this.id = id;
            this.symbol = symbol;
            this.ipa = ipa;
        }
    }
}
