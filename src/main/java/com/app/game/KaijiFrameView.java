/*
 * An image view that plays a PNG frame sequence from assets once. start() decodes every frame on a
 * shared background thread, sorted by the last number in each file name and downsampled to fit the
 * screen. The frames are then handed to the main thread, where Choreographer callbacks step
 * through them at 30 frames per second. Reaching the last frame, a load failure, or cancellation
 * before playback begins invokes the finish listener at most once. cancel() stops further frames,
 * and release() also recycles the bitmaps.
 */
package com.app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays opening PNG sequence from {@code assets/spine/frames} using Choreographer at 30 FPS. */
public class KaijiFrameView extends AppCompatImageView {

    public interface PlaybackListener {
        void onFinished();
    }

    /**
     * Matches each run of digits; extractFrameNumber keeps only the last match.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+)");
    /**
     * Shared by all instances, so loads from several views run one after another.
     */
    private static final ExecutorService LOADER =
            Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Choreographer choreographer = Choreographer.getInstance();

    /**
     * Empty until loading succeeds. After that it holds bitmaps owned by this view, which
     * release() recycles.
     */
    private List<Bitmap> frames = Collections.emptyList();
    private PlaybackListener finishListener;
    private Choreographer.FrameCallback frameCallback;
    private boolean started;
    /**
     * Volatile because the loader thread reads it in decodeAll while the main thread sets it.
     */
    private volatile boolean cancelled;
    private boolean finished;
    /**
     * A value of -1 means the first vsync of playback has not been seen yet.
     */
    private long frameStartNanos = -1L;
    private int currentFrame = -1;

    public KaijiFrameView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    public void setOnPlaybackFinishedListener(PlaybackListener listener) {
        finishListener = listener;
    }

    /**
     * started is never reset, so each instance plays at most once, even after cancel or release.
     */
    public void start() {
        if (started) return;
        started = true;
        cancelled = false;
        finished = false;
        LOADER.execute(this::loadFrames);
    }

    /**
     * Does not call the listener itself. If loading is still running, startAnimation later sees
     * the flag, recycles the frames and still reports finish.
     */
    public void cancel() {
        cancelled = true;
        if (frameCallback != null) {
            choreographer.removeFrameCallback(frameCallback);
            frameCallback = null;
        }
    }

    /**
     * Clears the drawable before recycling so the view never draws a recycled bitmap.
     */
    public void release() {
        cancel();
        setLayerType(LAYER_TYPE_NONE, null);
        setImageDrawable(null);
        recycleBitmaps(frames);
        frames = Collections.emptyList();
    }

    private void loadFrames() {
        try {
            List<String> names = listFrameNames();
            // An empty or PNG-free folder is treated as an error, so the catch posts finish.
            if (names.isEmpty()) {
                throw new IOException("no png in assets/spine/frames");
            }
            List<Bitmap> decoded = decodeAll(names);
            Log.d("KaijiBootstrapFrame", "preloaded " + decoded.size() + " frames");
            // Playback and view updates happen on the main thread.
            mainHandler.post(() -> onFramesLoaded(decoded));
        } catch (Exception e) {
            Log.e("KaijiBootstrapFrame", "load kaiji png sequence failed", e);
            mainHandler.post(this::notifyFinished);
        }
    }

    private void onFramesLoaded(List<Bitmap> decoded) {
        startAnimation(decoded);
    }

    private void startAnimation(List<Bitmap> decoded) {
        // If playback was cancelled or every decode failed, the frames are recycled and finish is
        // reported immediately.
        if (cancelled || decoded.isEmpty()) {
            recycleBitmaps(decoded);
            notifyFinished();
            return;
        }
        frames = decoded;
        currentFrame = -1;
        frameStartNanos = -1L;
        // A hardware layer is used during playback; release() sets it back to none.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        frameCallback =
                new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        if (cancelled) return;
                        // Anchors time to the first vsync, so frame 0 corresponds to the start of
                        // playback.
                        if (frameStartNanos < 0) {
                            frameStartNanos = frameTimeNanos;
                        }
                        // One frame every 33,333,333 ns (30 FPS)
                        int frameIndex =
                                (int)
                                        ((frameTimeNanos - frameStartNanos)
                                                / 33333333L);
                        // After 100 ms, 100,000,000 / 33,333,333 gives index 3. Slow vsyncs skip
                        // frames, but the index never moves backwards.
                        if (frameIndex > currentFrame && frameIndex < frames.size()) {
                            setImageBitmap(frames.get(frameIndex));
                            currentFrame = frameIndex;
                        }
                        // The callback keeps reposting itself until the elapsed time reaches the
                        // last frame.
                        if (frameIndex < frames.size() - 1) {
                            choreographer.postFrameCallback(this);
                            return;
                        }
                        // If elapsed time jumped past the end, the last frame is still shown
                        // before finishing.
                        if (currentFrame < frames.size() - 1) {
                            setImageBitmap(frames.get(frames.size() - 1));
                            currentFrame = frames.size() - 1;
                        }
                        choreographer.removeFrameCallback(this);
                        notifyFinished();
                    }
                };
        // Shows frame 0 immediately, before the first vsync callback arrives.
        setImageBitmap(frames.get(0));
        currentFrame = 0;
        choreographer.postFrameCallback(frameCallback);
    }

    private void notifyFinished() {
        // Guards against a second notification from the load-failure, cancel and end-of-playback
        // paths.
        if (finished) return;
        finished = true;
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    private List<String> listFrameNames() throws IOException {
        // The listing returns bare names; only names ending in ".png", ignoring case, are kept.
        String[] names = getContext().getAssets().list("spine/frames");
        if (names == null || names.length == 0) {
            return Collections.emptyList();
        }
        List<String> frameNames = new ArrayList<>();
        for (String name : names) {
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".png")) {
                frameNames.add(name);
            }
        }
        // Sorts numerically, so "f9" comes before "f10". List.sort is stable, so names without
        // digits (all 0) keep their listing order.
        frameNames.sort(KaijiFrameView::compareFrameNames);
        return frameNames;
    }

    private static int compareFrameNames(String left, String right) {
        return Integer.compare(extractFrameNumber(left), extractFrameNumber(right));
    }

    /** Returns the last number found in the file name, or 0 if there is none. */
    private static int extractFrameNumber(String fileName) {
        Matcher matcher = NUMBER_PATTERN.matcher(fileName);
        int value = 0;
        // For "a1_b023.png" the value ends as 23. A run of digits too long for int throws
        // NumberFormatException, which ends loading through the catch in loadFrames.
        while (matcher.find()) {
            value = Integer.parseInt(matcher.group(1));
        }
        return value;
    }

    private List<Bitmap> decodeAll(List<String> names) throws IOException {
        List<Bitmap> decoded = new ArrayList<>(names.size());
        int sampleSize = 1;
        if (!names.isEmpty()) {
            // The sample size is measured from the first frame only and applied to every frame.
            sampleSize =
                    calculateInSampleSize("spine/frames/" + names.get(0));
        }
        for (String name : names) {
            // Checked between decodes so a cancel stops work early and frees the partial results.
            if (cancelled) {
                recycleBitmaps(decoded);
                return Collections.emptyList();
            }
            Bitmap bitmap = decodeFrame("spine/frames/" + name, sampleSize);
            // Frames that fail to decode are dropped, which shortens the sequence instead of
            // leaving gaps.
            if (bitmap != null) {
                decoded.add(bitmap);
            }
        }
        return decoded;
    }

    private int calculateInSampleSize(String assetPath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image dimensions, without allocating pixel memory.
        options.inJustDecodeBounds = true;
        try (InputStream input = getContext().getAssets().open(assetPath)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
        int sourceLongest = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Doubles until the longest side fits the screen: a 4096-pixel source on a 2400-pixel
        // screen gives 4096 > 2400, so 2, then 2048 ≤ 2400 stops there.
        while (sourceLongest / sampleSize > maxDimension) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private Bitmap decodeFrame(String assetPath, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Uses four bytes per pixel, at full colour and alpha.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = getContext().getAssets().open(assetPath)) {
            // decodeStream returns null for undecodable data, and decodeAll skips that frame.
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            Log.w("KaijiBootstrapFrame", "decode failed: " + assetPath, e);
            return null;
        }
    }

    private void recycleBitmaps(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            // Skips bitmaps already recycled, so repeated release() calls are harmless.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
