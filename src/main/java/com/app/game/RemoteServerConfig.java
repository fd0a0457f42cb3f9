package com.app.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析 capacitor.config.json 的 server.url 判断测试/正式环境，拉取对应的远程配置并解析 serverUrl，
 * 写入 CapDevConfig。CapDevConfig.devServerUrlLocked 为 true 或拉取失败时不覆盖本地缓存。
 */
public abstract class RemoteServerConfig {

    /**
     * Blocking network call; MainActivity runs it on its own thread and opens its latch when it
     * returns.
     */
    public static void fetchServerUrl(Context context) {
        if (isDevServerUrlLocked(context)) {
            return;
        }
        try {
            String remoteConfigUrl = resolveRemoteConfigUrl(context);
            String json = fetchUrlContent(remoteConfigUrl);
            String serverUrl = parseServerUrl(json);
            if (!isValidServerUrl(serverUrl)) {
                Log.w("RemoteServerConfig", "CDN 返回的 serverUrl 无效: " + serverUrl);
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("CapDevConfig", Context.MODE_PRIVATE);
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so a later getString in the process sees the new URL.
            prefs.edit().putString("serverUrl", serverUrl).apply();
            Log.i("RemoteServerConfig", "已更新 serverUrl: " + serverUrl);
        } catch (Exception e) {
            Log.w("RemoteServerConfig", "拉取远程 server.json 失败，沿用本地缓存或默认配置", e);
        }
    }

    /** 测试域名使用测试环境配置地址；其余使用正式环境配置地址。 */
    private static String resolveRemoteConfigUrl(Context context) throws IOException, JSONException {
        String json = readAssetText(context, "capacitor.config.json");
        JSONObject config = new JSONObject(json);
        JSONObject server = config.getJSONObject("server");
        String configUrl = server.getString("url").trim();
        String host = Uri.parse(configUrl).getHost();
        // Matches "staging.example" or any subdomain such as "api.staging.example", but not
        // "notstaging.example", because the suffix includes the dot. A URL with no host gives null
        // and picks the default address.
        boolean isDevServer = host != null
                && (host.equals("staging.example") || host.endsWith(".staging.example"));
        return isDevServer
                ? context.getString(StringIds.devServerUrlRes)
                : context.getString(StringIds.defaultServerUrlRes);
    }

    /**
     * HTTP 错误响应（4xx/5xx）的响应体常不在 {@link HttpURLConnection#getInputStream()}，
     * 而在 {@link HttpURLConnection#getErrorStream()}。
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        try {
            int code = conn.getResponseCode();
            // Only 2xx codes read the normal stream; e.g. 204 uses getInputStream and 404 uses
            // getErrorStream.
            InputStream stream =
                    (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE)
                            ? conn.getInputStream()
                            : conn.getErrorStream();
            // getErrorStream returns null when the server sent no body, so the code alone is
            // reported.
            if (stream == null) {
                throw new IllegalStateException("HTTP " + code + "，无响应体");
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader =
                    new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                // readLine drops line breaks and the lines are joined with nothing between them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            // The body is read before this check so a failure message carries it, e.g. "HTTP 404:
            // " followed by the body.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IllegalStateException("HTTP " + code + ": " + sb);
            }
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    public static boolean isDevServerUrlLocked(Context context) {
        return context.getSharedPreferences("CapDevConfig", Context.MODE_PRIVATE)
                .getBoolean("devServerUrlLocked", false);
    }

    private static boolean isValidServerUrl(String serverUrl) {
        return !TextUtils.isEmpty(serverUrl)
                && (serverUrl.startsWith("https://") || serverUrl.startsWith("http://"));
    }

    private static String parseServerUrl(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // A missing field throws here and is caught by fetchServerUrl's catch, leaving the cache
        // unchanged.
        if (!obj.has("serverUrl")) {
            throw new IllegalArgumentException("缺少 serverUrl 字段");
        }
        return obj.getString("serverUrl").trim();
    }

    private static String readAssetText(Context context, String fileName) throws IOException {
        try (InputStream is = context.getAssets().open(fileName);
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }
}
