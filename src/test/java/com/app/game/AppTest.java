/*
 * Base for Robolectric tests that start the app through its launcher intent and then drive it the
 * way the game's page does. launch keeps the controller and activity in fields that the other
 * helpers use. post sends a NativePlugin call into the bridge's JavaScript interface, and sent
 * reads replies back from the Capacitor log, so reply, resolved and rejected pair the two by
 * callback id. runUntil steps the main looper until a condition holds, and serve starts small HTTP
 * servers that answer one path.
 */
package com.app.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does and talks to it as the game's page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String TO_PAGE = "to page: window.Capacitor.fromNative(";
    /**
     * Static and only ever incremented, so each call posted in this JVM gets a new id and can't
     * match replies that an earlier call left in the log.
     */
    private static int lastCallbackId;

    protected final Context app = RuntimeEnvironment.getApplication();
    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;

    /** Resolves the manifest's launcher intent (with the given extras) and starts that activity. */
    protected MainActivity launch(Intent extras) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible before the test continues.
        controller = Robolectric.buildActivity(type, intent).setup();
        // Fails with a ClassCastException if the launcher activity is not a MainActivity.
        activity = (MainActivity) controller.get();
        return activity;
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Runs the main looper, advancing its clock by stepMillis a round, until done holds. */
    protected static void runUntil(BooleanSupplier done, long stepMillis) {
        // Runs at most 500 rounds; with stepMillis 100 that moves the looper clock up to 50
        // seconds. The real 10 ms sleep gives other threads time to post their work to the looper.
        for (int round = 0; round < 500 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so one that becomes true in the last
        // round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Plays the boot: frames loaded, animation, config wait, overlay gone and WebView resumed. */
    protected static void boot() {
        // Step 0 runs only the tasks already due and does not move the clock while the frames
        // load.
        runUntil(() -> logged("KaijiBootstrapFrame", "preloaded"), 0);
        runUntil(() -> logged("MainActivity", "WebView resumed after bootstrap"), 100);
    }

    /** Posts a call to the bridge's androidBridge interface, as the page does; returns its id. */
    protected String post(String method, String options) {
        String id = String.valueOf(++lastCallbackId);
        Bridge bridge = (Bridge) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NativePlugin\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Everything the bridge has sent back to the page under this callbackId. */
    protected static List<JSONObject> sent(String callbackId) {
        List<JSONObject> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Capacitor")) {
            // Each reply is logged as the text of a fromNative call. Cutting off the prefix and
            // the final closing parenthesis leaves only the JSON argument.
            if (item.msg.startsWith(TO_PAGE)) {
                try {
                    JSONObject reply = new JSONObject(item.msg.substring(TO_PAGE.length(), item.msg.length() - 1));
                    if (reply.getString("callbackId").equals(callbackId)) {
                        replies.add(reply);
                    }
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return replies;
    }

    protected JSONObject reply(String method, String options) {
        String id = post(method, options);
        // Waits with step 0 so the clock stays still. Only the first reply is returned, even if
        // later messages, such as listener events, come under the same id.
        runUntil(() -> !sent(id).isEmpty(), 0);
        return sent(id).get(0);
    }

    /** The data of a resolved call. */
    protected JSONObject resolved(String method, String options) throws JSONException {
        JSONObject reply = reply(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /** The error of a rejected call. */
    protected JSONObject rejected(String method, String options) throws JSONException {
        JSONObject reply = reply(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error");
    }

    /** An HTTP server on 127.0.0.1 answering path with reply[0] (status) and reply[1] (body). */
    protected static HttpServer serve(int port, String path, String[] reply) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), path, reply);
    }

    protected static HttpServer serve(HttpServer server, String path, String[] reply) {
        // The reply array is read again on each request, so a test can change the status and body
        // between calls without restarting the server.
        server.createContext(path, exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
