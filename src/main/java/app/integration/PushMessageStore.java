/*
 * Keeps at most one pending push message in private shared preferences. storePendingMessage copies
 * the message id and sent time out of an intent's extras, overwriting any message not yet read.
 * takePendingMessage returns them as a JSON object with message_id and date, then clears the
 * store, so each message is handed out once.
 */
package app.integration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存点击通知打开应用时的 FCM 消息（message_id、date），供页面取走一次。
 */
public abstract class PushMessageStore {

    private static final String PREFS_NAME = "push_message_store";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_DATE = "date";

    public static void storePendingMessage(Context context, Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        Object messageId = extras != null ? extras.get("google.message_id") : null;
        // A null intent, an intent without extras or one without a message id stores nothing and
        // leaves any pending message in place.
        if (messageId == null) {
            return;
        }
        Object sentTime = extras.get("google.sent_time");
        getPrefs(context).edit()
                .putString(KEY_MESSAGE_ID, String.valueOf(messageId))
                .putString(KEY_DATE, sentTime != null ? String.valueOf(sentTime) : "")
                .apply();
    }

    public static JSONObject takePendingMessage(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String messageId = prefs.getString(KEY_MESSAGE_ID, null);
        if (messageId == null) {
            return null;
        }
        String date = prefs.getString(KEY_DATE, "");
        // The store is cleared before the reply is built, so a second call returns null.
        prefs.edit().clear().apply();
        try {
            return new JSONObject().put(KEY_MESSAGE_ID, messageId).put(KEY_DATE, date);
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
