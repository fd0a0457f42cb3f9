/*
 * Computes screen insets in pixels and hands them to the page as dp values. The insets come from
 * the status bar, display cutout, navigation bar and on-screen keyboard. computeSafeAreaInsets
 * first gets the window insets from computeWindowInsets, then trims them in adjustInsetsToView by
 * how far the view already sits clear of each screen edge. toJsObject returns the result as a
 * JSObject, while injectInsetsCss writes it into the page as --sat-* CSS variables and fires a
 * 'safeareainsetchange' event. Both divide by the same density.
 */
package com.app.game;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;

import java.util.Locale;

public abstract class SafeAreaHelper {

    /**
     * Reads the platform's status_bar_height dimension. It returns 0 when resources are null, the
     * id is not found, or the lookup throws.
     */
    public static int getStatusBarHeight(Resources resources) {
        if (resources == null) {
            return 0;
        }
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId <= 0) {
            return 0;
        }
        try {
            return resources.getDimensionPixelSize(resourceId);
        } catch (Resources.NotFoundException ignored) {
            return 0;
        }
    }

    public static Insets computeWindowInsets(WindowInsetsCompat rootInsets, Resources resources) {
        // Without root insets only a top inset can be estimated, from the status bar resource;
        // otherwise all sides are 0.
        if (rootInsets == null) {
            int statusBarHeight = getStatusBarHeight(resources);
            if (statusBarHeight > 0) {
                return Insets.of(0, statusBarHeight, 0, 0);
            }
            return Insets.NONE;
        }

        Insets statusBar = rootInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        // The IgnoringVisibility variants report bar sizes even while the bars are hidden, so
        // space stays reserved for bars that can reappear.
        Insets statusBarIgnoringVisibility = rootInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars());
        Insets displayCutout = rootInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
        Insets navigationIgnoringVisibility = rootInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());
        Insets ime = rootInsets.getInsets(WindowInsetsCompat.Type.ime());

        // Uses the visible status bar height if it is above 0, otherwise the hidden size, and then
        // the larger of that and the cutout. A hidden bar of 63 with a cutout of 80 gives 80.
        int topInset = Math.max(statusBar.top > 0 ? statusBar.top : statusBarIgnoringVisibility.top, displayCutout.top);
        if (topInset <= 0) {
            topInset = getStatusBarHeight(resources);
        }

        // The bottom takes the largest of the navigation bar, cutout and keyboard: a bar of 48
        // with an open keyboard of 800 gives 800.
        int bottomInset = Math.max(navigationIgnoringVisibility.bottom, displayCutout.bottom);
        bottomInset = Math.max(bottomInset, ime.bottom);

        return Insets.of(
                Math.max(Math.max(statusBarIgnoringVisibility.left, navigationIgnoringVisibility.left), displayCutout.left),
                topInset,
                Math.max(Math.max(statusBarIgnoringVisibility.right, navigationIgnoringVisibility.right), displayCutout.right),
                bottomInset);
    }

    /**
     * Removes the part of each inset that the view already clears. A top inset of 80 with the view
     * at screen y 24 leaves 56. A null view returns the window insets unchanged, and null insets
     * give Insets.NONE.
     */
    public static Insets adjustInsetsToView(Insets windowInsets, View view) {
        if (windowInsets == null || view == null) {
            return windowInsets != null ? windowInsets : Insets.NONE;
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Negative screen positions are clamped to 0 so they cannot enlarge an inset.
        int viewTop = Math.max(0, location[1]);
        int viewLeft = Math.max(0, location[0]);

        int top = Math.max(0, windowInsets.top - viewTop);
        int left = Math.max(0, windowInsets.left - viewLeft);

        int bottomGap = 0;
        if (view.getRootView() != null) {
            int rootHeight = view.getRootView().getHeight();
            // A root of height 0, not yet laid out, leaves the gap at 0 and the bottom inset
            // unchanged. With a root height of 2400 and a view bottom of 2352, the gap is 48,
            // which cancels a 48 px navigation bar.
            if (rootHeight > 0) {
                int viewBottom = location[1] + view.getHeight();
                bottomGap = Math.max(0, rootHeight - viewBottom);
            }
        }
        int bottom = Math.max(0, windowInsets.bottom - bottomGap);

        int rightGap = 0;
        if (view.getRootView() != null) {
            int rootWidth = view.getRootView().getWidth();
            if (rootWidth > 0) {
                int viewRight = location[0] + view.getWidth();
                rightGap = Math.max(0, rootWidth - viewRight);
            }
        }
        int right = Math.max(0, windowInsets.right - rightGap);

        return Insets.of(left, top, right, bottom);
    }

    public static Insets computeSafeAreaInsets(WindowInsetsCompat rootInsets, Resources resources, View webView) {
        return adjustInsetsToView(computeWindowInsets(rootInsets, resources), webView);
    }

    /**
     * Divides pixels by density into float dp without rounding: 84 px at 2.625 gives 32.0.
     */
    public static JSObject toJsObject(Insets insets, float density) {
        JSObject result = new JSObject();
        result.put("top", insets.top / density);
        result.put("bottom", insets.bottom / density);
        result.put("left", insets.left / density);
        result.put("right", insets.right / density);
        return result;
    }

    /**
     * Insets are read from anchorView but measured against the WebView's own position. Nothing
     * happens when either view or the root insets are null.
     */
    public static void applyInsetsToWebView(WebView webView, View anchorView, float density) {
        if (webView == null || anchorView == null) {
            return;
        }
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(anchorView);
        if (rootInsets == null) {
            return;
        }
        injectInsetsCss(webView, rootInsets, density, anchorView.getResources());
    }

    public static void injectInsetsCss(WebView webView, WindowInsetsCompat rootInsets, float density, Resources resources) {
        if (webView == null || rootInsets == null) {
            return;
        }
        Insets safeArea = computeSafeAreaInsets(rootInsets, resources, webView);
        float top = safeArea.top / density;
        float bottom = safeArea.bottom / density;
        float left = safeArea.left / density;
        float right = safeArea.right / density;
        // Locale.US keeps a decimal point in each %f value, so it prints as 32.000000px. A locale
        // that uses a decimal comma would write invalid CSS.
        String script = String.format(
            Locale.US,
            "(function(){var r=document.documentElement;" +
                "r.style.setProperty('--sat-top','%fpx');" +
                "r.style.setProperty('--sat-bottom','%fpx');" +
                "r.style.setProperty('--sat-left','%fpx');" +
                "r.style.setProperty('--sat-right','%fpx');" +
                "window.dispatchEvent(new CustomEvent('safeareainsetchange',{detail:{top:%f,bottom:%f,left:%f,right:%f}}));" +
                "})()",
            top, bottom, left, right,
            top, bottom, left, right);
        // Posting runs evaluateJavascript on the WebView's thread.
        webView.post(() -> evaluateScript(webView, script));
    }

    private static void evaluateScript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Zeroes the padding of the view and of its direct parent, but only when that parent is itself
     * a View.
     */
    public static void clearPadding(View webView) {
        if (webView == null) {
            return;
        }
        webView.setPadding(0, 0, 0, 0);
        ViewParent parent = webView.getParent();
        if (parent instanceof View parentView) {
            parentView.setPadding(0, 0, 0, 0);
        }
    }
}
