/*
 * Holds one offered language's fixed properties and a table of how its name is written in other
 * languages. Static lookups search a list linearly by code or id and return the first match. They
 * give null, or index -1, when the list, the code or a match is missing. The two-code find tries
 * the fallback code only when the first code finds nothing.
 */
package unnamed;

import android.util.SparseArray;

import java.util.List;

/**
 * A language the app offers for its texts and translations.
 */
public class LanguageItem
{
    public final int id;
    public final String code;
    public final String name;
    public final int order;
    public final int levelCount;
    public final boolean rtl;
    public final String nativeName;
    /** The locale the speech recognizer is asked for. */
    public final String languageCode;
    public final boolean speechSupported;
    /** This language's name written in other languages, by their id. */
    private final SparseArray<String> namesIn = new SparseArray<>();

    public LanguageItem(int id, String code, String name, int order, int levelCount, boolean rtl,
                        String nativeName, String languageCode, boolean speechSupported)
    {
        this.id = id;
        this.code = code;
        this.name = name;
        this.order = order;
        this.levelCount = levelCount;
        this.rtl = rtl;
        this.nativeName = nativeName;
        this.languageCode = languageCode;
        this.speechSupported = speechSupported;
    }

    public String getCode()
    {
        return code;
    }

    public void putNameIn(int langId, String text)
    {
        namesIn.put(langId, text);
    }

    /** This language's name as written in the language with the given id; its own name where none is known. */
    public String getNameIn(int langId)
    {
        // Unknown ids fall back to nativeName when asking for the language's own id, and to name
        // otherwise; for example, an item with id 5 and no entries answers getNameIn(5) with
        // nativeName and getNameIn(2) with name.
        return namesIn.get(langId, langId == id ? nativeName : name);
    }

    public static class LanguageLookup
    {
        public interface LanguageSelectionListener
        {
            void onLanguageSelected(LanguageItem language);
        }

        public static LanguageItem find(List<LanguageItem> languages, String code)
        {
            int index = indexOfCode(languages, code);
            return index < 0 ? null : languages.get(index);
        }

        /** The language with the code, else the one with fallbackCode. */
        public static LanguageItem find(List<LanguageItem> languages, String code, String fallbackCode)
        {
            LanguageItem found = find(languages, code);
            // If neither code is in the list, or fallbackCode is null, the result is null.
            return found != null ? found : find(languages, fallbackCode);
        }

        public static LanguageItem findById(List<LanguageItem> languages, int id)
        {
            int index = indexOfId(languages, id);
            return index < 0 ? null : languages.get(index);
        }

        public static int indexOfCode(List<LanguageItem> languages, String code)
        {
            // The null checks sit in the loop condition, so a null list or a null code skips the
            // loop and yields -1; equals is called on code, so items whose code is null never
            // match.
            for (int i = 0; languages != null && code != null && i < languages.size(); i++)
            {
                if (code.equals(languages.get(i).code))
                {
                    return i;
                }
            }
            return -1;
        }

        public static int indexOfId(List<LanguageItem> languages, int id)
        {
            for (int i = 0; languages != null && i < languages.size(); i++)
            {
                if (languages.get(i).id == id)
                {
                    return i;
                }
            }
            return -1;
        }
    }
}
