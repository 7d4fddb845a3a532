/*
 * Checked exception that carries a BillingResult; every constructor funnels into the (result,
 * cause) one, which takes the result's message as the exception message.
 */
package com.qualavik.mylittlepet.billing;

public class BillingException extends Exception {
    BillingResult result;

    public BillingException(BillingResult result) {
        this(result, null);
    }

    public BillingResult getResult() {
        return result;
    }

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
}
