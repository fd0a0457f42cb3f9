package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stand-in for Capacitor's Plugin base class: a plugin that the bridge loads, calls by its
 * {@link CapacitorPlugin} name and hands the activity's resume and pause to.
 */
public class Plugin {

    private Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    String getPluginId() {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        return annotation != null ? annotation.name() : getClass().getSimpleName();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public String getAppId() {
        return getContext().getPackageName();
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(getPluginId(), eventName, data);
    }
}
