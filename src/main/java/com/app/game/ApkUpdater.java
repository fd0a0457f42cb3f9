/*
 * Downloads an APK into the app cache on one shared background thread, reporting percent progress,
 * then switches to the UI thread to open the system package installer through a FileProvider
 * content URI. On Android O and later, if the app may not yet request package installs, the file
 * is kept in a static field and the user is sent to the unknown-sources settings screen instead.
 * The caller must then call resumePendingInstall, typically when the activity resumes, to finish
 * the install. Progress and download errors arrive on the worker thread, while completion and
 * install errors arrive on the UI thread.
 */
package com.app.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads and installs an APK file. */
public abstract class ApkUpdater {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    public interface CompleteListener {
        void onComplete();
    }

    public interface ErrorListener {
        void onError(String message);
    }

    /**
     * A single-thread executor shared by all calls, so several download requests queue and run one
     * after another.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by tryInstall when install permission is missing. It is cleared once the installer is
     * launched or installation fails, so the file is never offered twice.
     */
    private static File pendingInstallFile;

    public static boolean isHttpsUrl(String url) {
        return url.startsWith("https://");
    }

    /**
     * Returns at once; the whole transfer and the install hand-off run later on the worker thread.
     */
    public static void download(
            Activity activity,
            String downloadUrl,
            ProgressListener progressListener,
            CompleteListener completeListener,
            ErrorListener errorListener) {
        worker.execute(() -> downloadInternal(activity, downloadUrl, progressListener,
                completeListener, errorListener));
    }

    /**
     * Does nothing while no file is pending, the file has been deleted or permission is still
     * denied, so it can be called on every resume.
     */
    public static void resumePendingInstall(Activity activity) {
        if (pendingInstallFile == null || !pendingInstallFile.exists()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        launchInstaller(activity, pendingInstallFile);
        pendingInstallFile = null;
    }

    private static void downloadInternal(
            Activity activity,
            String downloadUrl,
            ProgressListener progressListener,
            CompleteListener completeListener,
            ErrorListener errorListener) {
        // The same cache file name is used every time and opened with append false, so each
        // download overwrites the previous one.
        File apkFile = new File(activity.getCacheDir(), "21game-update.apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            int status = connection.getResponseCode();
            // Only 2xx responses pass, so a 404 or 304 throws "APK download HTTP 404" or similar.
            // That exception is caught below, which deletes the partial file.
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IllegalStateException("APK download HTTP " + status);
            }

            // This is -1 when the server sends no length, and then no progress is reported inside
            // the loop.
            long totalBytes = connection.getContentLengthLong();
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(apkFile, false)) {
                byte[] buffer = new byte[16 * 1024];
                long downloaded = 0;
                int lastPercent = -1;
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                    downloaded += length;
                    if (totalBytes > 0) {
                        // The product is computed in long to avoid int overflow. For example,
                        // 1,250,000 of 5,000,000 bytes gives 25. Math.min caps the value when more
                        // bytes arrive than were advertised.
                        int percent = (int) Math.min(100, downloaded * 100 / totalBytes);
                        // Reports only when the whole-percent value changes, so there are at most
                        // 101 calls per download.
                        if (percent != lastPercent) {
                            progressListener.onProgress(percent);
                            lastPercent = percent;
                        }
                    }
                }
                output.flush();
            }

            // Guarantees a final 100 even when the length was unknown. This can repeat 100 if the
            // loop already sent it.
            progressListener.onProgress(100);
            // Starting the installer or settings activity happens on the UI thread.
            activity.runOnUiThread(
                    () -> installDownloaded(activity, apkFile, completeListener, errorListener));
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            apkFile.delete();
            // Runs on the worker thread after the partial file has been deleted, with a fixed
            // fallback text when the exception has no message.
            errorListener.onError(
                    e.getMessage() != null ? e.getMessage() : "APK download failed");
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void installDownloaded(
            Activity activity,
            File apkFile,
            CompleteListener completeListener,
            ErrorListener errorListener) {
        try {
            tryInstall(activity, apkFile);
            // Signals only that the installer or the settings screen was opened, not that the
            // package was installed.
            completeListener.onComplete();
        } catch (Exception e) {
            // Drops any pending file so a later resumePendingInstall does not retry a failed
            // attempt.
            pendingInstallFile = null;
            errorListener.onError(
                    e.getMessage() != null ? e.getMessage() : "Unable to open APK installer");
        }
    }

    private static void launchInstaller(Activity activity, File apkFile) {
        // The authority is the package name plus ".fileprovider". FileProvider throws
        // IllegalArgumentException if no such provider covers the cache directory.
        Uri apkUri =
                FileProvider.getUriForFile(
                        activity, activity.getPackageName() + ".fileprovider", apkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(
                apkUri, "application/vnd.android.package-archive");
        // Lets the installer activity read the content URI, which it otherwise could not open.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(installIntent);
    }

    private static void tryInstall(Activity activity, File apkFile) {
        // Before Android O the permission check is skipped and the installer opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Remember the file so the install can resume once the user grants permission
            pendingInstallFile = apkFile;
            Intent settingsIntent =
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            // Opens the per-app toggle for this package. If no activity handles that screen, the
            // catch falls back to the general security settings.
            settingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
            try {
                activity.startActivity(settingsIntent);
            } catch (Exception e) {
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
            return;
        }
        launchInstaller(activity, apkFile);
        // Clears any file left pending from an earlier attempt, now that the installer has been
        // launched.
        pendingInstallFile = null;
    }
}
