/*
 * Shows a two-button like prompt and reports the answer to the hosting activity, which must
 * implement LikeResultListener or attach fails. The static show method adds the dialog under a
 * fixed tag. onCreateView tags the buttons 1 and 0 and routes both through one LikeClickHandler,
 * which forwards to onButtonClicked. A yes press posts true to the listener, a back-press cancel
 * posts false, and a no press only dismisses. The handler's link to this fragment is cut in
 * onDestroyView.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.funeasylearn.croatian.R;

public class LikeDialogFragment extends DialogFragment {

    /**
     * The no button never reaches this callback. Only yes (true) and a cancel (false) do.
     */
    public interface LikeResultListener {
        void onLikeButtonPressed(boolean app_like);
    }
    private LikeResultListener resultListener;
    private LikeClickHandler clickHandler;


    /**
     * Does nothing if a fragment tagged LDFragment already exists, so repeated calls never stack
     * two prompts. If state is already saved, show throws IllegalStateException, which is
     * swallowed, and no dialog appears.
     */
    public static void show(final FragmentActivity activity) {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("LDFragment");
        if (prev != null) {
            return;
        }
        ft.addToBackStack(null);
        final LikeDialogFragment df = new LikeDialogFragment();
        try {
            df.show(ft, "LDFragment");
        } catch (IllegalStateException ex) {

        }
    }

    /**
     * The tag set in onCreateView decides the outcome: 1 posts true, and 0 ends here after the
     * dismiss.
     */
    private void onButtonClicked(final View view) {
        int type = (Integer) view.getTag();
        dismiss();

        if(type != 0) {
            // Posting through a Handler on the current thread delivers the callback on a later
            // loop pass, after dismiss has been queued, rather than inside the click itself.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) {
                        resultListener.onLikeButtonPressed(true);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            resultListener = (LikeResultListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement LikeResultListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onLikeButtonPressed(false);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        clickHandler = new LikeClickHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With outside touches ignored, a stray tap cannot cancel the dialog, so onCancel runs for
        // a back press rather than an accidental tap.
        this.getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.dialog_like, container, false);

        Button yesBtn = v.findViewById(R.id.b_dialog_like);
        yesBtn.setTag(1);
        Button noBtn = v.findViewById(R.id.b_dialog_cancel);
        noBtn.setTag(0);

        yesBtn.setOnClickListener(clickHandler);
        noBtn.setOnClickListener(clickHandler);

        AppUtils.styleTextView(v.findViewById(R.id.tv_df_vads_body3));
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the handler's reference to this fragment once the views are gone.
        if (clickHandler != null) {
            clickHandler.clearOwner();
        }
    }

    //region ClickHandler
    static final class LikeClickHandler implements View.OnClickListener {
        private LikeDialogFragment owner;

        public LikeClickHandler(LikeDialogFragment fragment) {
            owner = fragment;
        }

        void clearOwner() {
            owner = null;
        }

        @Override
        public void onClick(View view) {
            owner.onButtonClicked(view);
        }
    }
    //endregion
}
