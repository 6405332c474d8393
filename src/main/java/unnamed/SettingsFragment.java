/*
 * Builds the settings screen and connects each control to the app's shared settings. The language
 * and phoneme buttons open dialogs, the tutorials button resets the tutorials, and the
 * notification switch stores its value and reschedules the word notification. A child
 * DifficultyFragment shows one button per level. Its choice comes back through the listener set in
 * onAttachFragment, goes to MainActivity.switchLevel, and then the buttons are redrawn from the
 * stored level.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.funeasylearn.base.MainActivity;
import com.funeasylearn.croatian.R;


/**
 * The settings screen over the main screen (drawer item 1): the level (DifficultyFragment; a level switch goes through
 * MainActivity's, so a locked level stays locked), the language, the way phonemes are written and the word notification.
 */
public class SettingsFragment extends Fragment implements DifficultyFragment.OnDiffSelectedListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        view.findViewById(R.id.b_settings_language).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LanguageDialogFragment.showLanguageDialog(getActivity(),
                        AppComponents.getInstance().getSettings().getLanguageCode(), false);
            }
        });
        view.findViewById(R.id.b_settings_tutorials).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppComponents.getInstance().getTutorialManager().reset();
            }
        });
        view.findViewById(R.id.b_settings_phoneme).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PhonemeDialogFragment.show(getActivity());
            }
        });
        // The switch shows the opposite of the stored "off" flag, so checked means notifications
        // are on.
        CompoundButton notifications = view.findViewById(R.id.sw_settings_notifications);
        notifications.setChecked(!AppComponents.getInstance().getSettings().isNotificationsOff());
        // The listener is attached after setChecked, so filling in the starting state neither
        // writes the setting nor reschedules anything.
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                AppComponents.getInstance().getSettings().setNotificationsOff(!isChecked);
                // This runs only after the new value has been stored.
                WordNotification.schedule(getActivity());
            }
        });
        // After a recreation, the child fragment manager restores the DifficultyFragment with its
        // arguments, so it is only built on first creation.
        if (savedInstanceState == null)
        {
            int level = AppComponents.getInstance().getSettings().getLevel();
            Bundle args = new Bundle();
            args.putInt("sfd0", 3);
            args.putIntArray("sfd1", new int[]{1, 2, 3});
            // Exactly one flag is true, at the current level's position; level 2 gives {false,
            // true, false}.
            args.putBooleanArray("sfd2", new boolean[]{level == 1, level == 2, level == 3});
            args.putInt("sfd3", level);
            DifficultyFragment difficulty = new DifficultyFragment();
            difficulty.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.layout_settings_diff, difficulty).commit();
        }
        return view;
    }

    @Override
    public void onAttachFragment(Fragment childFragment)
    {
        super.onAttachFragment(childFragment);
        // The listener is set here rather than in onCreateView, so a restored DifficultyFragment
        // is wired back to this fragment too.
        if (childFragment instanceof DifficultyFragment)
        {
            ((DifficultyFragment) childFragment).setOnDiffSelectedListener(this);
        }
    }

    @Override
    public void onCurrentDiffSelected(int level, boolean internal)
    {
        ((MainActivity) getActivity()).switchLevel(level);
        // The buttons follow the stored level, not the tapped one. Tapping 3 while the switch
        // waits leaves the current level's button checked.
        showCurrentLevel();
    }

    /** Checks the level in force, which stays as it was while a switch waits for an unlock or a download. */
    void showCurrentLevel()
    {
        DifficultyFragment difficulty = (DifficultyFragment) getChildFragmentManager().findFragmentById(R.id.layout_settings_diff);
        // The result is null until the child fragment has been added.
        if (difficulty != null)
        {
            int current = AppComponents.getInstance().getSettings().getLevel();
            difficulty.updateButton(current, true);
            for (int level = 1; level <= 3; level++)
            {
                // This unchecks every other level; with current 2, buttons 1 and 3 are set to
                // false.
                if (level != current)
                {
                    difficulty.updateButton(level, false);
                }
            }
        }
    }
}
