/*
 * Shows the phonemes of one word from the current vocabulary game in an expandable list, and plays
 * a phoneme's sound when its group expands or a play button is clicked. newInstance stores the
 * word index in the arguments; onCreate reads it, fetches the word from the VocabController and
 * builds the adapter; onCreateView attaches the adapter. playSound marks the playing button active
 * for a fixed delay and blocks the same id from restarting meanwhile. Button clicks reach the
 * fragment through OwnerClickListener, which holds it weakly, and onDestroy releases listener and
 * adapter and drops the game.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class PhonemeFragment extends Fragment {
    private ExpandableListView listView;
    private PhonemeAdapter adapter;
    private Set<Integer> playingIds;
    private OwnerClickListener clickListener;
    private int wordIndex = -1; // specific for each fragment

    private VocabController game = null;


    public static PhonemeFragment newInstance(int index) {
        PhonemeFragment f = new PhonemeFragment();
        Bundle args = new Bundle();
        args.putInt("arg0", index);
        f.setArguments(args);
        return f;
    }

    private void onPlayClick(View v) {
        // The view's tag is the phoneme id, an Integer that the cast unboxes.
        int id = (int) v.getTag();
        playSound(id);
    }

    private void playGroup(int index) {
        // game is null after onDestroy, which stops a late expand from playing anything.
        if (adapter != null && game != null) {
            PhonemeCatalog.PhonemeGroup group = (PhonemeCatalog.PhonemeGroup) adapter.getGroup(index);
            if (group != null) {
                playSound(group.id);
            }
        }
    }

    private void playSound(final int id) {
        // While an id is in playingIds a repeat request is ignored; the id is added only when a
        // button was found, so a sound without a visible button can be replayed at once.
        if (!playingIds.contains(id)) {
            game.playPhoneme(id);

            // The tag may sit on the button itself or on a row that contains ib_sound.
            View phonemeView = listView.findViewWithTag(id);

            final ImageButton b;
            if (phonemeView instanceof ImageButton) {
                b = (ImageButton) phonemeView;
            } else {
                b = (ImageButton) phonemeView.findViewById(R.id.ib_sound);
            }

            if (b != null) {
                b.setImageResource(R.drawable.gi_v_p_play_active);
                playingIds.add(id);

                // After 1100 ms the icon reverts and the id is freed, e.g. a second tap 500 ms
                // after the first plays nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        b.setImageResource(R.drawable.gi_v_p_play);
                        playingIds.remove(id);
                    }
                }, 1100);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The word index comes only from the argument set in newInstance.
        wordIndex = getArguments().getInt("arg0");
        // The current game must be a VocabController, or the cast fails.
        game = (VocabController) AppComponents.getInstance().getCurrentGame();

        clickListener = new OwnerClickListener(this);

        WordEntry word = game.getItem(wordIndex);
        adapter = new PhonemeAdapter(getActivity(), game.getState(), word.note, clickListener);
        playingIds = new HashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.phonemes_v, container, false);

        listView = (ExpandableListView) rootView.findViewById(R.id.elv_phoneme);

        listView.setAdapter(adapter);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false lets the list expand the group itself, which then fires
                // onGroupExpand and plays the group.
                return false;
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                playGroup(groupPosition);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (clickListener != null) {
            clickListener.release();
        }

        if (adapter != null) {
            adapter.release();
        }

        game = null;
    }

    static class OwnerClickListener implements View.OnClickListener {
        private WeakReference<PhonemeFragment> owner;

        public OwnerClickListener(PhonemeFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * After release the reference is cleared, so the fragment can be collected.
         */
        public void release() {
            owner.clear();
            owner = null;
        }

        @Override
        public void onClick(View v) {
            if (owner.get() != null) {
                owner.get().onPlayClick(v);
            } else {
                release();
            }
        }
    }
}
