/*
 * Plays an animated GIF as a Drawable. The constructors decode the stream through GifInfoHandle,
 * render frame 0 into one ARGB bitmap and schedule run after that frame's delay. Each run renders
 * the following frame into the same bitmap, posts to FrameHandler and schedules itself again, so
 * at most one frame task is pending. run, seekToTime and setLoopCount share this object's lock;
 * draw only scales currentFrame to the bounds.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Animated GIF drawable. Each next frame is rendered into currentFrame on SingleThreadExecutor
 * after the shown frame's delay; FrameHandler then redraws and tells the frame listeners.
 */
public class GifDrawable extends Drawable implements Runnable {
    final GifInfoHandle nativeInfoHandle;
    /**
     * Made at the GIF's own pixel size and overwritten in place for every frame; draw stretches it
     * to the bounds, so its size can differ from the intrinsic size.
     */
    final Bitmap currentFrame;
    final ConcurrentLinkedQueue<FrameListener> frameListeners = new ConcurrentLinkedQueue<>();
    private final FrameHandler frameHandler = new FrameHandler(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Intrinsic size is the pixel size times the scale, rounded: a 100-pixel-wide GIF at scale 1.5
     * reports 150.
     */
    private final int width;
    private final int height;
    private int loopCount;
    /**
     * Counts wraps back to frame 0; only run changes it.
     */
    private int loopsDone;
    private ScheduledFuture<?> nextFrameTask;

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        // Content URIs carry no density, so the GIF keeps its pixel size; a null stream becomes an
        // IOException in GifInfoHandle.
        this(resolver.openInputStream(uri), 1);
    }

    public GifDrawable(Resources resources, int id) throws IOException {
        this(resources.openRawResource(id), GifViewHelper.getDensityScale(resources, id));
    }

    private GifDrawable(InputStream stream, float scale) throws IOException {
        nativeInfoHandle = new GifInfoHandle(stream);
        currentFrame = Bitmap.createBitmap(nativeInfoHandle.getWidth(), nativeInfoHandle.getHeight(),
                Bitmap.Config.ARGB_8888);
        width = Math.round(nativeInfoHandle.getWidth() * scale);
        height = Math.round(nativeInfoHandle.getHeight() * scale);
        loopCount = nativeInfoHandle.getLoopCount();
        nativeInfoHandle.renderFrame(0, currentFrame);
        scheduleNextFrame();
    }

    /**
     * How many times the animation plays; 0 plays it for ever.
     */
    public synchronized void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /**
     * Shows the frame at position, in milliseconds, and plays on from there.
     */
    public synchronized void seekToTime(int position) {
        if (nextFrameTask != null) {
            // cancel(false) lets a task that is already running finish; both methods hold this
            // lock, so that task completes before the seek renders.
            nextFrameTask.cancel(false);
        }
        nativeInfoHandle.seekToTime(position, currentFrame);
        frameHandler.sendEmptyMessage(-1);
        scheduleNextFrame();
    }

    private synchronized void scheduleNextFrame() {
        // A one-frame GIF schedules nothing and stays on frame 0.
        if (nativeInfoHandle.getFrameCount() > 1) {
            int delay = nativeInfoHandle.getFrameDuration(nativeInfoHandle.getCurrentFrameIndex());
            nextFrameTask = SingleThreadExecutor.getInstance().schedule(this, delay, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void run() {
        int next = (nativeInfoHandle.getCurrentFrameIndex() + 1) % nativeInfoHandle.getFrameCount();
        // Only a wrap to frame 0 counts a loop. With loopCount 2, the first wrap plays on and the
        // second returns without rendering or rescheduling, leaving the last frame shown. With 0,
        // the check stops before the increment.
        if (next == 0 && loopCount != 0 && ++loopsDone >= loopCount) {
            return;
        }
        nativeInfoHandle.renderFrame(next, currentFrame);
        frameHandler.sendEmptyMessage(-1);
        frameHandler.sendEmptyMessage(next);
        scheduleNextFrame();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(currentFrame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
