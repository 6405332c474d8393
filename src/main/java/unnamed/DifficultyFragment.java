/*
 * Shows one toggle button per difficulty level, keeps a single level checked and reports the
 * chosen level to a host listener. onCreate reads the level count, the level keys, their flags and
 * the selected level from the arguments, and fills four sparse arrays keyed by level. onCreateView
 * makes a fresh CheckListener, and bindButtons finds, labels and wires each toggle. Every check
 * change goes through CheckListener to onLevelToggled, which adjusts the peer buttons through
 * updateButton. The host listener is held weakly and is cleared in onDetach.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.funeasylearn.croatian.R;

import java.lang.ref.WeakReference;

public class DifficultyFragment extends Fragment {

    /**
     * Level-to-flag map. Its keys, in ascending order, drive every loop, so keyAt(i) names the
     * level that sits at index i of the other arrays too.
     */
    private SparseBooleanArray checkedStates;
    /**
     * Toggle for each level. onCreate fills it with nulls under the same keys as checkedStates,
     * and bindButtons stores the real views, so lookups return null until a view exists.
     */
    private SparseArray<ToggleButton> toggleButtons;
    private SparseArray<String> levelNames;
    private SparseArray<String> levelCounts;
    private WeakReference<OnDiffSelectedListener> listenerRef;
    /**
     * Level that starts checked each time the buttons are bound.
     */
    private int selectedLevel;
    private int levelCount;
    private CheckListener checkListener;

    /**
     * Maps levels 1, 2 and 3 to the beginner, intermediate and advanced names. The level is
     * 1-based, so level 1 reads index 0, and any level outside 1 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String getLevelName(int level, Context context) {
        int[] names = new int[]{R.string.udiff_beginner, R.string.udiff_inter, R.string.udiff_advanced};
        return context.getResources().getString(names[level - 1]);
    }

    private void bindButtons(View rootView) {
        // The first paidLevels buttons by position get the active icon. With 2, positions 0 and 1
        // are active and position 2 gets the disabled icon.
        int paidLevels = AppComponents.getInstance().getBillingManager().getUnlockedLevel();
        for (int index = 0; index < levelCount; index++) {
            int level = checkedStates.keyAt(index);
            ToggleButton toggle = rootView.findViewById(getButtonId(level));
            toggle.setTag(level);
            // setValueAt by index is correct only because toggleButtons holds the same keys in the
            // same order as checkedStates.
            toggleButtons.setValueAt(index, toggle);
            // This runs before the listener is attached, so the initial setChecked does not reach
            // onLevelToggled.
            updateButton(level, level == selectedLevel);
            toggle.setOnCheckedChangeListener(checkListener);
            String label = levelNames.get(level) + " (" + levelCounts.get(level) + ")";
            // Only level 3 can show trial days. The days are added when the user has not purchased
            // and more than zero days remain, for example 5 formatted through days_remaining.
            if (level == 3 && !AppComponents.getInstance().getBillingManager().isPurchased()) {
                int freeDays = AppComponents.getInstance().getBillingManager().getTrialDaysLeft();
                if (freeDays > 0) {
                    label = label + " " + String.format(getString(R.string.days_remaining), freeDays);
                }
            }
            toggle.setText(label);
            // All three texts get the same label, so toggling never swaps the caption.
            toggle.setTextOn(label);
            toggle.setTextOff(label);
            // The icon is chosen by position plus one, not by the level key.
            toggle.setCompoundDrawablesWithIntrinsicBounds(getIconResource(index + 1, index < paidLevels), 0, 0, 0);
            AppUtils.styleToggleButton(toggle);
        }
    }

    /**
     * An uncheck is undone when no other level is checked. A check unchecks every other level and
     * then reports the level to the host, with internal true. Unchecking a peer re-enters this
     * method through the listener, but that call finds this level checked and returns.
     */
    private void onLevelToggled(ToggleButton button, boolean checked) {
        boolean checkedPeer;
        int level = (int) button.getTag();
        if (!checked) {
            checkedPeer = false;
            for (int peerIdx = 0; peerIdx < levelCount; peerIdx++) {
                int peerLevel = checkedStates.keyAt(peerIdx);
                if (peerLevel != level) {
                    if (isButtonChecked(peerLevel)) {
                        checkedPeer = true;
                        break;
                    }
                }
            }
            // At least one level must stay checked
            if (!checkedPeer) {
                updateButton(level, true);
            }
            return;
        }
        for (int peerLevel, peerIdx = 0; peerIdx < levelCount; peerIdx++) {
            peerLevel = checkedStates.keyAt(peerIdx);
            if (peerLevel != level) {
                updateButton(peerLevel, false);
            } else {
                updateButton(peerLevel, true);
            }
        }
        if (listenerRef != null) {
            if (listenerRef.get() != null) {
                listenerRef.get().onCurrentDiffSelected(level, true);
            }
        }
    }

    private static String getLevelCountText(int level, Context context) {
        int[] names = new int[]{R.string.udiff_beginner_count, R.string.udiff_inter_count, R.string.udiff_advanced_count};
        return context.getResources().getString(names[level - 1]);
    }

    /**
     * False before onCreate, or when the level has no bound view.
     */
    private boolean isButtonChecked(int level) {
        boolean checked = false;
        if (toggleButtons != null) {
            ToggleButton toggleButton = toggleButtons.get(level);
            checked = toggleButton != null && toggleButton.isChecked();
        }
        return checked;
    }

    /**
     * Levels 1 to 3 map to tb_diff0 to tb_diff2, and any other value gives 0.
     */
    private static int getButtonId(int level) {
        switch (level) {
            case 1:
                return R.id.tb_diff0;
            case 2:
                return R.id.tb_diff1;
            case 3:
                return R.id.tb_diff2;
            default:
                return 0;
        }
    }

    private static int getIconResource(int level, boolean active) {
        // Slot 0 is a placeholder, so levels 1 to 3 index the arrays directly.
        int[] activeIcons = new int[]{0, R.drawable.ic_beg, R.drawable.ic_int, R.drawable.ic_adv};
        int[] inactiveIcons = new int[]{0, R.drawable.ic_beg_disabled, R.drawable.ic_int_disabled, R.drawable.ic_adv_disabled};
        return active ? activeIcons[level] : inactiveIcons[level];
    }

    /**
     * Stores the flag and always sets the active icon, whatever the flag. It does not change the
     * button's checked state.
     */
    public void setLevelChecked(int level, boolean checked) {
        if (checkedStates != null) {
            checkedStates.put(level, checked);
            ToggleButton toggle = toggleButtons.get(level);
            if (toggle != null) {
                toggle.setCompoundDrawablesWithIntrinsicBounds(getIconResource(level, true), 0, 0, 0);
            }
        }
    }

    /**
     * True when the stored flag is false, including a level with no entry, since
     * SparseBooleanArray.get defaults to false. False before onCreate.
     */
    public boolean isLevelEnabled(int level) {
        boolean enabled;
        if (toggleButtons == null) {
            enabled = false;
        } else {
            Boolean state = checkedStates.get(level);
            enabled = state == null || !state;
        }
        return enabled;
    }

    /**
     * A checked button gets accent text and is disabled, so tapping cannot uncheck the active
     * level. An unchecked button gets dark text and is enabled again.
     */
    public void updateButton(int level, boolean checked) {
        if (toggleButtons != null) {
            ToggleButton button = toggleButtons.get(level);
            if (button != null) {
                button.setChecked(checked);
                if (checked) {
                    button.setTextColor(AppUtils.getColorCompat(getResources(), R.color.textColorAccent));
                } else {
                    button.setTextColor(AppUtils.getColorCompat(getResources(), R.color.textColorDark));
                }
                button.setEnabled(!checked);
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        // Each array under sfd1 and sfd2 needs at least sfd0 entries, or the loop below throws.
        levelCount = args.getInt("sfd0");
        int[] levels = args.getIntArray("sfd1");
        boolean[] states = args.getBooleanArray("sfd2");
        selectedLevel = args.getInt("sfd3");
        checkedStates = new SparseBooleanArray(levelCount);
        toggleButtons = new SparseArray<>(levelCount);
        levelNames = new SparseArray<>(levelCount);
        levelCounts = new SparseArray<>(levelCount);
        for (int index = 0; index < levelCount; index++) {
            checkedStates.append(levels[index], states[index]);
            levelNames.append(levels[index], getLevelName(levels[index], getActivity()));
            levelCounts.append(levels[index], getLevelCountText(levels[index], getActivity()));
            toggleButtons.append(levels[index], null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View rootView = inflater.inflate(R.layout.fragment_settings_diff, container, false);
        // Made with each view, as onDestroyView detaches the one of the view before.
        checkListener = new CheckListener(this);
        bindButtons(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (checkListener != null) {
            checkListener.detach();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listenerRef = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** The host sets it when the fragment is attached; onDetach drops it. */
    public void setOnDiffSelectedListener(OnDiffSelectedListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public interface OnDiffSelectedListener {
        void onCurrentDiffSelected(int level, boolean internal);
    }

    /**
     * Static nested class, so it reaches the fragment only through owner, which detach sets to
     * null.
     */
    static class CheckListener implements CompoundButton.OnCheckedChangeListener {

        private DifficultyFragment owner;

        public CheckListener(DifficultyFragment owner) {
            this.owner = owner;
        }

        public void detach() {
            owner = null;
        }


        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            owner.onLevelToggled((ToggleButton) view, checked);
        }
    }
}
