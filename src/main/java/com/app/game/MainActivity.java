/*
 * Hosts the Capacitor WebView behind a full-screen bootstrap overlay that plays a KaijiFrameView
 * animation. onCreate starts a thread that refreshes the cached server URL; load covers the
 * window, picks the URL from CapDevConfig or the default config, pauses the WebView and posts the
 * animation start. Animation end or a 3200 ms timeout, then the config latch (waited up to 3 s)
 * and a further 1000 ms, lead to enterApp, which reloads on a changed URL, removes the overlay and
 * resumes the WebView. AtomicBoolean flags make each stage run once; insets, immersive bars and a
 * daily notification prompt are also handled here.
 */
package com.app.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.integration.AdjustManager;
import app.integration.PushMessageStore;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 主 Activity：初始化本地 serverUrl 并加载 WebView；Kaiji 帧动画为叠加层，进入前展示。
 */
public class MainActivity extends BridgeActivity {

    private Button floatingButton;
    /**
     * URL the WebView was last pointed at; it is compared with the cached serverUrl to decide on a
     * reload, and is "" when the default config has none.
     */
    private String currentServerUrl = "";
    /**
     * Set back to null once removed, which turns bringOverlayToFront and startBootstrapAnimation
     * into no-ops.
     */
    private FrameLayout overlayFrame;
    /**
     * Non-null from animation start until release; its presence also stops a second animation view
     * from being attached.
     */
    private KaijiFrameView bootstrapView;
    private Runnable hideTimeoutTask;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One-shot guards advanced with compareAndSet: overlayShown (overlay attached, which also ends
     * the system splash), overlayDismissed (removal started), enterScheduled (entry delay posted)
     * and animationDone (first of completion or timeout taken).
     */
    private final AtomicBoolean overlayShown = new AtomicBoolean(false);
    private final AtomicBoolean overlayDismissed = new AtomicBoolean(false);
    private final AtomicBoolean enterScheduled = new AtomicBoolean(false);
    private final AtomicBoolean animationDone = new AtomicBoolean(false);
    /**
     * Counted down once the background config fetch ends, successfully or not.
     */
    private final CountDownLatch configLatch = new CountDownLatch(1);

    /**
     * The overlay is attached before super.load() so it covers the window from the start, and
     * this.config is assigned before it. The WebView is paused after it so page timers wait for
     * the bootstrap; if the WebView is still null, the pause does nothing.
     */
    @Override
    protected void load() {
        showBootstrapOverlay();
        initServerUrl();
        super.load();
        pauseWebViewForBootstrap();
        Log.d("MainActivity", "bridge load, serverUrl=" + currentServerUrl);

        getWindow()
                .getDecorView()
                .post(
                        () -> startBootstrapAnimation());
    }

    /**
     * The config thread starts before super.onCreate so the network fetch overlaps bridge setup.
     * The splash stays until showBootstrapOverlay sets overlayShown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativePlugin.class);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> isOverlayHidden());
        new Thread(this::loadServerConfigInBackground, "bootstrap-server-config").start();
        super.onCreate(savedInstanceState);

        // The launching intent goes to PushMessageStore here; onNewIntent does the same for later
        // intents, after setIntent so getIntent() returns the new one.
        PushMessageStore.storePendingMessage(this, getIntent());
        installRootInsetsListener();

        getWindow().getDecorView().post(() -> setupWebViewInsetsAndBars());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PushMessageStore.storePendingMessage(this, intent);
    }

    @Override
    public void onPause() {
        AdjustManager.getInstance().pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdjustManager.getInstance().resume();
        getWindow().getDecorView().post(() -> setupWebViewInsetsAndBars());

        // Until the overlay is dismissed, enterApp does the URL check, so an early resume stops
        // here.
        if (!overlayDismissed.get()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("CapDevConfig", MODE_PRIVATE);
        String savedUrl = prefs.getString("serverUrl", "");
        if (!savedUrl.isEmpty() && !isSameUrl(savedUrl, currentServerUrl)) {
            Log.i("MainActivity", "serverUrl changed on resume, reload WebView: " + savedUrl);
            loadServerUrl(savedUrl);
        }
    }

    /**
     * Each time focus returns, the navigation bar is hidden again. Before dismissal the overlay is
     * kept above the other decor children; after it, the button is.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
            if (!overlayDismissed.get()) {
                bringOverlayToFront();
            } else {
                bringButtonToFront();
            }
        }
    }

    /**
     * Prefers the cached serverUrl, building a config that allows mixed content and navigation to
     * any host. Otherwise it falls back to the default config and records its URL, or "" when it
     * has none.
     */
    private void initServerUrl() {
        SharedPreferences prefs = getSharedPreferences("CapDevConfig", MODE_PRIVATE);
        String savedUrl = prefs.getString("serverUrl", "");
        if (!savedUrl.isEmpty()) {
            this.config =
                    new CapConfig.Builder(this).setServerUrl(savedUrl).setAllowMixedContent(true).setAllowNavigation(new String[] {"*"}).create();
            currentServerUrl = savedUrl;
        } else {
            this.config = CapConfig.loadDefault(this);
            String serverUrl = this.config.getServerUrl();
            currentServerUrl = serverUrl != null ? serverUrl : "";
        }
    }

    /**
     * Updates the config and currentServerUrl, then navigates the existing WebView directly.
     * Without a bridge or WebView, only the stored values change.
     */
    private void loadServerUrl(String url) {
        currentServerUrl = url;
        this.config = new CapConfig.Builder(this).setServerUrl(url).setAllowMixedContent(true).setAllowNavigation(new String[] {"*"}).create();
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().loadUrl(url);
        }
    }

    private void showBootstrapOverlay() {
        // Runs at most once per activity instance. Elevation 100 and bringChildToFront place the
        // overlay above the decor view's other children.
        if (!overlayShown.compareAndSet(false, true)) {
            return;
        }

        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        overlayFrame = new FrameLayout(this);
        overlayFrame.setBackgroundColor(getColor(ColorIds.overlayColorRes));
        overlayFrame.setElevation(100f);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        decorView.addView(overlayFrame, layoutParams);
        decorView.bringChildToFront(overlayFrame);
    }

    private void startBootstrapAnimation() {
        // Skips when the overlay is gone, already dismissed, or the animation view already exists,
        // so a repeated post attaches only one view.
        if (overlayFrame == null || overlayDismissed.get() || bootstrapView != null) {
            return;
        }
        bringOverlayToFront();
        Log.d("MainActivity", "attach bootstrap frame animation");

        FrameLayout.LayoutParams viewParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bootstrapView = new KaijiFrameView(this);
        bootstrapView.setOnPlaybackFinishedListener(() -> onAnimationComplete());
        overlayFrame.addView(bootstrapView, viewParams);
        bootstrapView.start();

        // The 3200 ms timeout ends the bootstrap even if the playback-finished callback never
        // fires. Any earlier pending timeout is dropped first.
        cancelHideTimeout();
        hideTimeoutTask =
                () -> onAnimationTimeout();
        mainHandler.postDelayed(hideTimeoutTask, 3200);
    }

    private void onAnimationComplete() {
        finishBootstrapAnimation("animation-complete");
    }

    private void onAnimationTimeout() {
        finishBootstrapAnimation("animation-timeout");
    }

    private void finishBootstrapAnimation(String reason) {
        // Completion and timeout both arrive here; the first one proceeds, and the other returns
        // at this check.
        if (!animationDone.compareAndSet(false, true)) {
            return;
        }
        cancelHideTimeout();
        Log.d("MainActivity", "bootstrap animation done, hold last frame: " + reason);
        mainHandler.post(
                () -> enterAfterAnimation(reason));
    }

    private void enterAfterAnimation(String reason) {
        if (bootstrapView != null) {
            bootstrapView.cancel();
        }
        enterAfterConfig(reason);
    }

    private void enterAfterConfig(String reason) {
        // A count of 0 means the config thread has finished, so entry is scheduled at once.
        // Otherwise a helper thread does the waiting, so the main thread never blocks on the
        // latch.
        if (configLatch.getCount() == 0) {
            scheduleEnter(reason);
            return;
        }
        new Thread(
                        () -> waitConfigThenEnter(reason),
                        "wait-config-then-enter")
                .start();
    }

    private void waitConfigThenEnter(String reason) {
        awaitConfigLatch();
        runOnUiThread(() -> enterFromConfigWait(reason));
    }

    private void enterFromConfigWait(String reason) {
        scheduleEnter(reason);
    }

    private void scheduleEnter(String reason) {
        // Keeps the 1000 ms entry delay from being posted twice.
        if (!enterScheduled.compareAndSet(false, true)) {
            return;
        }
        Log.d("MainActivity", "enter in 1000ms after: " + reason);
        mainHandler.postDelayed(
                () -> enterApp(),
                1000);
    }

    /**
     * The reload check runs before dismissal, so a freshly fetched URL starts loading while the
     * overlay still covers the WebView.
     */
    private void enterApp() {
        reloadIfServerUrlChanged();
        dismissBootstrapOverlay("enter");
    }

    private void awaitConfigLatch() {
        try {
            // The boolean result is ignored, so a 3 s timeout proceeds just as a release does. On
            // interruption the flag is restored and entry proceeds as well.
            configLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void cancelHideTimeout() {
        if (hideTimeoutTask != null) {
            mainHandler.removeCallbacks(hideTimeoutTask);
            hideTimeoutTask = null;
        }
    }

    private void dismissBootstrapOverlay(String reason) {
        // overlayDismissed is set here, before the views are actually removed. onResume and
        // onWindowFocusChanged therefore switch behavior at once.
        if (!overlayDismissed.compareAndSet(false, true)) {
            return;
        }
        Log.d("MainActivity", "dismiss bootstrap overlay: " + reason);
        mainHandler.post(() -> removeBootstrapViews());
    }

    /**
     * Releases the animation and detaches the overlay from its parent. It then resumes the WebView
     * paused in load(), which also triggers the daily notification prompt.
     */
    private void removeBootstrapViews() {
        if (bootstrapView != null) {
            bootstrapView.release();
            bootstrapView = null;
        }
        if (overlayFrame != null) {
            ViewGroup parent = (ViewGroup) overlayFrame.getParent();
            if (parent != null) {
                parent.removeView(overlayFrame);
            }
            overlayFrame = null;
        }
        resumeWebView();
        bringButtonToFront();
    }

    /**
     * Runs from onCreate and from every onResume. The WebView gets a listener that clears its
     * padding and consumes insets, then a style pass using the decor view and screen density.
     */
    private void setupWebViewInsetsAndBars() {
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView webView = getBridge().getWebView();
            ViewCompat.setOnApplyWindowInsetsListener(
                    webView,
                    (v, insets) -> consumeWindowInsets(v, insets));
            SafeAreaHelper.clearPadding(webView);
            webView.post(() -> applyWebViewStyle(webView));
        }
        hideSystemBars();
    }

    /**
     * Returning CONSUMED stops further insets handling for the WebView, and its padding is cleared
     * on every dispatch.
     */
    private static WindowInsetsCompat consumeWindowInsets(View v, WindowInsetsCompat insets) {
        SafeAreaHelper.clearPadding(v);
        return WindowInsetsCompat.CONSUMED;
    }

    private void applyWebViewStyle(WebView webView) {
        SafeAreaHelper.applyInsetsToWebView(
                webView, getWindow().getDecorView(), getResources().getDisplayMetrics().density);
    }

    private static boolean isSameUrl(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String na = a.trim().replaceAll("/+$", "");
        String nb = b.trim().replaceAll("/+$", "");
        return na.equals(nb);
    }

    /**
     * Keep-on-screen condition for the system splash: true until the overlay is attached.
     */
    private boolean isOverlayHidden() {
        return !overlayShown.get();
    }

    private void loadServerConfigInBackground() {
        try {
            RemoteServerConfig.fetchServerUrl(this);
        } finally {
            // In finally, so the latch opens even when the fetch throws.
            configLatch.countDown();
        }
    }

    /**
     * Same comparison as onResume, run once at bootstrap entry to pick up a URL written by
     * RemoteServerConfig.
     */
    private void reloadIfServerUrlChanged() {
        SharedPreferences prefs = getSharedPreferences("CapDevConfig", MODE_PRIVATE);
        String savedUrl = prefs.getString("serverUrl", "");
        if (!savedUrl.isEmpty() && !isSameUrl(savedUrl, currentServerUrl)) {
            Log.i("MainActivity", "serverUrl updated from CDN, reload WebView: " + savedUrl);
            loadServerUrl(savedUrl);
        }
    }

    private void bringOverlayToFront() {
        if (overlayFrame == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.bringChildToFront(overlayFrame);
        overlayFrame.bringToFront();
    }

    private void bringButtonToFront() {
        if (floatingButton == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.bringChildToFront(floatingButton);
        floatingButton.bringToFront();
    }

    private void installRootInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(
                getWindow().getDecorView(),
                (v, insets) -> onRootInsets(v, insets));
    }

    /**
     * Every root insets dispatch sends the insets to the WebView as CSS and resizes it for the
     * keyboard, then continues default handling for the decor view.
     */
    private WindowInsetsCompat onRootInsets(View v, WindowInsetsCompat insets) {
        postWebViewInsets(insets);
        adjustWebViewHeight(v, insets);
        return ViewCompat.onApplyWindowInsets(v, insets);
    }

    private void postWebViewInsets(WindowInsetsCompat insets) {
        if (getBridge() == null || getBridge().getWebView() == null || insets == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        float density = getResources().getDisplayMetrics().density;
        webView.post(() -> applyWebInsets(webView, insets, density));
    }

    private void applyWebInsets(WebView webView, WindowInsetsCompat insets, float density) {
        SafeAreaHelper.injectInsetsCss(webView, insets, density, getResources());
    }

    private void adjustWebViewHeight(View decorView, WindowInsetsCompat insets) {
        if (getBridge() == null || getBridge().getWebView() == null || insets == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        if (lp == null) {
            return;
        }
        int targetH;
        // With the keyboard visible, the height becomes decor height minus the keyboard inset,
        // e.g. 2400 - 900 = 1500 px, floored at 0. With it hidden, the height returns to
        // MATCH_PARENT.
        if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int rootH = decorView.getHeight();
            targetH = Math.max(0, rootH - imeBottom);
        } else {
            targetH = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Skips setLayoutParams when nothing changed, so repeated dispatches request no new
        // layout.
        if (lp.height == targetH) {
            return;
        }
        lp.height = targetH;
        webView.setLayoutParams(lp);
    }

    private void hideSystemBars() {
        View decorView = getWindow().getDecorView();
        // API 30 and up: hides only the navigation bars, lets a swipe show them briefly, and
        // clears the light-status-bar appearance flag. Older versions use the immersive-sticky
        // legacy flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.setSystemBarsAppearance(
                        0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /** 通知权限请求码。 */
    private static final int POST_NOTIFY_REQUEST_CODE = 1001;

    /**
     * On API 33 and up, asks for POST_NOTIFICATIONS at most once per calendar day while it is not
     * granted.
     */
    private void requestNotificationPermissionOncePerDay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Stamp = year * 1000 + day of year. Day of year never exceeds 366, so distinct days give
        // distinct stamps; day 45 of year Y gives Y * 1000 + 45.
        int todayStamp = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        SharedPreferences prefs = getSharedPreferences("CapDevConfig", MODE_PRIVATE);
        int lastRequestStamp = prefs.getInt("notificationPermissionRequestDay", -1);
        if (lastRequestStamp == todayStamp) {
            return;
        }
        // Recorded before requesting, so a second call the same day returns early whatever the
        // user answered.
        prefs.edit().putInt("notificationPermissionRequestDay", todayStamp).apply();
        requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFY_REQUEST_CODE);
    }

    private void resumeWebView() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        webView.resumeTimers();
        webView.onResume();
        requestNotificationPermissionOncePerDay();
        Log.d("MainActivity", "WebView resumed after bootstrap");
    }

    /**
     * pauseTimers pauses timers for every WebView in the process; resumeWebView calls resumeTimers
     * to undo it.
     */
    private void pauseWebViewForBootstrap() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        webView.onPause();
        webView.pauseTimers();
        Log.d("MainActivity", "WebView paused during bootstrap");
    }
}
