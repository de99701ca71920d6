/*
 * Delivers animation events for a GifDrawable on the main thread. A message whose what is -1 makes
 * the drawable redraw, and any other value goes to each of its frame listeners. The drawable is
 * held weakly, so once it is collected, messages are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class FrameHandler extends Handler {
    private final WeakReference<GifDrawable> frameRef;

    FrameHandler(GifDrawable owner) {
        super(Looper.getMainLooper());

        frameRef = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        final GifDrawable owner = frameRef.get();
        if (owner == null) {
            return;
        }
        if (msg.what == -1) {
            owner.invalidateSelf();
        } else {
            for (final FrameListener frameListener : owner.frameListeners) {
                frameListener.onFrameChanged(msg.what);
            }
        }
    }

}
