/*
 * Pairs a numeric billing response code with a readable message, where response 0 counts as
 * success and any other value as failure.
 */
package com.qualavik.mylittlepet.billing;

public class BillingResult {
    int response;
    String message;

    public BillingResult(int r, String msg) {
        response = r;
        // A null or blank message falls back to the code's description alone; otherwise the
        // description is appended, so "timeout" becomes "timeout (response: <description>)".
        if ((msg == null) || (msg.trim().length() == 0)) {
            message = IabHelper.getResponseDesc(r);
        } else {
            message = msg + " (response: " + IabHelper.getResponseDesc(r) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
    public boolean isSuccess() {
        return response == 0;
    }
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
