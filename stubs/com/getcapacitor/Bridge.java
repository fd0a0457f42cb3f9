package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Capacitor's Bridge (the host framework is not served here). It owns the WebView and
 * the plugins, and takes the page's calls as Capacitor's page makes them: the JavaScript interface
 * {@code androidBridge} gets {@code {callbackId, pluginId, methodName, options}} as JSON, and each
 * result or listener event goes back through {@code window.Capacitor.fromNative(...)}. Plugin
 * methods run on the main thread.
 */
public class Bridge {

    private static final String TAG = "Capacitor";

    private final BridgeActivity activity;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    /** Takes its settings from the activity's config, read again on each navigation. */
    Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        CapConfig config = activity.config;
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (config.allowMixedContent) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return openExternally(request.getUrl());
                    }
                });
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(plugin.getPluginId(), plugin);
                plugin.load();
                Log.d(TAG, "Registering plugin instance: " + plugin.getPluginId());
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Unable to load plugin " + pluginClass.getName(), e);
            }
        }
        // With no server URL the WebView loads nothing, unlike Capacitor, which serves the app's
        // bundled web assets from a local origin.
        if (config.serverUrl != null) {
            Log.d(TAG, "Loading app at " + config.serverUrl);
            webView.loadUrl(config.serverUrl);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    Activity getActivity() {
        return activity;
    }

    /** Called by the page: one plugin call as JSON. */
    @JavascriptInterface
    public void postMessage(String message) {
        // Plugin methods run on the main thread in this stub, unlike Capacitor, which runs plugin
        // calls on its own background plugin thread.
        mainHandler.post(() -> callPluginMethod(message));
    }

    private void callPluginMethod(String message) {
        PluginCall call;
        try {
            JSONObject json = new JSONObject(message);
            call = new PluginCall(this, json.optString("callbackId"), json.optString("pluginId"),
                    json.optString("methodName"), json.optJSONObject("options"));
        } catch (Exception e) {
            Log.e(TAG, "Invalid message from the page: " + message, e);
            return;
        }
        Plugin plugin = plugins.get(call.pluginId);
        if (plugin == null) {
            call.reject("\"" + call.pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        // Listeners are kept here and never removed: removeListener has no handler here and gets
        // UNIMPLEMENTED unless the plugin declares its own, unlike Capacitor, whose Plugin base
        // class handles both adding and removing listeners.
        if ("addListener".equals(call.methodName)) {
            String key = call.pluginId + "." + call.getString("eventName");
            listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(call);
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(call.methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Log.e(TAG, "Error in " + call.pluginId + "." + call.methodName, e);
                    call.reject(e.getCause() != null ? e.getCause().toString() : e.toString());
                }
                return;
            }
        }
        call.reject("\"" + call.pluginId + "." + call.methodName + "()\" is not implemented on android",
                "UNIMPLEMENTED");
    }

    void sendResponse(PluginCall call, boolean success, JSObject body) {
        String script = "window.Capacitor.fromNative(" + call.toResponse(success, body) + ")";
        activity.runOnUiThread(
                () -> {
                    Log.d(TAG, "to page: " + script);
                    webView.evaluateJavascript(script, null);
                });
    }

    void notifyListeners(String pluginId, String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(pluginId + "." + eventName, Collections.emptyList())) {
            sendResponse(call, true, data);
        }
    }

    private boolean openExternally(Uri url) {
        CapConfig config = activity.config;
        String host = url.getHost() != null ? url.getHost() : "";
        if (host.equals(Uri.parse(String.valueOf(config.serverUrl)).getHost())) {
            return false;
        }
        for (String pattern : config.allowNavigation) {
            if (pattern.equals("*") || pattern.equals(host)
                    || (pattern.startsWith("*.") && host.endsWith(pattern.substring(1)))) {
                return false;
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        return true;
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnResume();
        }
    }

    void onPause() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnPause();
        }
    }
}
