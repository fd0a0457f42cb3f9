/*
 * Robolectric tests that call each NativePlugin method through the bridge, as the page would, and
 * check the resolved data or the rejection. Some tests first set up what a method reads: a legacy
 * SQLite database, or a fake APK with a trailing payload put in place as the app's code path.
 * Others use local HTTPS servers whose self-signed key is made once by keytool and trusted across
 * the JVM. Effects are read from Robolectric shadows for the activity, WebView, package manager,
 * clipboard and audio.
 */
package com.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Each NativePlugin method, called through the bridge as the game's page calls it. */
@ConscryptMode(ConscryptMode.Mode.OFF) // the HTTPS test server and client use the JDK's own TLS
public class NativePluginTest extends AppTest {

    @Test
    public void appInfo() throws Exception {
        launch(null);
        assertEquals("Hello from Android native (NativePlugin.test)", resolved("test", "{}").getString("message"));
        assertEquals("com.app.game", resolved("getPackageName", "{}").getString("value"));
        assertEquals("1.0.0", resolved("getVersionName", "{}").getString("value"));
        assertEquals(1, resolved("getVersionCode", "{}").getLong("value"));
        assertFalse(resolved("isDebugBuild", "{}").getBoolean("value"));
        // An unknown method name is rejected with the code UNIMPLEMENTED rather than left
        // unanswered.
        assertEquals("UNIMPLEMENTED", rejected("noSuchMethod", "{}").getString("code"));
    }

    @Test
    public void deviceIdIsAStableMd5() throws Exception {
        launch(null);
        String id = resolved("getIMEI", "{}").getString("value");
        // The id must be 32 lowercase hex digits, the length of an MD5 digest in hex, and must be
        // the same on a second call.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, resolved("getIMEI", "{}").getString("value"));
    }

    @Test
    public void legacyJwtTokenIsReadThenCleared() throws Exception {
        launch(null);
        // With no database file yet, the token reads as empty and clearing still resolves true.
        assertEquals("", resolved("getLegacyJwtToken", "{}").getString("value"));
        assertTrue(resolved("clearLegacyJwtToken", "{}").getBoolean("value"));

        File dbFile = app.getDatabasePath("jsb.sqlite");
        dbFile.getParentFile().mkdirs();
        // Two rows end in jwtToken, but only the one keyed by the package name plus jwtToken is
        // returned. After clearing, the read is empty again.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)) {
            db.execSQL("CREATE TABLE data (key TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("INSERT INTO data VALUES (?, ?), (?, ?)",
                    new Object[] {"com.app.gamejwtToken", "jwt-1", "otherjwtToken", "jwt-2"});
        }
        assertEquals("jwt-1", resolved("getLegacyJwtToken", "{}").getString("value"));
        assertTrue(resolved("clearLegacyJwtToken", "{}").getBoolean("value"));
        assertEquals("", resolved("getLegacyJwtToken", "{}").getString("value"));
    }

    @Test
    public void soundSwitchIsSavedAndMutesTheMusicStream() throws Exception {
        launch(null);
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        assertTrue(resolved("getSoundEnabled", "{}").getBoolean("value"));

        // Turning sound off reports the strategy used and that muteAudio is unsupported, and it
        // mutes the music stream. Pausing unmutes the stream, and resuming mutes it again, which
        // runUntil waits for instead of checking at once.
        JSONObject off = resolved("setSoundEnabled", "{\"enabled\":false}");
        assertFalse(off.getBoolean("value"));
        assertEquals("reflectionOrAudioManager", off.getString("strategy"));
        assertFalse(off.getBoolean("muteAudioSupported"));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        controller.pause();
        assertFalse("unmuted while paused", audio.isStreamMute(AudioManager.STREAM_MUSIC));
        controller.resume();
        runUntil(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC), 0);

        // A new launch reads the saved switch as off, and a call without enabled is rejected.
        launch(null);
        assertFalse(resolved("getSoundEnabled", "{}").getBoolean("value"));
        assertTrue(rejected("setSoundEnabled", "{}").has("message"));
    }

    @Test
    public void keepScreenOnSetsTheWindowFlag() throws Exception {
        launch(null);
        resolved("setKeepScreenOn", "{\"enabled\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        resolved("setKeepScreenOn", "{\"enabled\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A call without enabled is rejected rather than treated as false.
        assertTrue(rejected("setKeepScreenOn", "{}").has("message"));
    }

    /** A file ending in payload, then the 2-byte little-endian length given. */
    private File apkWith(String payload, int length) throws IOException {
        File file = File.createTempFile("base", ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {'P', 'K', 3, 4});
            out.write(payload.getBytes(StandardCharsets.UTF_8));
            out.write(new byte[] {(byte) length, (byte) (length >> 8)});
        }
        return file;
    }

    @Test
    public void loginAttributionSplitsTheApkPayload() throws Exception {
        launch(null);
        // Replaces mAppDir in the activity's LoadedApk through reflection, so the plugin reads the
        // fake file as the app's APK.
        Object loadedApk = ReflectionHelpers.getField(activity.getBaseContext(), "mPackageInfo");
        ReflectionHelpers.setField(loadedApk, "mAppDir", apkWith("u123_google_ads", 15).getPath());

        // The payload u123_google_ads splits at its first underscore into inviter u123 and channel
        // google_ads; the other fields come back empty.
        JSONObject data = resolved("getLoginAttribution", "{}");
        assertEquals("u123_google_ads", data.getString("apkData"));
        assertEquals("u123", data.getString("inviterId"));
        assertEquals("google_ads", data.getString("channelSource"));
        assertEquals("", data.getString("afData") + data.getString("adjustId") + data.getString("googlePushToken"));
    }

    /**
     * readInviter finds the APK through getPackageCodePath, so overriding that method points it at
     * the test file.
     */
    private String inviterOf(File file) {
        return InviterHelper.readInviter(new ContextWrapper(app) {
            @Override
            public String getPackageCodePath() {
                return file.getPath();
            }
        });
    }

    @Test
    public void inviterPayloadRules() throws Exception {
        // Length 0 gives an empty inviter, 65 is over the limit and gives empty, 64 is accepted in
        // full, and a missing file gives empty rather than an error.
        assertEquals("", inviterOf(apkWith("abc", 0)));
        assertEquals("", inviterOf(apkWith("x".repeat(65), 65)));
        assertEquals("x".repeat(64), inviterOf(apkWith("x".repeat(64), 64)));
        assertEquals("", inviterOf(new File(app.getCacheDir(), "missing.apk")));
    }

    @Test
    public void externalUrlOpensInABrowser() throws Exception {
        launch(null);
        // The URL is trimmed and opened with a browsable VIEW intent, and a blank URL is rejected.
        assertTrue(resolved("openExternalUrl", "{\"url\":\" https://example.com/a \"}").getBoolean("value"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/a", intent.getDataString());
        assertTrue(rejected("openExternalUrl", "{\"url\":\"  \"}").has("message"));
    }

    @Test
    public void firebaseUserIdAndClipboard() throws Exception {
        launch(null);
        // An empty user id and empty clipboard text are both rejected. Copied text becomes the
        // first item of the primary clip.
        assertTrue(resolved("setFirebaseUserId", "{\"userId\":\" u1 \"}").getBoolean("value"));
        assertTrue(rejected("setFirebaseUserId", "{\"userId\":\"\"}").has("message"));

        assertTrue(resolved("copyTextToClipboard", "{\"text\":\"invite-42\"}").getBoolean("value"));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(rejected("copyTextToClipboard", "{\"text\":\"\"}").has("message"));
    }

    @Test
    public void safeAreaInsetsInDp() throws Exception {
        launch(null);
        JSONObject insets = resolved("getSafeAreaInsets", "{}");
        // The insets come back in dp: the status bar gives a top of 24, and the other three sides
        // add up to 0.
        assertEquals("status bar", 24, insets.getDouble("top"), 0.01);
        assertEquals(0, insets.getDouble("bottom") + insets.getDouble("left") + insets.getDouble("right"), 0.01);
    }

    /**
     * Built on first use and kept for the whole JVM, so keytool runs only once and the default
     * HTTPS socket factory is set only once.
     */
    private static SSLContext tls;

    /** An HTTPS server on 127.0.0.1 with a self-signed key made once, which this JVM's HTTPS connections trust. */
    private static HttpServer serveHttps(String[] reply) throws Exception {
        if (tls == null) {
            File store = File.createTempFile("tls", ".p12");
            store.delete(); // keytool writes a new key store there
            store.deleteOnExit();
            // Generates an EC key pair for CN localhost with an IP subject alternative name for
            // the loopback address, so host checks pass for the local server. keytool must exit
            // with code 0.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "EC",
                    "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, "secret".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            // The same key store also serves as the trust store, so the self-signed certificate is
            // trusted.
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            // Every later HttpsURLConnection in this JVM uses this factory, the plugin's downloads
            // included.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        // Port 0 picks a free port, which tests read back from getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return serve(server, "/", reply);
    }

    @Test
    public void apkIsDownloadedThenInstalledOnceAllowed() throws Exception {
        // The body is "apk" repeated 30000 times, which is 90000 bytes, enough for several
        // progress events before the final 100.
        HttpServer server = serveHttps(new String[] {"200", "apk".repeat(30000)});
        try {
            launch(null);
            // The listener's callback id receives each apkDownloadProgress event, so
            // sent(listener) lists every one of them.
            String listener = post("addListener", "{\"eventName\":\"apkDownloadProgress\"}");
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
            assertTrue(resolved("downloadAndInstallApk", "{\"url\":\"" + url + "\"}").getBoolean("value"));

            List<JSONObject> events = sent(listener);
            assertTrue(events.size() > 2);
            assertEquals(100, events.get(events.size() - 1).getJSONObject("data").getInt("progress"));
            File apk = new File(app.getCacheDir(), "21game-update.apk");
            assertEquals(90000, apk.length());
            // Without install permission, the plugin opens the unknown-sources settings screen.
            // Once installs are allowed, the next resume starts the install VIEW intent for the
            // cached file through the file provider.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            controller.pause().resume();
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.app.game.fileprovider/cache/21game-update.apk", install.getDataString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void apkDownloadErrors() throws Exception {
        HttpServer server = serveHttps(new String[] {"404", "missing"});
        try {
            launch(null);
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
            // A 404 rejects with APK_UPDATE_FAILED and leaves no file in the cache; a plain http
            // URL is rejected as INVALID_APK_URL.
            assertEquals("APK_UPDATE_FAILED", rejected("downloadAndInstallApk", "{\"url\":\"" + url + "\"}").getString("code"));
            assertFalse(new File(app.getCacheDir(), "21game-update.apk").exists());
            assertEquals("INVALID_APK_URL", rejected("downloadAndInstallApk", "{\"url\":\"http://x/a.apk\"}").getString("code"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pushMessageFromLaunchAndNewIntentIsConsumedOnce() throws Exception {
        // The message in the launch intent is stored, and a later intent without a message id does
        // not overwrite it. Reading it empties the store, so the second read resolves an empty
        // object; a new intent with an id is stored again.
        Intent push = new Intent().putExtra("google.message_id", "m1").putExtra("google.sent_time", 1700000000000L);
        launch(push);
        controller.newIntent(new Intent().putExtra("other", "x"));
        JSONObject first = resolved("consumeGooglePushMessage", "{}");
        assertEquals("m1", first.getString("message_id"));
        assertEquals("1700000000000", first.getString("date"));
        assertEquals(0, resolved("consumeGooglePushMessage", "{}").length());

        controller.newIntent(new Intent().putExtra("google.message_id", "m2"));
        assertEquals("m2", resolved("consumeGooglePushMessage", "{}").getString("message_id"));
    }
}
