/*
 * Asks whether phoneme hints should use native script or transcription, stores the choice in the
 * shared settings, and tells the host activity when the dialog closes. show replaces any fragment
 * already under the PDFragment tag. A button press and a cancel both turn the showPhonemeDialog
 * setting off; only a button press also writes the transcription setting. onDismiss notifies the
 * PhonemeDialogListener the activity must implement, while onDestroyView clears that listener and
 * the click handler's owner.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.funeasylearn.croatian.R;

public class PhonemeDialogFragment extends DialogFragment
{
    public interface PhonemeDialogListener
    {
        public void onPhonemeDialogClosed();
    }

    private Button nativeButton;
    private Button transButton;
    private PhonemeDialogListener resultListener;
    private PhonemeClickHandler clickHandler;

    /**
     * Detaches and removes an earlier PDFragment in the same transaction that adds the new one, so
     * only the new copy remains. An IllegalStateException from show, raised once state is saved,
     * is swallowed.
     */
    public static void show(final FragmentActivity activity)
    {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("PDFragment");
        if (prev != null)
        {
            ft.detach(prev);
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        final PhonemeDialogFragment df = new PhonemeDialogFragment();
        try
        {
            df.show(ft, "PDFragment");
        }
        catch (IllegalStateException ex)
        {
        }
    }

    private void onButtonClicked(final Button button)
    {
        // Tag 1 is the native button and stores transcription false; tag 2, the transcription
        // button, stores true. Either way the prompt is switched off first.
        int selectedIndex = (Integer) button.getTag();
        AppComponents.getInstance().getSettings().setShowPhonemeDialog(false);

        switch (selectedIndex)
        {
            case 1:
                AppComponents.getInstance().getSettings().setPhonemeTranscription(false);
                break;

            case 2:
                AppComponents.getInstance().getSettings().setPhonemeTranscription(true);
                break;
        }

        dismiss();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            resultListener = (PhonemeDialogListener)activity;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(activity.toString() + " must implement PhonemeDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // A back press turns the prompt off without choosing a transcription mode.
        AppComponents.getInstance().getSettings().setShowPhonemeDialog(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        clickHandler = new PhonemeClickHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.dialog_phoneme_promt, container, false);
        nativeButton = (Button)v.findViewById(R.id.buttonNative);
        transButton = (Button)v.findViewById(R.id.buttonTrans);
        nativeButton.setTag(1);
        transButton.setTag(2);
        nativeButton.setOnClickListener(clickHandler);
        transButton.setOnClickListener(clickHandler);

        TextView tvBody1 = (TextView) v.findViewById(R.id.tv_df_vads_body1);
        // The name of the language for the saved language code is found in the app's language
        // list, with "hr" passed as the third argument, and then formatted into the first body
        // string.
        String languageName = LanguageItem.LanguageLookup.find(AppComponents.getInstance().getLanguages().getItems(), AppComponents.getInstance().getSettings().getLanguageCode(), "hr").name;
        String body1Text = String.format(getString(R.string.up_dialog_b1), languageName);
        tvBody1.setText(body1Text);
        TextView tvBody2 = (TextView) v.findViewById(R.id.tv_df_vads_body2);

        AppUtils.styleButton(nativeButton);
        AppUtils.styleButton(transButton);
        AppUtils.styleTextView(tvBody1);
        AppUtils.styleTextView(tvBody2);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (clickHandler != null)
        {
            clickHandler.clearOwner();
        }

        if (resultListener != null) {
            resultListener = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Runs for button dismissals and cancels alike, so the host hears of each close while the
        // listener is still set.
        if (resultListener != null)
        {
            resultListener.onPhonemeDialogClosed();
        }
    }

    //region ClickHandler
    static final class PhonemeClickHandler implements View.OnClickListener
    {

        private PhonemeDialogFragment owner;

        public PhonemeClickHandler(final PhonemeDialogFragment fragment)
        {
            owner = fragment;
        }

        void clearOwner()
        {
            owner = null;
        }

        @Override
        public void onClick(final View view)
        {
            owner.onButtonClicked((Button)view);
        }
    }
    //endregion
}
