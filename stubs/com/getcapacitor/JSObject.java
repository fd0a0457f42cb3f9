package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's JSObject (the host framework is not served here): a JSONObject whose
 * put overloads return this object and throw no checked exception.
 */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, Long.valueOf(value));
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, Double.valueOf(value));
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
