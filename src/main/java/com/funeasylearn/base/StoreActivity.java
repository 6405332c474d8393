package com.funeasylearn.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.funeasylearn.croatian.R;

import unnamed.AppComponents;
import unnamed.BillingManager;
import unnamed.Constants;
import unnamed.PromoCodeDialogFragment;
import unnamed.UserSettings;

/**
 * The store: premium, no ads and every level, each bought through the billing layer, and the promo-code
 * dialog. Started for a result (request 15) with the extras "pSource" (the Constants.PurchaseType it was
 * opened from) and "startIAB" (buy that source's product at once, then return). RESULT_OK tells the caller
 * that something was bought or granted.
 */
public class StoreActivity extends AppCompatActivity implements BillingManager.PurchaseListener,
        PromoCodeDialogFragment.PromoCodeResultListener
{
    /** The products' buttons, by product id. */
    private static final int[] BUTTONS = {R.id.b_store_premium, R.id.b_store_remove_ads, R.id.b_store_levels};

    private boolean startedForPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        View.OnClickListener buyListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                purchase((Integer) view.getTag());
            }
        };
        for (int product = 0; product < BUTTONS.length; product++)
        {
            Button button = (Button) findViewById(BUTTONS[product]);
            button.setTag(product);
            button.setOnClickListener(buyListener);
        }
        findViewById(R.id.b_store_promo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PromoCodeDialogFragment.show(StoreActivity.this);
            }
        });
        refresh();

        startedForPurchase = getIntent().getBooleanExtra("startIAB", false);
        if (startedForPurchase && savedInstanceState == null)
        {
            purchase(getProduct((Constants.PurchaseType) getIntent().getSerializableExtra("pSource")));
        }
    }

    /** The product a source offers: the house ad every level, the native ad's button no ads, a dialog premium. */
    private static int getProduct(Constants.PurchaseType source)
    {
        if (source == Constants.PurchaseType.VOCAB_OUR_AD)
        {
            return BillingManager.PRODUCT_LEVELS;
        }
        if (source == Constants.PurchaseType.NATIVE_AD)
        {
            return BillingManager.PRODUCT_REMOVE_ADS;
        }
        return BillingManager.PRODUCT_PREMIUM;
    }

    private void purchase(int product)
    {
        AppComponents.getInstance().getBillingManager().purchase(this, product, this);
    }

    /** A bought product's button is disabled and says so. */
    private void refresh()
    {
        UserSettings settings = AppComponents.getInstance().getSettings();
        boolean[] owned = {settings.isPremium(), settings.isAdsRemoved(), settings.isRegistered()};
        for (int product = 0; product < BUTTONS.length; product++)
        {
            Button button = (Button) findViewById(BUTTONS[product]);
            String text = BillingManager.Promotions.getPromoText(this, product);
            button.setText(owned[product] ? getString(R.string.store_bought, text) : text);
            button.setEnabled(!owned[product]);
        }
    }

    @Override
    public void onPurchaseFinished(int productId, boolean purchased)
    {
        if (purchased)
        {
            setResult(RESULT_OK);
            refresh();
        }
        if (startedForPurchase)
        {
            finish();
        }
    }

    @Override
    public void onPromoCodeDialogResult(PromoCodeDialogFragment.PromoCodeResult result)
    {
        switch (result)
        {
            case PCR_PREMIUM:
            case PCR_UNLOCK_LEVELS:
                AppComponents.getInstance().getBillingManager().applyPromoCode(result);
                setResult(RESULT_OK);
                refresh();
                Toast.makeText(this, R.string.promo_accepted, Toast.LENGTH_LONG).show();
                break;
            case PCR_INVALID:
                Toast.makeText(this, R.string.promo_invalid, Toast.LENGTH_LONG).show();
                break;
            case PCR_NO_INTERNET:
                Toast.makeText(this, R.string.promo_no_internet, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
}
