// Stand-in for Firebase Cloud Messaging's service: a plain Service whose push and token callbacks
// do nothing unless a subclass overrides them. No pushes arrive by themselves: a test starts the
// service and calls onMessageReceived with a RemoteMessage it built.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
