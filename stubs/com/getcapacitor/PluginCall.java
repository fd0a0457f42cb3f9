package com.getcapacitor;

import org.json.JSONObject;

/**
 * Stand-in for Capacitor's PluginCall: one call from the page, with its options; its result goes
 * back to the page through the bridge under the call's callbackId.
 */
public class PluginCall {

    private final Bridge bridge;
    private final String callbackId;
    final String pluginId;
    final String methodName;
    private final JSONObject data;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSONObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data != null ? data : new JSONObject();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve(JSObject result) {
        bridge.sendResponse(this, true, result != null ? result : new JSObject());
    }

    public void reject(String message) {
        reject(message, (String) null);
    }

    /**
     * The exception is dropped in this stub, unlike Capacitor, which logs it along with the
     * message.
     */
    public void reject(String message, Exception exception) {
        reject(message, (String) null);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message);
        if (code != null) {
            error.put("code", code);
        }
        bridge.sendResponse(this, false, error);
    }

    JSObject toResponse(boolean success, JSObject body) {
        return new JSObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("success", success)
                .put(success ? "data" : "error", body);
    }
}
