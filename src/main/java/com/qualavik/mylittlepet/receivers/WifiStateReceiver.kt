/*
 * Reports Wi-Fi connectivity as event 22, true when connected and false otherwise. On every
 * network broadcast it also schedules TimeChangeReceiver's locale and time-offset check three
 * seconds later.
 */
package com.qualavik.mylittlepet.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.util.NetUtil

public class WifiStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Logger.canLog)
            Logger.writeLog("WifiStateReceiver!! : " + intent)

        // Wifi 연결 여부를 이벤트(22)로 알린다.
        if (NetUtil.hasNoWifi(context) == false)
            EventDispatcher.dispatchEvent(22, true)
        else
            EventDispatcher.dispatchEvent(22, false)

        // Network 상태가 바뀌면 Locale change 체크도 해본다.
        TimeChangeReceiver.checkLocalChange(true)
    }
}
