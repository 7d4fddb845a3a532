// Stand-in for Facebook App Events' AppEventsLogger, for the build and tests here: events are only
// written to the log (the real SDK needs a Facebook app id and sends them to Facebook).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, 0.0, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        logEvent(eventName, 0.0, parameters);
    }

    public void logEvent(String eventName, double valueToSum) {
        logEvent(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, float valueToSum, Bundle parameters) {
        logEvent(eventName, (double) valueToSum, parameters);
    }

    public void logPurchase(java.math.BigDecimal purchaseAmount, java.util.Currency currency) {
        Log.d("AppEventsLogger", "purchase " + purchaseAmount + " " + currency);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.d("AppEventsLogger", eventName + " " + valueToSum + " " + parameters);
    }
}
