/*
 * Shows a list of result strings for the current word, colouring the pieces of each string that
 * match the word. setListener takes the word from its Callback. showResults can then put the
 * result most similar to that word at the top of the kept list, and it rebuilds the list adapter.
 * The kept results survive recreation through the saved state and are shown again by onCreateView.
 * The close button hands control to the Callback's onClose.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;

public class SpeechFragment extends Fragment {

    private VocabController game = null;

    private ListView speechList;
    private Button closeButton;
    private int position = -1;
    private WordEntry word;
    private ArrayList<String> results;

    private WeakReference<Callback> listener;
    private ResultsAdapter adapter;

    public interface Callback {
        void onClose();

        WordEntry getCurrentWord();
    }

    /**
     * Returns 1.0 for a case-insensitive match. Otherwise it returns the share of b left after
     * subtracting StringDistance.distance, capped at 0.3 when the first letters differ and clamped
     * to 0..1. A 5-character b at distance 1 gives 0.8. Both strings are expected to be non-empty.
     */
    private double similarity(String a, String b) {
        if (a.equalsIgnoreCase(b)) {
            return 1.0;
        }
        int distance = StringDistance.distance(a, b);
        double sim = (b.length() - distance) * 1.0 / b.length();
        if (Character.toLowerCase(a.charAt(0)) != Character.toLowerCase(b.charAt(0))) {
            sim = Math.min(sim, 0.3);
        }

        sim = Math.max(0.0, Math.min(sim, 1.0));
        return sim;
    }

    /**
     * The position is stored under "arg0" and read back in onCreate.
     */
    public static SpeechFragment newInstance(int position) {
        SpeechFragment speechF = new SpeechFragment();
        Bundle args = new Bundle();
        args.putInt("arg0", position);
        speechF.setArguments(args);

        return speechF;
    }

    private void onCloseClicked(View v) {
        if (listener != null && listener.get() != null) {
            listener.get().onClose();
        }
    }

    /**
     * Ties keep the earlier result, and if every similarity is 0 the first result is chosen. The
     * chosen string goes to the front of the fragment's own results list, not the argument list.
     * Null or empty input only logs a warning.
     */
    private void addBestMatch(ArrayList<String> results, String w) {
        if (results == null || results.size() == 0) {
            Log.w("PGF", "ur >> invalid results");
        } else {
            int bestIndex = 0;
            double bestSim = 0.0;
            for (int i = 0; i < results.size(); i++) {
                String result = results.get(i);
                double sim = similarity(w, result);
                if (sim > bestSim) {
                    bestIndex = i;
                    bestSim = sim;
                }
            }
            this.results.add(0, results.get(bestIndex));
        }
    }

    /**
     * The word is captured only here. A null listener clears the reference but keeps the word.
     */
    public void setListener(Callback listener) {
        if (listener == null) {
            this.listener = null;
        } else {
            this.listener = new WeakReference<Callback>(listener);
            this.word = listener.getCurrentWord();
        }
    }

    /**
     * Does nothing until a listener has supplied a word. It uses speechList, so it must run after
     * onCreateView. reset starts a fresh list before the best match is added.
     */
    public void showResults(ArrayList<String> results, boolean findBestMatch, boolean reset) {
        if (this.word == null) {
            return;
        }

        if (reset) {
            this.results = new ArrayList<String>();
        }
        if (findBestMatch) {
            addBestMatch(results, word.word);
        }

        this.adapter = null;

        if (adapter == null) {
            adapter = new ResultsAdapter(getActivity(), this.results, this.word);
            speechList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.position = getArguments().getInt("arg0");//get from arguments

        if (savedInstanceState != null) {
            // Results saved under "arg1" come back here, so a recreated fragment shows the same
            // list.
            this.results = savedInstanceState.getStringArrayList("arg1");
        } else {
            this.results = new ArrayList<String>();
        }

        game = (VocabController) AppComponents.getInstance().getCurrentGame();
        game.getItem(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.speech_v, container, false);

        speechList = (ListView) content.findViewById(R.id.lv_speech);
        closeButton = (Button) content.findViewById(R.id.mb_close_speech);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked(view);
            }
        });

        speechList.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // Rebuilds the list from the kept results without adding a new match.
        showResults(results, false, false);

        return content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        game = null;
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("arg1", this.results);
    }

    static class ResultsAdapter extends BaseAdapter {

        private ArrayList<String> items;
        private WordEntry item;
        private int highlightColor;

        public ResultsAdapter(Context ctx, ArrayList<String> items, WordEntry item) {
            this.items = items;
            this.item = item;
            highlightColor = AppUtils.getColorCompat(ctx, R.color.choice_correct);
        }

        /**
         * Splits both strings on all but letters (accented ones too), marks and digits, and colours
         * each piece of text that equals a piece of the word. startIndex moves past each highlight,
         * so a repeated piece is found at its next occurrence instead of being coloured twice.
         */
        private Spannable highlightMatches(String text, String wordText) {
            Spannable res = new SpannableString(text);
            int startIndex = 0;

            String[] trecho = text.split("[^\\p{L}\\p{M}\\p{N}]+");
            String[] partesPalavra = wordText.split("[^\\p{L}\\p{M}\\p{N}]+");
            if (trecho == null || partesPalavra == null) {
                return res;
            }

            // Every word piece is tried against each text piece. indexOf from startIndex finds the
            // next occurrence of the piece, and a piece with no occurrence left is skipped.
            for (String palavra : trecho) {
                for (String palavraPt : partesPalavra) {
                    if (matches(palavra, palavraPt)) {
                        int index = text.indexOf(palavra, startIndex);
                        if (index < 0) {
                            continue;
                        }
                        res.setSpan(new ForegroundColorSpan(highlightColor), index, index + palavra.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        startIndex = index + palavra.length();
                    }
                }
            }

            return res;
        }

        // strips combining marks so accented and plain letters compare equal
        public static String normalize(String input) {
            String res = Normalizer.normalize(input, Normalizer.Form.NFKD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
            if ("hr".equals("ar")) {
                res = res.replaceAll("[\\p{M}]", "");
            }
            return res;
        }

        /**
         * Null on either side is never a match. Otherwise the two strings are compared
         * case-insensitively after normalize.
         */
        private static boolean matches(String str1, String str2) {
            if (str1 == null || str2 == null) {
                return false;
            }

            return normalize(str1).equalsIgnoreCase(normalize(str2));
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items == null ? null : items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled view. The root of the row layout must be a TextView for the
            // cast.
            View v = view != null ? view : LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_sr_item, viewGroup, false);
            TextView tv = (TextView) v;
            tv.setText(highlightMatches(items.get(i), item.word));

            return v;
        }
    }
}
