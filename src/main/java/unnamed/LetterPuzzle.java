package unnamed;

import android.widget.Button;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A word with some letters hidden, which the player fills in left to right.
 */
final class LetterPuzzle {
    private final String word;
    private final String hint;
    private final List<Integer> hiddenIndices;
    private final List<Character> typedLetters;
    private final char maskChar;
    private final int color;
    private List<String> words;
    private WordEntry gameState;

    public LetterPuzzle(String str, String str2, List<Integer> list, char c, int i) {
        word = str;
        hint = str2;
        hiddenIndices = list;
        // Sorts the caller's list in place; filling letters in order and the offset arithmetic in
        // toHtml both need ascending indices.
        Collections.sort(hiddenIndices);
        typedLetters = new ArrayList<>();
        maskChar = c;
        color = i;
        gameState = null;
    }

    public static Character getLetterFromButton(Button button) {
        String string = button.getText().toString();
        if (string.isEmpty()) {
            return null;
        }
        if (isRtl()) {
            // When isRtl is true padWord wraps the text in spaces, so the letter sits at index 1:
            // " a " gives 'a'.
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
            return word.charAt(hiddenIndices.get(typedLetters.size()));
        }
        return null;
    }

    public void setGameState(WordEntry wordEntry) {
        gameState = wordEntry;
    }

    public void setWords(List<String> list) {
        words = list;
        Collections.sort(words, Collator.getInstance(AppUtils.getCroatianLocale()));
    }

    public boolean matchNextLetter(char c) {
        boolean zEquals = false;
        if (typedLetters.size() < hiddenIndices.size()) {
            char cCharAt = word.charAt(hiddenIndices.get(typedLetters.size()));
            // Matching ignores case, but the word's own letter is stored so isComplete can compare
            // exactly.
            zEquals = Character.toLowerCase(c) == Character.toLowerCase(cCharAt);
            if (zEquals) {
                typedLetters.add(cCharAt);
            }
        }
        return zEquals;
    }

    public int getTypedCount() {
        return typedLetters.size();
    }

    public WordEntry getGameState() {
        return gameState;
    }

    public List<String> getVisibleWords() {
        Character nextHiddenLetter = getNextHiddenLetter();
        Locale croatianLocale = AppUtils.getCroatianLocale();
        // An uppercase next letter gets an uppercased copy of the choices; otherwise the sorted
        // list itself is returned.
        if (nextHiddenLetter != null && Character.isUpperCase(nextHiddenLetter)) {
            ArrayList arrayList = new ArrayList(words.size());
            for (String str : words) {
                arrayList.add(str.toUpperCase(croatianLocale));
            }
            return arrayList;
        }
        return words;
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
        int i = 0;
        for (int i2 = 0; i2 < typedLetters.size(); i2++) {
            // Color is printed as six lowercase hex digits, e.g. 0x00ff00 gives "00ff00".
            String str = "<font color=\"#" + String.format("%06x", Integer.valueOf(color)) + "\">" + typedLetters.get(i2) + "</font>";
            sb.replace(hiddenIndices.get(i2) + i, hiddenIndices.get(i2) + i + 1, str);
            // Each replacement grows the text by the tag length minus one, so later hidden indices
            // are shifted by this offset.
            i += str.length() - 1;
        }
        for (int size = typedLetters.size(); size < hiddenIndices.size(); size++) {
            sb.setCharAt(hiddenIndices.get(size) + i, maskChar);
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
        stringBuilder.append(words);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
