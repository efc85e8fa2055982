// Stand-in for the in-app billing helper (IabHelper of Google's billing sample): a store with no purchases.
package com.gardenix.timeit.inappbillingutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Talks to no store. Setup succeeds and the inventory holds no purchase, so the app stays unpaid.
 * Both callbacks come later on the main looper, never from inside the call, and a null listener is
 * accepted.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_ERROR_BASE = -1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        Log.d(TAG, "Stand-in billing helper created; no store is contacted.");
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * Delivers an empty inventory. Before setup has finished the result is a failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result = mSetupDone
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                        : new IabResult(IABHELPER_ERROR_BASE, "IAB helper is not set up.");
                Log.d(TAG, "queryInventoryAsync: " + result);
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, new Inventory());
                }
            }
        });
    }
}
