/*
 * A dialog that asks the user to unlock content. It shows the current score against the required
 * score and offers OK, store, like and plus-one actions. The static show method packs its
 * parameters into the arguments bundle, onCreate reads them back, and onCreateView picks which
 * layout sections to show from the UnlockType. Every button shares one listener and is told apart
 * by an integer tag. onButtonClick turns that tag into an UnlockResult and sends it, with the
 * caller's resultCode, to the host activity, which must implement UnlockResultHandler.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.funeasylearn.croatian.R;
import com.google.android.gms.plus.PlusOneButton;

import java.util.Locale;

public class UnlockDialogFragment extends DialogFragment {

    /**
     * Passed in by the caller and handed back unchanged with every result, so the host can tell
     * which unlock request the answer belongs to.
     */
    private int resultCode;
    private int userScore;
    private int requiredScore;
    private int iconResId;
    private UnlockType unlockType;

    private UnlockResultHandler resultHandler;
    private ButtonClickListener buttonListener;

    // UI
    private PlusOneButton plusOneButton;
    private Button okButton;
    private Button cancelButton;

    private TextView userScoreView;
    private TextView requiredScoreView;
    private ImageView scoreIcon;
    private ProgressBar progressBar;

    /**
     * Does nothing if a dialog with the "DialogFragmentUnlock" tag already exists, so quick
     * repeated calls show one dialog. Adding to the back stack lets the back key pop it.
     */
    public static void show(FragmentActivity activity, int userScore, int requiredScore, int iconId, int resultCode, UnlockType unlockType) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        // Only show when no unlock dialog is present
        if (activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentUnlock") == null) {
            ft.addToBackStack(null);

            // Create and show the dialog.

            UnlockDialogFragment newFragment = new UnlockDialogFragment();

            Bundle args = newFragment.getArguments();
            if (args == null) args = new Bundle();

            args.putInt("retResult", resultCode);

            args.putInt("stCurrent", userScore);
            args.putInt("stNeeded", requiredScore);
            args.putInt("drawableId", iconId);
            // Stored as an ordinal, so reordering the UnlockType constants changes how a bundle is
            // read back in onCreate.
            args.putInt("dialog type", unlockType.ordinal());

            newFragment.setArguments(args);

            newFragment.show(ft, "DialogFragmentUnlock");
        }
    }

    public enum UnlockResult {
        /**
         * Sent to UnlockResultHandler. UD_CANCEL comes from onCancel, and the other values come
         * from the button tags in onButtonClick.
         */
        UD_CANCEL, UD_OK, UD_LIKE, UD_WATCH, UD_PLUSONE, UD_STORE
    }

    public enum UnlockType {
        UDT_INTER, UDT_ADV, UDT_ADV_PLUS, UDT_INTER_LIKE
    }

    public interface UnlockResultHandler {
        void onUnlockDialogResult(UnlockResult result, int resultCode);
    }

    /**
     * Tag 1 means OK, 2 like, 3 watch, 4 plus-one and 5 store. The dialog is dismissed before the
     * handler is called in every case.
     */
    private void onButtonClick(View view) {
        switch ((int) view.getTag()) {
            case 1:
                dismiss();
                resultHandler.onUnlockDialogResult(UnlockResult.UD_OK, resultCode);
                break;
            case 2:
                AppUtils.openUrl("https://www.facebook.com/ExampleLanguageApp", getActivity());

                // The pending flag is cleared before the 7 reward points are added, so pressing
                // like again in a later dialog gives no second reward.
                if (AppComponents.getInstance().getSettings().isLikeRewardPending()) {
                    AppComponents.getInstance().getSettings().clearLikeRewardPending();
                    AppComponents.getInstance().getSettings().addReward(7);
                }

                dismiss();
                resultHandler.onUnlockDialogResult(UnlockResult.UD_LIKE, resultCode);

                Analytics.trackUserAction(Analytics.UserAction.EUA_LIKE, "yes");
                break;
            case 3:
                dismiss();
                resultHandler.onUnlockDialogResult(UnlockResult.UD_WATCH, resultCode);
                break;
            case 4:
                dismiss();
                resultHandler.onUnlockDialogResult(UnlockResult.UD_PLUSONE, resultCode);
                break;
            case 5:
                dismiss();
                resultHandler.onUnlockDialogResult(UnlockResult.UD_STORE, resultCode);
                break;
        }

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // The host activity must implement UnlockResultHandler. If it does not, the cast fails
            // at once with a message that names the context.
            resultHandler = (UnlockResultHandler) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement UnlockResultHandler");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Fires on the back key, but not on outside touches, because onCreateView turns those off.
        resultHandler.onUnlockDialogResult(UnlockResult.UD_CANCEL, resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);

        Bundle args = getArguments();
        // Reads the same keys that show wrote. Creating the fragment without show leaves
        // getArguments null and fails here.
        resultCode = args.getInt("retResult");

        userScore = args.getInt("stCurrent");
        requiredScore = args.getInt("stNeeded");
        iconResId = args.getInt("drawableId");

        // Maps the stored ordinal back to the constant, so a value of 3 gives UDT_INTER_LIKE.
        unlockType = UnlockType.values()[args.getInt("dialog type")];

        buttonListener = new ButtonClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.dialog_unlock, container, false);

        okButton = v.findViewById(R.id.b_dialog_ok);
        cancelButton = v.findViewById(R.id.b_dialog_cancel);

        userScoreView = v.findViewById(R.id.tv_user_score);
        requiredScoreView = v.findViewById(R.id.tv_req_score);
        scoreIcon = v.findViewById(R.id.iv_score);
        progressBar = v.findViewById(R.id.progressBar1);

        // Uses raw score units, so a user at 30 of 50 sees the bar 60% full.
        progressBar.setMax(requiredScore);
        progressBar.setProgress(userScore);

        // Main dialog
        okButton.setTag(1);
        // The second standard button is tagged as store, not cancel, so it opens the store, which
        // matches its text set below.
        cancelButton.setTag(5);

        okButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        cancelButton.setText(R.string.store_go_to);

        Locale locale = AppUtils.getCurrentLocale();

        // Formats with the app's current locale so the digits match the app language.
        userScoreView.setText(String.format(locale, "%d", userScore));
        requiredScoreView.setText(String.format(locale, "%d", requiredScore));
        scoreIcon.setImageResource(iconResId);

        // PlusOne Button

        plusOneButton = v.findViewById(R.id.pob_gplus);
        // The plus-one button also gets the shared listener. Its own click handler is set up in
        // onResume.
        plusOneButton.setTag(4);

        plusOneButton.setOnClickListener(buttonListener);

        // Like Button

        Button likeLikeButton = v.findViewById(R.id.b_like_like);
        likeLikeButton.setTag(2);
        likeLikeButton.setOnClickListener(buttonListener);

        Button likeStoreButton = v.findViewById(R.id.b_like_store);
        likeStoreButton.setTag(5);
        likeStoreButton.setOnClickListener(buttonListener);

        Button likeOkButton = v.findViewById(R.id.b_like_ok);
        // The like section repeats OK (1) and store (5) with the same tags, so the buttons in both
        // sections give the same results.
        likeOkButton.setTag(1);
        likeOkButton.setOnClickListener(buttonListener);

        View layoutIntermediate = v.findViewById(R.id.l_intermediate);
        View layoutAdvanced = v.findViewById(R.id.l_advanced);
        View layoutPlusOne = v.findViewById(R.id.layout_plus_one);
        View layoutLike = v.findViewById(R.id.layout_like);

        View layoutDialogButtons = v.findViewById(R.id.l_dialog_buttons);
        View layoutLikeButtons = v.findViewById(R.id.l_buttons_like);

        // The INTER types show the intermediate section and the ADV types show the advanced one,
        // and only ADV_PLUS shows plus-one. INTER_LIKE swaps the standard buttons for the like
        // buttons. Sections not named in a case keep their inflated visibility.
        switch (unlockType) {
            case UDT_INTER:
                layoutAdvanced.setVisibility(View.GONE);
                layoutIntermediate.setVisibility(View.VISIBLE);
                layoutLike.setVisibility(View.GONE);
                layoutDialogButtons.setVisibility(View.VISIBLE);
                layoutLikeButtons.setVisibility(View.GONE);
                break;
            case UDT_ADV:
                layoutIntermediate.setVisibility(View.GONE);
                layoutAdvanced.setVisibility(View.VISIBLE);
                layoutPlusOne.setVisibility(View.GONE);
                layoutDialogButtons.setVisibility(View.VISIBLE);
                layoutLikeButtons.setVisibility(View.GONE);
                break;
            case UDT_ADV_PLUS:
                layoutIntermediate.setVisibility(View.GONE);
                layoutAdvanced.setVisibility(View.VISIBLE);
                layoutPlusOne.setVisibility(View.VISIBLE);
                layoutDialogButtons.setVisibility(View.VISIBLE);
                layoutLikeButtons.setVisibility(View.GONE);
                break;
            case UDT_INTER_LIKE:
                layoutAdvanced.setVisibility(View.GONE);
                layoutIntermediate.setVisibility(View.VISIBLE);
                layoutLike.setVisibility(View.VISIBLE);
                layoutDialogButtons.setVisibility(View.GONE);
                layoutLikeButtons.setVisibility(View.VISIBLE);
                break;
        }

        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            // INVISIBLE rather than GONE, so the layout does not shift when there is no network.
            plusOneButton.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Drops the listener's strong reference, so a click that arrives after the view is
        // destroyed does not reach this fragment.
        if (buttonListener != null) buttonListener.detach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set up again on each resume. A click starts the returned intent through the host
        // activity with request code 10, then runs through onButtonClick as tag 4, which dismisses
        // and reports UD_PLUSONE.
        plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.example.croatian", new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                getActivity().startActivityForResult(intent, 10);
                onButtonClick(plusOneButton);
            }
        });

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Holds the dialog through a plain field that detach sets to null, so clicks after
     * onDestroyView do nothing.
     */
    static final class ButtonClickListener implements View.OnClickListener
    {
        private UnlockDialogFragment owner;

        public ButtonClickListener(UnlockDialogFragment owner)
        {
            this.owner = owner;
        }

        void detach()
        {
            this.owner = null;
        }

        @Override
        public void onClick(View v)
        {
            if (owner != null) owner.onButtonClick(v);
        }
    }

}
