/*
 * Single-method callback for frame changes, so a lambda can implement it.
 */
package unnamed;

/**
 * Told the index of each new frame that a GifDrawable shows, on the main thread.
 */
public interface FrameListener {
    void onFrameChanged(int frameIndex);
}
