/*
 * Robolectric tests of the launch sequence: the overlay and its frame animation, the timeout that
 * ends the animation, the remote server config that can replace the saved WebView URL, and how
 * window insets and the keyboard reach the WebView and the page. Tests read state from the decor
 * view, the WebView shadow, log lines and the CapDevConfig preferences. They move time forward by
 * idling the main looper.
 */
package com.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** The boot: overlay animation, remote server config, reload, insets. */
public class BootTest extends AppTest {

    private static final String CONFIG_PATH = "/server-config.json";

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes the decor view's last child, which only works while the overlay is the view added on
     * top of all the others.
     */
    private View overlay() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private SharedPreferences capDevConfig() {
        return app.getSharedPreferences("CapDevConfig", 0);
    }

    @Test
    public void overlayPlaysFramesInNumberOrderThenEnters() throws Exception {
        // With the choreographer paused, frame callbacks run only as the looper clock is moved by
        // the steps below.
        ShadowChoreographer.setPaused(true);
        launch(null);
        View overlay = overlay();
        assertEquals(activity.getColor(2131034160), ((ColorDrawable) overlay.getBackground()).getColor());
        // The page must stay paused behind the overlay until the boot ends.
        assertTrue(shadowOf(webView()).wasOnPauseCalled());
        assertFalse(shadowOf(webView()).wasOnResumeCalled());

        // Steps 1 ms at a time until the config request has logged and the frames are preloaded,
        // so the polling below starts once loading is done.
        runUntil(() -> logged("RemoteServerConfig", "") && logged("KaijiBootstrapFrame", "preloaded"), 1);
        KaijiFrameView frames = (KaijiFrameView) ((ViewGroup) overlay).getChildAt(0);
        List<Integer> shown = new ArrayList<>();
        // Frames are told apart by bitmap width. A width is recorded only when it differs from the
        // last one, so a frame shown over several 5 ms steps counts once, and the widths must come
        // out in the order 24, 32, 40.
        do {
            idleFor(5);
            BitmapDrawable frame = (BitmapDrawable) frames.getDrawable();
            if (frame != null && (shown.isEmpty() || shown.get(shown.size() - 1) != frame.getBitmap().getWidth())) {
                shown.add(frame.getBitmap().getWidth());
            }
        } while (!logged("MainActivity", "hold last frame: animation-complete"));
        assertEquals(List.of(24, 32, 40), shown);

        // Once the last frame is held, the log announces the entry 1000 ms ahead. At 950 ms the
        // overlay is still attached and shows the 40-wide frame; by 1050 ms it is detached and the
        // WebView has resumed.
        runUntil(() -> logged("MainActivity", "enter in 1000ms"), 0);
        idleFor(950);
        assertTrue(overlay.isAttachedToWindow());
        assertEquals(40, ((BitmapDrawable) frames.getDrawable()).getBitmap().getWidth());
        idleFor(100);
        assertFalse(overlay.isAttachedToWindow());
        assertTrue(shadowOf(webView()).wasOnResumeCalled());
        // The notification permission is requested only after the overlay has gone.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A second launch in the same test gets no permission request, which the assertion message
        // ties to a limit of once a day.
        launch(null);
        boot();
        assertNull("asked once a day", shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void timeoutEndsTheBootWhenTheAnimationNeverFinishes() throws Exception {
        // Puts a task that waits on the latch onto the frame loader's shared executor. This holds
        // back frame loading, so only the timeout can end the animation.
        ExecutorService loader = ReflectionHelpers.getStaticField(KaijiFrameView.class, "LOADER");
        CountDownLatch gate = new CountDownLatch(1);
        loader.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        try {
            launch(null);
            View overlay = overlay();
            // The timeout must fall between 3100 and 3300 ms of looper time: it has not been
            // logged at 3100 and has been by 3300.
            idleFor(3100);
            assertFalse(logged("MainActivity", "animation-timeout"));
            idleFor(200);
            assertTrue(logged("MainActivity", "hold last frame: animation-timeout"));
            runUntil(() -> !overlay.isAttachedToWindow(), 100);
            assertTrue(shadowOf(webView()).wasOnResumeCalled());
        } finally {
            gate.countDown();
        }
    }

    @Test
    public void remoteServerUrlIsSavedLoadedAndReloadedOnResume() throws Exception {
        // The saved URL is loaded at launch. The server then answers with a URL padded with
        // spaces, which must be saved and loaded with the spaces trimmed.
        capDevConfig().edit().putString("serverUrl", "http://127.0.0.1:9/saved").apply();
        HttpServer server = serve(8731, CONFIG_PATH, new String[] {"200", "{\"serverUrl\": \" http://127.0.0.1:9/game/ \"}"});
        try {
            launch(null);
            assertEquals("http://127.0.0.1:9/saved", shadowOf(webView()).getLastLoadedUrl());
            // Mixed content is allowed, so an https page could load http resources such as these
            // test URLs.
            assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, webView().getSettings().getMixedContentMode());
            boot();
        } finally {
            // Stopping in finally frees the fixed port for the next test that serves on it.
            server.stop(0);
        }
        assertEquals("http://127.0.0.1:9/game/", capDevConfig().getString("serverUrl", ""));
        assertEquals("http://127.0.0.1:9/game/", shadowOf(webView()).getLastLoadedUrl());

        // On resume the saved URL is compared with the loaded one. A value that differs only by
        // its trailing slash causes no reload, while a different path is loaded.
        controller.pause();
        capDevConfig().edit().putString("serverUrl", "http://127.0.0.1:9/game").apply();
        controller.resume();
        assertEquals("same url, no reload", "http://127.0.0.1:9/game/", shadowOf(webView()).getLastLoadedUrl());
        controller.pause();
        capDevConfig().edit().putString("serverUrl", "http://127.0.0.1:9/next").apply();
        controller.resume();
        assertEquals("http://127.0.0.1:9/next", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void remoteConfigFailuresKeepTheSavedUrl() throws Exception {
        capDevConfig().edit().putString("serverUrl", "http://saved/").apply();
        String[] reply = {"500", "{\"serverUrl\": \"http://new/\"}"};
        HttpServer server = serve(8731, CONFIG_PATH, reply);
        try {
            // Each failing reply is copied into the served array in turn: status 500, a body
            // without serverUrl, and a non-http scheme. fetchServerUrl finishes its request before
            // returning, so the saved URL can be checked to be unchanged right after each call.
            for (String[] failure : new String[][] {reply.clone(), {"200", "{}"}, {"200", "{\"serverUrl\": \"ftp://new/\"}"}}) {
                System.arraycopy(failure, 0, reply, 0, 2);
                RemoteServerConfig.fetchServerUrl(app);
                assertEquals(failure[1], "http://saved/", capDevConfig().getString("serverUrl", ""));
            }
            reply[0] = "200";
            reply[1] = "{\"serverUrl\": \"http://new/\"}";
            // With devServerUrlLocked set, even a valid reply leaves the saved URL alone; clearing
            // the flag lets the same reply through.
            capDevConfig().edit().putBoolean("devServerUrlLocked", true).apply();
            RemoteServerConfig.fetchServerUrl(app);
            assertEquals("locked", "http://saved/", capDevConfig().getString("serverUrl", ""));
            capDevConfig().edit().putBoolean("devServerUrlLocked", false).apply();
            RemoteServerConfig.fetchServerUrl(app);
            assertEquals("http://new/", capDevConfig().getString("serverUrl", ""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void insetsReachThePageAndTheKeyboardResizesTheWebView() throws Exception {
        launch(null);
        // Padding set here must be cleared again by the pause and resume that follow.
        webView().setPadding(5, 5, 5, 5);
        controller.pause().resume();
        idleFor(0);
        assertEquals(0, webView().getPaddingTop() + webView().getPaddingBottom());

        View decor = activity.getWindow().getDecorView();
        // Gaining focus must set the system bars to show again on a swipe.
        activity.onWindowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                decor.getWindowInsetsController().getSystemBarsBehavior());
        // A visible IME inset of 300 px shrinks the WebView to the decor height minus 300. The
        // empty insets dispatched at the end put it back to MATCH_PARENT.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .build());
        assertEquals(decor.getHeight() - 300, webView().getLayoutParams().height);
        idleFor(0);
        // The script sent to the page sets the --sat-top CSS variable and fires a
        // safeareainsetchange event.
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'--sat-top'") && script.contains("'safeareainsetchange'"));
        // Only the insets-ignoring-visibility value is set here, so getting 48 on the right shows
        // that the helper reads that value for the navigation bar.
        WindowInsetsCompat landscape = new WindowInsetsCompat.Builder()
                .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 48, 0))
                .build();
        assertEquals("navigation bar on the right", 48, SafeAreaHelper.computeWindowInsets(landscape, activity.getResources()).right);

        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder().build());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView().getLayoutParams().height);
    }
}
