/*
 * Keeps locale-dependent data and the server's time offset in step with the device. A time
 * broadcast refreshes the cached current hour at once, then after one second reloads chance data
 * and runs checkLocalChange. The preference "app.locale.timeoffset" holds the last offset the
 * server accepted. The first check only records the offset, and any later mismatch sends a
 * SetLocale request. Only a successful reply overwrites the stored offset. WifiStateReceiver also
 * calls checkLocalChange, with a three-second delay.
 */
package com.qualavik.mylittlepet.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.applepiebase.ApplepieProtocolHandler
import com.qualavik.mylittlepet.data.MString
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.DailyNewsMngr
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.TAG_CHANCE

public class TimeChangeReceiver : BroadcastReceiver() {

    // 현재 시각을 갱신하고, 1초 뒤 Chance 를 리로드한 후 Time-Offset 변경 여부를 확인한다.
    override fun onReceive(context: Context, intent: Intent) {
        if ( Logger.canLog )
            Logger.writeLog("TimeChangeReceiver!!")

        // Only the hour update runs at once; the chance reload and locale check wait for the 1000
        // ms delay.
        AppConfig.updateCurrentHour(MyTime().setToNow())
        DelayCommand(1000).listener {
            ChanceManager.reload()
            checkLocalChange(false)
        }.execute()
    }

    companion object {
        /**
         * With delayed true it only schedules a call with false 3000 ms later and returns, so the
         * real work always runs with delayed false.
         */
        fun checkLocalChange(delayed: Boolean) {
            if (delayed) {
                DelayCommand(3000).listener {
                    checkLocalChange(false)
                }.execute()
                return
            }
            // Without an account nothing is refreshed, not even locale strings, and no offset is
            // recorded.
            if (MyProfile.hasAccount == false)
                return   // not logged in
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_CHANCE, "CheckLocaleChange")
            val context = AppInstance.context
            // Locale strings, news info and exclamation data are reloaded on every check, even
            // when the offset turns out unchanged.
            MString.CREATOR.updateCurrentLocale(context)
            DailyNewsMngr.reloadStaticNewsInfo(context)
            ExclamationMngr.updateLocale()

            val curTimeOffset = ApplepieProtocolHandler.getTimeOffset()
            val lastTimeOffset = PrefUtil.getStrValue("app.locale.timeoffset", "")!!
            // An empty stored value means no offset was saved yet, so the current one is saved
            // without contacting the server.
            if (lastTimeOffset.length == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_CHANCE, "First Time Offset : " + curTimeOffset)
                PrefUtil.setStrValue("app.locale.timeoffset", curTimeOffset)
            }
            else if (curTimeOffset != lastTimeOffset) {
                // The stored offset stays old until the request succeeds, so a failed request is
                // retried on the next check.
                sendSetLocaleRequest()
            }
        }

        private fun sendSetLocaleRequest() {
            if (Logger.canLog)
                Logger.writeLog(Logger.TAG_CHANCE, "sendSetLocaleRequest")
            val url = AppInstance.getAPIUrl("SetLocale")
            JSONCommand(url).listener { command ->
                if (command.isSucceeded) {
                    // The offset is read again at reply time, so the saved value can differ from
                    // the one compared in checkLocalChange.
                    val curTimeOffset = ApplepieProtocolHandler.getTimeOffset()
                    PrefUtil.setStrValue("app.locale.timeoffset", curTimeOffset)
                    val ccInfo = (command as JSONCommand).getBody()
                    MyProfile.mpProfile.updateCcInfo(ccInfo)
                }
            }.execute()
        }

    }
}
