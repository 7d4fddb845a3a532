// Stand-in for Facebook Audience Network: the SDK-wide ad settings (kept, read by nothing here).
package com.facebook.ads;

public class AdSettings {
    static boolean childDirected;

    public static void setIsChildDirected(boolean isChildDirected) {
        childDirected = isChildDirected;
    }
}
