package app.integration;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Firebase integration (push token and analytics): Firebase needs Google Play
 * services and a Firebase project, which this build can't have. No push token is issued here; the
 * analytics user id is only kept.
 */
public abstract class FirebaseBootstrap {

    private static final String TAG = "FirebaseBootstrap";
    private static volatile String userId;

    public static void init(Context context) {
        Log.i(TAG, "Firebase stand-in: no push token is issued");
    }

    public static String getToken() {
        return null;
    }

    public static void setUserId(Context context, String id) {
        userId = id;
        Log.i(TAG, "analytics user id: " + userId);
    }
}
