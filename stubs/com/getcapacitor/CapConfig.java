package com.getcapacitor;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Stand-in for Capacitor's CapConfig: the server URL the bridge loads, whether mixed content is
 * allowed and which hosts the WebView may navigate to.
 */
public class CapConfig {

    String serverUrl;
    boolean allowMixedContent;
    String[] allowNavigation = new String[0];

    /** Reads {@code server.url} from {@code assets/capacitor.config.json}. */
    public static CapConfig loadDefault(Context context) {
        CapConfig config = new CapConfig();
        try (InputStream input = context.getAssets().open("capacitor.config.json");
                Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
            JSONObject server = new JSONObject(scanner.next()).optJSONObject("server");
            if (server != null) {
                // Only server.url is read from the file in this stub, unlike Capacitor, which also
                // reads settings such as server.allowNavigation and mixed content from it.
                config.serverUrl = server.optString("url", null);
            }
        } catch (IOException | JSONException e) {
            Log.w("Capacitor", "Unable to read capacitor.config.json", e);
        }
        return config;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public static class Builder {

        private final CapConfig config = new CapConfig();

        public Builder(Context context) {}

        public Builder setServerUrl(String serverUrl) {
            config.serverUrl = serverUrl;
            return this;
        }

        public Builder setAllowMixedContent(boolean allowMixedContent) {
            config.allowMixedContent = allowMixedContent;
            return this;
        }

        public Builder setAllowNavigation(String[] allowNavigation) {
            config.allowNavigation = allowNavigation;
            return this;
        }

        public CapConfig create() {
            return config;
        }
    }
}
