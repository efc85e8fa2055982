// Stand-in for the in-app billing result (IabResult of Google's billing sample).
package com.gardenix.timeit.inappbillingutil;

/**
 * A response code and its message; 0 is success.
 */
public class IabResult {

    private int mResponse;
    private String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
