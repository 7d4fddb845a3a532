/*
 * Follows call state across broadcasts using companion flags. It dispatches event 11 with true
 * while a call rings or is active and with false when idle. A ring that goes to idle without being
 * answered counts as a missed call: if the absent-notification setting is "1", the contact is
 * looked up and event 12 carries it after 2 seconds. simulate drives the same event paths without
 * a real call.
 */
package com.qualavik.mylittlepet.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.commands.FindContactCommand

class PhoneCallReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every failure inside the state handling is caught and printed, so onReceive itself does
        // not throw.
        try {
            checkCallState(context, intent)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    private fun checkCallState(context: Context, intent: Intent) {
        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The state comes from TelephonyManager at the moment the broadcast is handled, not from
        // the intent.
        when (telManager.callState) {
            TelephonyManager.CALL_STATE_RINGING -> {
                val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                // A ringing broadcast without a number keeps a number saved earlier in the same
                // ring. The first ring always stores its number, even null, so a number left from
                // an earlier call is cleared.
                if (number != null || !isIncomingRinging) lastPhoneNumber = number
                isIncomingRinging = true
                if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Incoming Call Ringing~~")
                EventDispatcher.dispatchEvent(11, true)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // Off-hook after ringing means an incoming call was answered, and event 11 went
                // out at ringing already. Off-hook without a ring is an outgoing call, so event 11
                // is sent here.
                if (isIncomingRinging) {
                    isIncomingRinging = false
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Incoming Call Accepted!!")
                } else {
                    EventDispatcher.dispatchEvent(11, true)
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // Going idle while still marked ringing means the call was never answered.
                if (isIncomingRinging) {
                    isIncomingRinging = false
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Missed Call!!")
                    sendMissedCallEvent()
                }
                EventDispatcher.dispatchEvent(11, false)
            }
        }
    }

    companion object {
        var isIncomingRinging = false
        var lastPhoneNumber: String? = null

        /**
         * With absent true it takes the missed-call path for the given number; otherwise it
         * reports a call in progress. isIncomingRinging is left unchanged.
         */
        fun simulate(phoneNumber: String, absent: Boolean) {
            lastPhoneNumber = phoneNumber
            if (absent) {
                sendMissedCallEvent()
            } else {
                EventDispatcher.dispatchEvent(11, true)
            }
        }

        fun sendMissedCallEvent() {
            // get contact & fire event
            if ("1" == PrefUtil.getConfigString("setting.noti.absent_noti", "0") && lastPhoneNumber != null) {
                FindContactCommand(lastPhoneNumber!!).listener { command ->
                    val contact = (command as FindContactCommand).contact
                    FindContactCommand.lastCallContact = contact
                    DelayCommand(2000).data(contact).listener { command2 ->
                        if ("1" == PrefUtil.getConfigString("setting.noti.absent_noti", "0")) {
                            EventDispatcher.dispatchEvent(12, command2.data)
                        }
                    }.execute()
                }.execute()
            }
        }
    }
}
