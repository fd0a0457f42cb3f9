/*
 * Exposes native Android features to JavaScript as a Capacitor plugin. These cover app and version
 * info, a device id, a login token in an old jsb.sqlite store, attribution and push data, the
 * clipboard, keep-screen-on, external links, screen insets, APK download and a saved sound switch.
 * Methods answer the caller by resolving or rejecting their PluginCall, and many turn exceptions
 * into rejections. The sound switch is stored in SharedPreferences and reapplied in load and
 * handleOnResume. applyWebViewSoundEnabled chooses how to mute and records in
 * soundUsesAudioManagerFallback whether the system STREAM_MUSIC stream was used, which
 * handleOnPause reads to undo that mute.
 */
package com.app.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.integration.AdjustManager;
import app.integration.FirebaseBootstrap;
import app.integration.PushMessageStore;

import java.io.File;

import org.json.JSONObject;

/**
 * The name given here is the one JavaScript uses to reach these methods through the Capacitor
 * bridge.
 */
@CapacitorPlugin(name = "NativePlugin")
public class NativePlugin extends Plugin {

    private static final String TAG = "NativePlugin";

    /**
     * Private SharedPreferences file that holds only the sound switch, which defaults to true
     * wherever it is read.
     */
    private static final String PREFS_NAME = "native_plugin_prefs";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";

    /** 旧版 CocosCreator 本地存储（jsb.sqlite）中的登录态 */
    private static final String COCOS_STORAGE_DATABASE = "jsb.sqlite";
    /**
     * Rows in this table are matched by their key column. The token row's key is the app id
     * followed by the suffix, so an app id of a.b gives the key a.bjwtToken.
     */
    private static final String COCOS_STORAGE_TABLE = "data";
    private static final String COCOS_JWT_TOKEN_SUFFIX = "jwtToken";

    /**
     * True when muting was last done by muting the system-wide STREAM_MUSIC stream instead of the
     * WebView. It must be cleared only after that stream is unmuted, or the stream would stay
     * muted with nothing left to undo it.
     */
    private boolean soundUsesAudioManagerFallback = false;

    @PluginMethod
    public void test(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("message", "Hello from Android native (NativePlugin.test)");
        call.resolve(ret);
    }

    @PluginMethod
    public void consumeGooglePushMessage(PluginCall call) {
        JSObject ret = new JSObject();
        // When nothing is pending, the result is an empty object. Otherwise only message_id and
        // date are copied from the stored message, and opt yields null for a missing field.
        JSONObject pending = PushMessageStore.takePendingMessage(getContext());
        if (pending != null) {
            ret.put("message_id", pending.opt("message_id"));
            ret.put("date", pending.opt("date"));
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void getPackageName(PluginCall call) {
        JSObject ret = new JSObject();
        // getAppId comes from the Capacitor Plugin base class and is also used to build the legacy
        // token key.
        ret.put("value", getAppId());
        call.resolve(ret);
    }

    @PluginMethod
    public void getIMEI(PluginCall call) {
        try {
            // Any exception from the helper becomes a rejection that carries its message.
            String deviceId = DeviceIdHelper.generateDeviceId(getContext());
            JSObject ret = new JSObject();
            ret.put("value", deviceId);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("获取设备标识失败: " + e.getMessage(), e);
        }
    }

    /**
     * 读取旧版 CocosCreator jsb.sqlite 中 key 为 app id + jwtToken 的登录令牌，不存在时返回空串。
     */
    @PluginMethod
    public void getLegacyJwtToken(PluginCall call) {
        try {
            File dbFile = getContext().getDatabasePath(COCOS_STORAGE_DATABASE);
            // A missing database file resolves an empty string rather than rejecting, so callers
            // treat "no legacy store" the same as "no token".
            if (!dbFile.exists()) {
                JSObject ret = new JSObject();
                ret.put("value", "");
                call.resolve(ret);
                return;
            }

            String token;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // Opening read-only keeps the lookup from creating or changing the legacy
                // database.
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                String[] columns = {"value"};
                String selection = "key = ?";
                String[] selectionArgs = {getAppId() + COCOS_JWT_TOKEN_SUFFIX};
                // The limit "1" returns at most the first matching row, even if the key appears
                // more than once.
                cursor = db.query(COCOS_STORAGE_TABLE, columns, selection, selectionArgs, null, null, null, "1");

                // The token stays empty when no row matches or the stored value is null.
                token = "";
                if (cursor.moveToFirst()) {
                    int valueIndex = cursor.getColumnIndexOrThrow("value");
                    String value = cursor.getString(valueIndex);
                    if (value != null) token = value;
                }
            } finally {
                // The cursor is closed before the database in every case, including when the query
                // throws; the outer catch then rejects the call.
                if (cursor != null) cursor.close();
                if (db != null) db.close();
            }

            JSObject ret = new JSObject();
            ret.put("value", token != null ? token : "");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取旧版登录状态失败: " + e.getMessage(), e);
        }
    }

    /**
     * 清理旧版 jsb sqlite 中的 CocosCreator jwtToken。
     */
    @PluginMethod
    public void clearLegacyJwtToken(PluginCall call) {
        File dbFile = getContext().getDatabasePath(COCOS_STORAGE_DATABASE);
        // If the database is already gone, there is nothing to clear, so this counts as success.
        if (!dbFile.exists()) {
            JSObject ret = new JSObject();
            ret.put("value", true);
            call.resolve(ret);
            return;
        }

        // try-with-resources closes the database after the delete. A delete that matches no row
        // still resolves true, while a failure to open or delete rejects.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            String whereKey = "key = ?";
            String[] whereArgs = {getAppId() + COCOS_JWT_TOKEN_SUFFIX};
            db.delete(COCOS_STORAGE_TABLE, whereKey, whereArgs);
            JSObject ret = new JSObject();
            ret.put("value", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("清理旧版登录状态失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getVersionName(PluginCall call) {
        try {
            // If there is no Activity, the resulting exception is caught and rejected like a
            // missing package.
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getAppId(), 0).versionName;
            JSObject ret = new JSObject();
            ret.put("value", versionName);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("获取应用版本号失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getVersionCode(PluginCall call) {
        PackageManager pm = getActivity().getPackageManager();
        // 获取版本号
        long versionCodeLong = 1;
        try{
            // Below Android P only the int versionCode exists; from P on, getLongVersionCode
            // returns the full long value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                versionCodeLong = pm.getPackageInfo(getAppId(), 0).versionCode;
            } else {
                versionCodeLong = pm.getPackageInfo(getAppId(), 0).getLongVersionCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSObject ret = new JSObject();
        ret.put("value", versionCodeLong);
        call.resolve(ret);
    }

    @PluginMethod
    public void getSoundEnabled(PluginCall call) {
        try {
            // Reads the stored switch without touching the current mute state.
            boolean enabled = getPrefs().getBoolean(KEY_SOUND_ENABLED, true);
            JSObject ret = new JSObject();
            ret.put("value", enabled);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取音频开关失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void setSoundEnabled(PluginCall call) {
        // A missing enabled parameter is rejected before anything is stored or muted.
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("参数 enabled 缺失");
            return;
        }
        try {
            // The value is saved before muting, so load and handleOnResume restore it later; apply
            // writes in the background.
            getPrefs().edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply();
            // The strategy is "audioManager", "webviewCompat" or "reflectionOrAudioManager". For
            // the last one, the choice is made later on the WebView's thread, so the string does
            // not say which path ran.
            String strategy = applyWebViewSoundEnabled(enabled);
            JSObject ret = new JSObject();
            ret.put("value", enabled);
            ret.put("strategy", strategy);
            ret.put("muteAudioSupported", WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("设置音频开关失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void isDebugBuild(PluginCall call) {
        JSObject ret = new JSObject();
        // Resolves false whatever the build type.
        ret.put("value", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("参数 enabled 缺失");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用");
            return;
        }
        // Window flags are changed on the UI thread, and the call resolves only after the flag is
        // set.
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            JSObject ret = new JSObject();
            ret.put("value", enabled);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void getLoginAttribution(PluginCall call) {
        try {
            // A null result is treated as empty, which leaves inviterId and channelSource empty.
            String apkData = InviterHelper.readInviter(getContext());
            if (apkData == null) {
                apkData = "";
            }

            String inviterId = "";
            String channelSource = "";
            if (!apkData.isEmpty()) {
                // With a limit of 2, only the first underscore splits: "123_ab_c" gives inviterId
                // "123" and channelSource "ab_c", while "123" gives inviterId "123" and an empty
                // channelSource.
                String[] apkDatas = apkData.split("_", 2);
                if (apkDatas.length > 0 && apkDatas[0] != null) {
                    inviterId = apkDatas[0];
                }
                if (apkDatas.length > 1 && apkDatas[1] != null) {
                    channelSource = apkDatas[1];
                }
            }

            // The afData field carries the attribution JSON from AdjustManager; a null here and in
            // the next two values is sent as an empty string.
            String afData = AdjustManager.getInstance().getAttributionJson();
            String adjustId = AdjustManager.getInstance().getAdid();
            String googlePushToken = FirebaseBootstrap.getToken();

            JSObject ret = new JSObject();
            ret.put("apkData", apkData);
            ret.put("inviterId", inviterId);
            ret.put("channelSource", channelSource);
            ret.put("afData", afData != null ? afData : "");
            ret.put("adjustId", adjustId != null ? adjustId : "");
            ret.put("googlePushToken", googlePushToken != null ? googlePushToken : "");
            Log.w(TAG, "getLoginAttribution=" + ret);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("获取登录归因失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String url = call.getString("url");
        // Whitespace-only URLs are rejected, and the trimmed text is what gets parsed.
        if (url == null || url.trim().isEmpty()) {
            call.reject("url 不能为空");
            return;
        }
        String trimmed = url.trim();
        final Uri uri;
        try {
            uri = Uri.parse(trimmed);
        } catch (Exception e) {
            call.reject("url 无效: " + e.getMessage(), e);
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用，无法打开外链");
            return;
        }

        // Starting activities runs on the UI thread. The first try launches a browsable VIEW
        // intent from the Activity.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                getActivity().startActivity(intent);
                JSObject ret = new JSObject();
                ret.put("value", true);
                call.resolve(ret);
            } catch (Exception e) {
                try {
                    // If the direct launch throws, for example because no app handles the URI, the
                    // link is retried through a chooser started from the plain Context.
                    // FLAG_ACTIVITY_NEW_TASK is set on the chooser because that context is not an
                    // Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooser = Intent.createChooser(intent, null);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(chooser);
                    JSObject ret = new JSObject();
                    ret.put("value", true);
                    call.resolve(ret);
                } catch (Exception e2) {
                    call.reject("打开链接失败: " + e2.getMessage(), e2);
                }
            }
        });
    }

    @PluginMethod
    public void setFirebaseUserId(PluginCall call) {
        String userId = call.getString("userId");
        if (userId == null || userId.trim().isEmpty()) {
            call.reject("userId 不能为空");
            return;
        }
        try {
            // The trimmed userId is passed on, matching the whitespace check above.
            FirebaseBootstrap.setUserId(getContext(), userId.trim());
            JSObject ret = new JSObject();
            ret.put("value", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("设置 Firebase userId 失败: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void copyTextToClipboard(PluginCall call) {
        String text = call.getString("text");
        // Only null or empty text is rejected; unlike the URL and userId checks, whitespace-only
        // text is accepted.
        if (text == null || text.isEmpty()) {
            call.reject("文本不能为空");
            return;
        }
        try {
            // A missing Activity or clipboard service ends up in the catch and rejects the call.
            ClipboardManager clipboard = (ClipboardManager) getActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        } catch (Exception e) {
            call.reject("复制文本失败: " + e.getMessage(), e);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("value", true);
        call.resolve(ret);
    }

    /**
     * 获取状态栏、刘海/挖孔、导航栏等安全区域尺寸（dp），按 WebView 在窗口中的位置修正；失败时返回全 0。
     */
    @PluginMethod
    public void getSafeAreaInsets(PluginCall call) {
        JSObject ret;
        try {
            // Takes the decor view's root insets and the WebView (null if there is no bridge), has
            // SafeAreaHelper compute pixel insets relative to the WebView, then divides by density
            // to get dp. For example, a top of 121 px at density 2.75 becomes 44 dp.
            ret = SafeAreaHelper.toJsObject(
                    SafeAreaHelper.computeSafeAreaInsets(
                            ViewCompat.getRootWindowInsets(getActivity().getWindow().getDecorView()),
                            getContext().getResources(),
                            getBridge() != null ? getBridge().getWebView() : null),
                    getContext().getResources().getDisplayMetrics().density);
        } catch (Exception e) {
            // Any failure resolves all four sides as 0 instead of rejecting, so the page always
            // receives numbers.
            e.printStackTrace();
            ret = new JSObject();
            ret.put("top", 0);
            ret.put("bottom", 0);
            ret.put("left", 0);
            ret.put("right", 0);
        }
        call.resolve(ret);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Lets ApkUpdater continue an install that was left pending when the app was last in the
        // background.
        ApkUpdater.resumePendingInstall(getActivity());
        boolean soundEnabled = getPrefs().getBoolean(KEY_SOUND_ENABLED, true);
        // Only a disabled switch is reapplied here. This mutes STREAM_MUSIC again after
        // handleOnPause lifted it.
        if (!soundEnabled) {
            applyWebViewSoundEnabled(false);
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // STREAM_MUSIC is system-wide, so a fallback mute is lifted while the app is paused and
        // restored in handleOnResume.
        if (soundUsesAudioManagerFallback) {
            setStreamMuted(false);
            Log.i(TAG, "pause: temporarily unmute STREAM_MUSIC");
        }
    }

    @Override
    public void load() {
        super.load();
        // Applies the saved switch, whether on or off, as soon as the plugin loads.
        applyWebViewSoundEnabled(getPrefs().getBoolean(KEY_SOUND_ENABLED, true));
    }

    @PluginMethod
    public void downloadAndInstallApk(PluginCall call) {
        // A missing url defaults to an empty string, which ApkUpdater.isHttpsUrl then judges like
        // any other value.
        String url = call.getString("url", "").trim();
        if (!ApkUpdater.isHttpsUrl(url)) {
            call.reject("Invalid APK download URL", "INVALID_APK_URL");
            return;
        }
        // Progress values go to JavaScript listeners as "apkDownloadProgress" events. The success
        // callback resolves true, and the failure callback rejects with the code
        // APK_UPDATE_FAILED.
        ApkUpdater.download(getActivity(), url,
                progress -> {
                    JSObject event = new JSObject();
                    event.put("progress", progress);
                    notifyListeners("apkDownloadProgress", event);
                },
                () -> call.resolve(new JSObject().put("value", true)),
                message -> call.reject(message, "APK_UPDATE_FAILED"));
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * Tries the ways to mute in order: STREAM_MUSIC when there is no bridge or WebView,
     * WebViewCompat when MUTE_AUDIO is supported, otherwise reflection with STREAM_MUSIC as the
     * last resort. Whenever a WebView-level mute takes over, any earlier stream mute is undone
     * first.
     */
    private String applyWebViewSoundEnabled(boolean enabled) {
        boolean shouldMute = !enabled;
        boolean supportsMuteAudio = WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO);
        Log.i(TAG, "applySound muted=" + shouldMute + " MUTE_AUDIO=" + supportsMuteAudio);
        if (getBridge() == null || getBridge().getWebView() == null) {
            Log.w(TAG, "bridge/webView null, fallback AudioManager");
            soundUsesAudioManagerFallback = true;
            setStreamMuted(shouldMute);
            return "audioManager";
        }
        WebView webView = getBridge().getWebView();
        if (supportsMuteAudio) {
            if (soundUsesAudioManagerFallback) {
                setStreamMuted(false);
            }
            soundUsesAudioManagerFallback = false;
            // setAudioMuted runs on the WebView's own thread by posting to it.
            webView.post(() -> {
                WebViewCompat.setAudioMuted(webView, shouldMute);
                Log.i(TAG, "WebViewCompat.setAudioMuted muted=" + shouldMute);
            });
            return "webviewCompat";
        }

        // Reflection and the fallback choice run inside the posted task, so the flag changes after
        // this method has already returned.
        webView.post(() -> {
            if (applyMuteByReflection(webView, shouldMute)) {
                if (soundUsesAudioManagerFallback) {
                    setStreamMuted(false);
                }
                soundUsesAudioManagerFallback = false;
                return;
            }
            soundUsesAudioManagerFallback = true;
            setStreamMuted(shouldMute);
        });
        return "reflectionOrAudioManager";
    }

    private boolean applyMuteByReflection(WebView webView, boolean muted) {
        try {
            // getMethod finds only a public setAudioMuted(boolean). Any lookup or invocation error
            // returns false so the caller can fall back to STREAM_MUSIC.
            java.lang.reflect.Method method = webView.getClass().getMethod("setAudioMuted", Boolean.TYPE);
            method.invoke(webView, muted);
            Log.i(TAG, "WebView.setAudioMuted via reflection muted=" + muted);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "reflection setAudioMuted unavailable: " + e.getMessage());
            return false;
        }
    }

    private void setStreamMuted(boolean muted) {
        try {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }
            // A flags value of 0 changes the stream without showing a volume UI.
            int mode = muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mode, 0);
            Log.i(TAG, "AudioManager STREAM_MUSIC muted=" + muted);
        } catch (Exception e) {
            Log.w(TAG, "AudioManager mute failed: " + e.getMessage());
        }
    }

}
