// Stand-in for the ironSource SDK: receives the SDK's log lines (it writes none here).
package com.ironsource.mediationsdk.logger;

public interface LogListener {
    void onLog(String tag, String message, int logLevel);
}
