// Stand-in for Firebase's FirebaseInstanceIdService, written for this project: Firebase push is
// not rebuilt, so onTokenRefresh runs only when a caller invokes it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service told when the push token changes.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
