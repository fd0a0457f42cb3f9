package com.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The start (README): the launcher starts the app, the boot runs and the game's WebView shows. */
public class StartTest extends AppTest {

    @Test
    public void launcherStartsTheGame() throws Exception {
        launch(null);
        boot();

        assertTrue(app instanceof GlobalApplication);
        assertEquals("https://game.example/", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).wasOnResumeCalled());
        assertFalse(activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw());
        assertTrue(resolved("test", "{}").has("message"));
    }
}
