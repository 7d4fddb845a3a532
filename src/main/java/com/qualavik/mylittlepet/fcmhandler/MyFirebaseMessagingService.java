/*
 * Receives Firebase Cloud Messaging callbacks for a refreshed registration token and for incoming
 * push messages. Each payload is wrapped in a DelayedCommand, and the real work happens in that
 * command's completion listener. For a token, the listener stores it in AppState and dispatches
 * event 92. For a message, the listener passes the message's data map to a new PushHandler.
 */
package com.qualavik.mylittlepet.fcmhandler;

import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.fcm.PushHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Logger;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public MyFirebaseMessagingService(){
        super();
        if (Logger.canLog) Logger.writeLog("MyFirebaseMessagingService Created");
    }

    @Override
    public void onNewToken(String token) {
        Logger.writeLog("Refreshed token: " + token);
        sendTokenToServer(token);
    }

    private void sendTokenToServer(final String token)
    {
        DelayedCommand cmd = new DelayedCommand(1);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                String newToken = (String) cmd.getData();
                AppState.getInstance().setDeviceToken(newToken);
                // Listeners for event 92 receive the new token only after AppState already holds
                // it.
                EventDispatcher.getInstance().dispatchEvent(92, newToken);
            }
        });
        cmd.setData(token);
        cmd.execute();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Any Throwable raised while building or executing the command is swallowed here, so it
        // never escapes the service callback.
        try {
            DelayedCommand cmd = new DelayedCommand(0);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    // The cast holds because setData below stores message.getData(), which is a
                    // Map<String, String>.
                    Map<String, String> data = (Map<String, String>)cmd.getData();
                    new PushHandler().handleFCMMessage(data);
                }
            });
            cmd.setData(message.getData());
            cmd.execute();

        } catch (Throwable e) {

        }
    }
}
