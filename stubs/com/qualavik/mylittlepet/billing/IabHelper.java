// Stand-in for IabHelper, the helper for Google Play in-app billing v3 that the older billing classes
// (billing/) were written against and the tree lacks. Only the member the built classes call: the text of
// a billing response code.
package com.qualavik.mylittlepet.billing;

public class IabHelper {
    static final String[] RESPONSES = { "OK", "User canceled", "Service unavailable", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

    public static String getResponseDesc(int code) {
        return code >= 0 && code < RESPONSES.length ? code + ":" + RESPONSES[code] : code + ":Unknown response";
    }
}
