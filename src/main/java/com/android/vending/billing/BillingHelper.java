/*
 * Keeps a record of which in-app SKUs the user owns and drives purchases through the store's
 * billing service. An instance binds once with connect(), holds the service in mService while
 * connected and must be released with release(); buy() works only between the two calls. The
 * purchase result comes back through the activity and is handed to processPurchaseResult(), which
 * marks the SKU in the "billing" preferences file. recheckPurchase() opens its own short-lived
 * binding to refresh that file, and getPurchased() reads the file without any binding.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.mivavan.timer.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3) and keeps the state of each SKU
 * in its own preferences file. A SKU counts as purchased only once the service has reported it.
 */
public class BillingHelper {

    public static final int STATE_PURCHASED = 1;

    /**
     * Default for a SKU with no entry; no code here writes it, so a recorded purchase stays
     * recorded.
     */
    private static final int STATE_NOT_PURCHASED = 0;
    private static final int API_VERSION = 3;
    private static final String INAPP = "inapp";
    private static final String TAG = "BillingHelper";

    private final Activity mActivity;
    /**
     * Set and cleared on the main thread by mServiceConn; it stays null until the bind completes,
     * which is why buy() checks it.
     */
    private IInAppBillingService mService;
    /**
     * Holds what bindService returned, so release() unbinds only a binding that was made and
     * connect() never binds twice.
     */
    private boolean mBound = false;

    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public BillingHelper(Activity activity) {
        mActivity = activity;
    }

    public static int getPurchased(Context context, String sku) {
        return prefs(context).getInt(sku, STATE_NOT_PURCHASED);
    }

    /**
     * Asks the service which SKUs the user owns, off the main thread, and records them. No service
     * or a failed query records nothing.
     */
    public static void recheckPurchase(final Context context) {
        context.bindService(serviceIntent(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                // Kept in a local because inside the AsyncTask below, this would name the task,
                // not the connection.
                final ServiceConnection conn = this;
                if (service == null) {
                    context.unbindService(conn);
                    return;
                }
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Runs on a background thread because the service call is a blocking
                            // remote call.
                            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), INAPP, null);
                            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            if (responseCode(owned) == 0 && skus != null) {
                                for (String sku : skus) {
                                    setPurchased(context, sku);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "getPurchases failed", e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // onPostExecute runs on the main thread after the query ends, so the
                        // service stays bound for the whole call.
                        context.unbindService(conn);
                    }
                }.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public void connect() {
        if (!mBound) {
            mBound = mActivity.bindService(serviceIntent(), mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    public void release() {
        if (mBound) {
            mActivity.unbindService(mServiceConn);
            mBound = false;
            mService = null;
        }
    }

    /**
     * Starts the store's buy screen for the SKU; its result comes back to the activity's
     * onActivityResult with the request code. Without a service or a buy intent the user is told
     * the store is unavailable.
     */
    public void buy(String sku, Activity activity, int requestCode) {
        try {
            Bundle buy = mService == null ? null
                    : mService.getBuyIntent(API_VERSION, activity.getPackageName(), sku, INAPP, "");
            PendingIntent intent = buy == null ? null : (PendingIntent) buy.getParcelable("BUY_INTENT");
            // A non-zero RESPONSE_CODE, for example for an item already owned, also falls through
            // to the toast below.
            if (intent != null && responseCode(buy) == 0) {
                // An empty fill-in intent and zero flags start the store's PendingIntent as it was
                // built.
                activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "buy failed", e);
        }
        Toast.makeText(activity, R.string.sorry, Toast.LENGTH_LONG).show();
    }

    /**
     * Records the SKU of a successful purchase result (RESPONSE_CODE 0 and its purchase data);
     * anything else, a cancel or null included, changes nothing.
     */
    public void processPurchaseResult(Intent data) {
        if (data == null || responseCode(data.getExtras()) != 0) {
            return;
        }
        String purchase = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (purchase == null) {
            return;
        }
        try {
            // getString throws when productId is missing, and that case is only logged, like
            // malformed JSON.
            setPurchased(mActivity, new JSONObject(purchase).getString("productId"));
        } catch (Exception e) {
            Log.w(TAG, "bad purchase data", e);
        }
    }

    // The service may send the code as an Integer or a Long; a missing code is no success.
    private static int responseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // Example: a Long 0 gives 0, while an absent key or a String value gives -1, which no
        // caller treats as success.
        return code instanceof Number ? ((Number) code).intValue() : -1;
    }

    private static Intent serviceIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit; the platform refuses to bind an implicit
        // service intent on current releases.
        intent.setPackage("com.android.vending");
        return intent;
    }

    private static void setPurchased(Context context, String sku) {
        prefs(context).edit().putInt(sku, STATE_PURCHASED).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // The file is looked up by name for the whole app, so an Activity and an application
        // Context see the same entries.
        return context.getSharedPreferences("billing", Context.MODE_PRIVATE);
    }
}
