/*
 * Shows a premium promotion with a title, promo text from BillingManager.Promotions and two
 * buttons, and needs a host activity implementing PremiumPurchaseListener. show removes any
 * fragment already under the PDFragment tag before adding this one. onCreateView tags OK as 1 and
 * cancel as 2 and routes both through a PremiumClickHandler, whose link to the fragment is cut in
 * onDestroyView. The cancel button and a back press end the dialog without any callback.
 */
package unnamed;

import android.content.Context;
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

/**
 * Premium promotion dialog. Only the OK button reaches the host, as Constants.PurchaseType.DIALOG.
 */
public class PremiumDialogFragment extends DialogFragment
{
    public interface PremiumPurchaseListener
    {
        void onPurchasePremiumSelected(Constants.PurchaseType purchaseType);
    }

    private Button okButton;
    private Button cancelButton;
    private PremiumPurchaseListener purchaseListener;
    private PremiumClickHandler clickHandler;

    /**
     * Any earlier PDFragment is detached and removed in the same transaction that adds this one.
     * The argument bundle is always empty here. An IllegalStateException from show after state is
     * saved is swallowed, and no dialog appears.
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
        final PremiumDialogFragment df = new PremiumDialogFragment();
        final Bundle args = df.getArguments() == null ? new Bundle() : df.getArguments();
        df.setArguments(args);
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
        // Dismisses first, then calls the listener for tag 1. Tag 2 matches no case, so the cancel
        // button reports nothing.
        int type = (Integer)button.getTag();
        dismiss();
        switch (type)
        {
            case 1:
                purchaseListener.onPurchasePremiumSelected(Constants.PurchaseType.DIALOG);
                break;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            purchaseListener = (PremiumPurchaseListener)context;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(context.toString() + " must implement PremiumPurchaseListener");
        }
    }

    /**
     * Left empty, so a back-press cancel reports nothing to the host, just like the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog);
        clickHandler = new PremiumClickHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // An outside tap cannot close the dialog.
        this.getDialog().setCanceledOnTouchOutside(false);

        final View v = inflater.inflate(R.layout.dialog_premium, container, false);

        TextView title = v.findViewById(R.id.textViewTitle);
        title.setText(R.string.premium_dialog_title_promo);
        AppUtils.styleTextView(title);

        TextView message = v.findViewById(R.id.tv_premium_body);
        // The body text comes from BillingManager.Promotions for the premium product, using this
        // fragment's context.
        message.setText(BillingManager.Promotions.getPromoText(getContext(), BillingManager.PRODUCT_PREMIUM));
        AppUtils.styleTextView(message);
        okButton = v.findViewById(R.id.b_dialog_ok);
        cancelButton = v.findViewById(R.id.b_dialog_cancel);
        okButton.setText(R.string.premium_dialog_option_yes_promo);
        okButton.setTag(1);
        cancelButton.setTag(2);
        cancelButton.setText(R.string.premium_dialog_option_no_promo);

        AppUtils.styleButton(okButton);
        AppUtils.styleButton(cancelButton);
        AppUtils.styleTextView(message);
        okButton.setOnClickListener(clickHandler);
        cancelButton.setOnClickListener(clickHandler);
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
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    //region ClickHandler
    static final class PremiumClickHandler implements View.OnClickListener
    {
        private PremiumDialogFragment owner;

        public PremiumClickHandler(final PremiumDialogFragment fragment)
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
            // Clicks are ignored once onDestroyView has cleared the owner.
            if (owner != null)
            {
                owner.onButtonClicked((Button)view);
            }
        }
    }
    //endregion
}
