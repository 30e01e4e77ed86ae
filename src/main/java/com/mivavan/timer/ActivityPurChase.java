/*
 * Shows the purchasable add-ons and starts their purchase through BillingHelper. setupView asks
 * BillingHelper for the stored state of three SKUs. For each one already purchased, it shows that
 * item's marker image and hides its buy view. All four rows route taps to onClick, which starts a
 * purchase of the matching SKU. The purchase result comes back through onActivityResult, is passed
 * to processPurchaseResult, and the screen then closes. The helper is created in onCreate,
 * connected on every onResume and released in onDestroy, so all purchases run on that one
 * instance.
 */
package com.mivavan.timer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.BillingHelper;
import com.android.vending.billing.IInAppBillingService;
import com.mivavan.timer.util.Const;

public class ActivityPurChase extends BaseActivity implements View.OnClickListener, Const {

    private static final String INAPP = "inapp";
    private BillingHelper mBillingHelper;

    private View mLinearIconPack;
    private View mLinearImageMode;
    private View mLinearMusic;
    private View mLinearFullPackage;

    private View mViewIconPack;
    private View mViewImageMode;
    private View mViewMusic;

    private ImageView mImageImageMode;
    private ImageView mImageIconPack;
    private ImageView mImageMusic;

    /**
     * Set from the binder when the connection reports connected, and cleared together with
     * mIsConnected when it disconnects.
     */
    private IInAppBillingService mService;

    private boolean mIsConnected = false;

    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mIsConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            mIsConnected = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // Built before setupView but only used from onResume onward. setupView itself relies on
        // the static getPurchased.
        mBillingHelper = new BillingHelper(this);

        setupView();
    }

    /**
     * Purchase state is read once, at creation. A purchase made while this screen is open does not
     * change these views, but onActivityResult closes the screen after every result anyway.
     */
    private void setupView() {

        mLinearIconPack = findViewById(R.id.linearIconPack);
        mLinearImageMode = findViewById(R.id.linearImageMode);
        mLinearMusic = findViewById(R.id.linearMusic);
        mLinearFullPackage = findViewById(R.id.linearFullPackage);

        mViewIconPack = findViewById(R.id.viewIconPack);
        mViewImageMode = findViewById(R.id.viewImageMode);
        mViewMusic = findViewById(R.id.viewMusic);

        mImageImageMode = (ImageView) findViewById(R.id.imageImageMode);
        mImageIconPack = (ImageView) findViewById(R.id.imageIconPack);
        mImageMusic = (ImageView) findViewById(R.id.imageMusic);

        // Already purchased items show a marker instead of the buy option
        if (BillingHelper.getPurchased(getApplicationContext(), getString(R.string.sku_icon_pack)) == BillingHelper.STATE_PURCHASED) {
            mImageIconPack.setVisibility(View.VISIBLE);
            mViewIconPack.setVisibility(View.GONE);
        }

        if (BillingHelper.getPurchased(getApplicationContext(), getString(R.string.sku_image_mode)) == BillingHelper.STATE_PURCHASED) {
            mImageImageMode.setVisibility(View.VISIBLE);
            mViewImageMode.setVisibility(View.GONE);
        }

        if (BillingHelper.getPurchased(getApplicationContext(), getString(R.string.sku_music)) == BillingHelper.STATE_PURCHASED) {
            mImageMusic.setVisibility(View.VISIBLE);
            mViewMusic.setVisibility(View.GONE);
        }

        // The four rows share this activity's onClick, which tells them apart by view id.
        mLinearIconPack.setOnClickListener(this);
        mLinearImageMode.setOnClickListener(this);
        mLinearMusic.setOnClickListener(this);
        mLinearFullPackage.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connects on every return to the foreground, including coming back from the purchase
        // flow, not only on the first start.
        mBillingHelper.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Released only at destruction, so the connection made in onResume outlives onPause.
        mBillingHelper.release();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.linearIconPack) {
            // Every SKU uses request code REQUEST_CODE_UPDATE_PRO, and onActivityResult does not
            // check the code.
            mBillingHelper.buy(getString(R.string.sku_icon_pack), this, REQUEST_CODE_UPDATE_PRO);
        }
        else if (v.getId() == R.id.linearImageMode) {
            mBillingHelper.buy(getString(R.string.sku_image_mode), this, REQUEST_CODE_UPDATE_PRO);
        }
        else if (v.getId() == R.id.linearMusic) {
            mBillingHelper.buy(getString(R.string.sku_music), this, REQUEST_CODE_UPDATE_PRO);
        }
        else if (v.getId() == R.id.linearFullPackage) {
            // The full set has no purchased marker in setupView, so this row stays active even
            // after it was bought.
            mBillingHelper.buy(getString(R.string.sku_full_set), this, REQUEST_CODE_UPDATE_PRO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its resultCode, is handed to the helper. The screen then
        // finishes, so each visit allows one purchase attempt.
        mBillingHelper.processPurchaseResult(data);
        finish();
    }

}
