/*
 * Wraps the Adjust SDK as one shared instance. init builds a config for the sandbox or production
 * environment, registers the attribution listener, starts the SDK and asks for the adid. Both
 * values then arrive through callbacks and are kept in fields that the getters return, so each
 * getter gives null until its callback has run. pause and resume pass lifecycle changes on to the
 * SDK.
 */
package app.integration;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;

import org.json.JSONObject;

/**
 * Adjust SDK 封装：初始化、前后台切换，并保存归因（JSON）与 adid。
 */
public class AdjustManager {

    private static final String TAG = "AdjustManager";
    private static final AdjustManager INSTANCE = new AdjustManager();

    /**
     * Both fields are written from SDK callbacks and read by the getters, so volatile makes each
     * new value visible to any reading thread.
     */
    private volatile String attributionJson;
    private volatile String adid;

    public static AdjustManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appToken, boolean sandbox) {
        String environment =
                sandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(context.getApplicationContext(), appToken, environment);
        config.setOnAttributionChangedListener(this::onAttributionChanged);
        Adjust.initSdk(config);
        // The adid is requested only after initSdk, and it arrives later through the callback.
        Adjust.getAdid(value -> adid = value);
        Log.i(TAG, "Adjust started, environment=" + environment);
    }

    private void onAttributionChanged(AdjustAttribution attribution) {
        // A null attribution keeps the JSON already stored; otherwise the attribution's map is
        // turned into a JSON string.
        if (attribution != null) {
            attributionJson = new JSONObject(attribution.toMap()).toString();
        }
    }

    public void pause() {
        Adjust.onPause();
    }

    public void resume() {
        Adjust.onResume();
    }

    public String getAttributionJson() {
        return attributionJson;
    }

    public String getAdid() {
        return adid;
    }
}
