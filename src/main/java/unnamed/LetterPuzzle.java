/*
 * Holds one fill-in-the-letters puzzle: a word with some positions hidden, which the player fills
 * left to right by matching letters against the next hidden position. matchNextLetter appends each
 * correct letter, and getNextHiddenLetter and getLetterChoices follow that progress. toHtml
 * renders the word with filled letters in a colored font tag and the still-hidden ones as the mask
 * character. Static helpers pad words and read letters back from buttons, depending on a padding
 * setting.
 */
package unnamed;

import android.widget.Button;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class LetterPuzzle {
    private final String word;
    private final String hint;
    private final List<Integer> hiddenIndices;
    private final List<Character> typedLetters;
    private final char maskChar;
    private final int color;
    private List<String> letterChoices;
    private WordEntry entry;

    public LetterPuzzle(String word, String hint, List<Integer> hiddenIndices, char maskChar, int color) {
        this.word = word;
        this.hint = hint;
        this.hiddenIndices = hiddenIndices;
        // Sorts the caller's list in place; both the fill order and the offset arithmetic in
        // toHtml rely on ascending indices.
        Collections.sort(hiddenIndices);
        typedLetters = new ArrayList<>();
        this.maskChar = maskChar;
        this.color = color;
        entry = null;
    }

    public static Character getLetterFromButton(Button button) {
        String string = button.getText().toString();
        if (string.isEmpty()) {
            return null;
        }
        if (isRtl()) {
            // With padding on, the letter sits after the leading space that padWord adds, so index
            // 1 is read; a one-character text falls back to index 0.
            return string.charAt(Math.min(string.length() - 1, 1));
        }
        return string.charAt(0);
    }

    static String padWord(String str) {
        if (isRtl()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" ");
            stringBuilder.append(str);
            stringBuilder.append(" ");
            return stringBuilder.toString();
        }
        return str;
    }

    private static boolean isRtl() {
        // Decides padding from fixed language codes and the letter-padding setting.
        if (!"hr".equals("th")) {
            if (!AppComponents.getInstance().getSettings().isLetterPaddingEnabled()) {
                return false;
            }
            if (!"hr".equals("el")) {
                return false;
            }
        }
        return true;
    }

    public Character getNextHiddenLetter() {
        if (typedLetters.size() < hiddenIndices.size()) {
            // typedLetters.size() is the number of letters already filled, so it indexes the next
            // hidden position: with hidden [1,3] and one letter typed, the character at word
            // position 3 is returned.
            return word.charAt(hiddenIndices.get(typedLetters.size()));
        }
        return null;
    }

    public void setEntry(WordEntry entry) {
        this.entry = entry;
    }

    public void setLetterChoices(List<String> letters) {
        letterChoices = letters;
        // Sorts the passed list in place with a collator for the Croatian locale.
        Collections.sort(letterChoices, Collator.getInstance(AppUtils.getCroatianLocale()));
    }

    public boolean matchNextLetter(char c) {
        boolean matches = false;
        if (typedLetters.size() < hiddenIndices.size()) {
            char expected = word.charAt(hiddenIndices.get(typedLetters.size()));
            // The comparison ignores case, but the stored letter is the word's own character.
            matches = Character.toLowerCase(c) == Character.toLowerCase(expected);
            if (matches) {
                typedLetters.add(expected);
            }
        }
        return matches;
    }

    public int getTypedCount() {
        return typedLetters.size();
    }

    public WordEntry getEntry() {
        return entry;
    }

    public List<String> getLetterChoices() {
        Character nextHiddenLetter = getNextHiddenLetter();
        Locale croatianLocale = AppUtils.getCroatianLocale();
        // When the expected letter is upper case, an upper-cased copy is returned; otherwise the
        // stored list itself is returned.
        if (nextHiddenLetter != null && Character.isUpperCase(nextHiddenLetter)) {
            List<String> upperCase = new ArrayList<>(letterChoices.size());
            for (String letter : letterChoices) {
                upperCase.add(letter.toUpperCase(croatianLocale));
            }
            return upperCase;
        }
        return letterChoices;
    }

    public boolean isComplete() {
        if (typedLetters.size() != hiddenIndices.size()) {
            return false;
        }
        for (int i = 0; i < hiddenIndices.size(); i++) {
            if (!typedLetters.get(i).equals(word.charAt(hiddenIndices.get(i))))
                return false;
        }
        return true;
    }

    public String toHtml() {
        StringBuilder sb = new StringBuilder(word);
        int offset = 0;
        for (int typed = 0; typed < typedLetters.size(); typed++) {
            String tag = "<font color=\"#" + String.format("%06x", color) + "\">" + typedLetters.get(typed) + "</font>";
            // Each tag replaces one character with a longer string, so offset shifts the later
            // positions. For the word kuća with hidden [1,3], one typed u and color 0xff0000, the
            // 30-character tag moves position 3 to 32.
            sb.replace(hiddenIndices.get(typed) + offset, hiddenIndices.get(typed) + offset + 1, tag);
            offset += tag.length() - 1;
        }
        for (int hidden = typedLetters.size(); hidden < hiddenIndices.size(); hidden++) {
            // The remaining hidden positions get the mask character after the same shift.
            sb.setCharAt(hiddenIndices.get(hidden) + offset, maskChar);
        }
        // A leading space becomes &nbsp; so the HTML rendering keeps it.
        if (sb.charAt(0) == ' ') {
            sb.replace(0, 1, "&nbsp;");
        }
        return sb.toString();
    }

    public String getHint() {
        return hint;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append(word);
        stringBuilder.append(",");
        stringBuilder.append(hiddenIndices);
        stringBuilder.append(",");
        stringBuilder.append(typedLetters);
        stringBuilder.append(",");
        stringBuilder.append(letterChoices);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
