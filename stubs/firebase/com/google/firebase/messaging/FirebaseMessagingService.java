/*
 * Stand-in for Firebase's messaging service. A push arrives as the service intent
 * com.google.firebase.MESSAGING_EVENT, whose string extras become the message data; a new token
 * arrives as com.google.firebase.messaging.NEW_TOKEN with extra "token". Both are handled off the
 * main thread, one at a time.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    private final ExecutorService events = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        events.execute(() -> {
            if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                var data = new HashMap<String, String>();
                var extras = intent.getExtras();
                for (var key : extras == null ? java.util.Set.<String>of() : extras.keySet()) {
                    if (extras.get(key) instanceof String) {
                        data.put(key, extras.getString(key));
                    }
                }
                onMessageReceived(new RemoteMessage(data));
            } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
