// Stand-in for the Play Store's in-app billing service, which can't be had here. It answers
// unpaid: no SKU owned, and a buy answers BILLING_UNAVAILABLE with no intent. Only a test's own
// call to setOwned makes it report a purchase; nothing in src/main names this class.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists every SKU given to setOwned as purchased with response 0, ignores the type and
 * continuation token, and adds no signature list, unlike the Play Store.
 */
public class StandInBillingService extends IInAppBillingService.Stub {

    private static final int BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> mOwned = new ArrayList<String>();

    /** For tests only: report the SKU as owned from now on. */
    public void setOwned(String sku) {
        mOwned.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        for (String sku : mOwned) {
            data.add("{\"packageName\":" + JSONObject.quote(packageName) + ",\"productId\":"
                    + JSONObject.quote(sku) + ",\"purchaseState\":0}");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return bundle;
    }
}
