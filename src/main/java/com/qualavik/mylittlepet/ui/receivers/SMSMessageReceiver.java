/*
 * Reads the sender address from the first PDU of an incoming SMS and waits 2000 ms on a
 * DelayedCommand. It then resolves that address to a contact with ContactLookupTask. When the
 * lookup completes, the contact is stored as the last SMS contact and sent as event 10 through
 * EventDispatcher. simulate starts at the lookup step, skipping PDU parsing and the delay.
 */
package com.qualavik.mylittlepet.ui.receivers;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.qualavik.mylittlepet.c.ContactLookupTask;

/*--
SMS 를 수신받으면 발신자 연락처를 찾아 이벤트로 전달한다.
--*/
public class SMSMessageReceiver extends BroadcastReceiver implements Command.CommandListener 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        Bundle bundle = intent.getExtras();
        // ---get the SMS message passed in---
        if (bundle != null) 
        {
            // ---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            // A bundle without a pdus entry ends handling quietly.
            if(pdus == null)
            	return;
            
            SmsMessage[] msgs = new SmsMessage[pdus.length];
            // 첫 번째 PDU의 발신자만 처리한다.
            if (pdus.length > 0)
            {
                msgs[0] = SmsMessage.createFromPdu((byte[])pdus[0]);
                
                String oriAddr = msgs[0].getDisplayOriginatingAddress();
                
                DelayedCommand cmd = new DelayedCommand(2000L);
                cmd.setOnCommandResult(this);
                // The address rides on the command and is read back, cast to String, in
                // onCommandCompleted.
                cmd.setData(oriAddr);
                cmd.execute();
            }
        }
   }

	/**
	 * Command completed event listener
	 * @param cmd
	 */
	@Override
	public void onCommandCompleted(Command cmd) {
		lookupContact((String)cmd.getData());
	}

	static void lookupContact(String oriAddr)
	{
		// 수신 SMS 이벤트 전달 
		ContactLookupTask cmd = new ContactLookupTask(oriAddr);
		cmd.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				// Storing before dispatching lets listeners of event 10 read the saved contact.
				ContactLookupTask.setLastSMSContact(((ContactLookupTask)cmd).getContact());
				EventDispatcher.getInstance().dispatchEvent(10, ((ContactLookupTask)cmd).getContact());
			}
		});
		cmd.execute();
	}
	
	public static void simulate(String oriAddr) {
		lookupContact(oriAddr);
	}
}
