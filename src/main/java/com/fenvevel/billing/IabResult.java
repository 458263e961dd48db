package com.fenvevel.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code and a message 
 */
public class IabResult {
    int mResponse;
    String mMessage;
    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message is replaced by the code's description. Otherwise the description
        // is appended in parentheses.
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() {
        return mResponse;
    }

    /** Returns a user-readable message about the transaction.
     * The message may be any valid string describing the outcome of the transaction.
     */
    public String getMessage() {
        return mMessage;
    }
    public boolean isSuccess() {
        // Only BILLING_RESPONSE_RESULT_OK is success. Every other code, negatives included, is failure.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
