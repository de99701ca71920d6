/*
 * Wraps Glide's StandardGifDecoder around a whole GIF read into memory, and rejects data whose
 * header doesn't parse or has no frames. The decoder only moves forward one frame at a time, so
 * renderFrame steps it to the wanted index and copies the last decoded frame into the caller's
 * bitmap. seekToTime turns milliseconds into a frame index, and positionFromState turns a saved
 * index back into milliseconds. The synchronized methods share the handle's lock, since each moves
 * the decoder's frame index.
 */
package unnamed;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holds one GIF's decoder. Frames decode in order, so rendering an earlier frame starts again
 * from frame 0.
 */
final class GifInfoHandle {
    private final StandardGifDecoder decoder;

    GifInfoHandle(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("No GIF data");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, bytesRead);
            }
        } finally {
            // The handle owns the stream and closes it even when reading fails.
            stream.close();
        }
        byte[] data = bytes.toByteArray();
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() == 0) {
            throw new IOException("Not a GIF");
        }
        // ByteBuffer.wrap shares the array, so the bytes are held once.
        decoder = new StandardGifDecoder(new BitmapProvider(), header, ByteBuffer.wrap(data));
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
    }

    int getWidth() {
        return decoder.getWidth();
    }

    int getHeight() {
        return decoder.getHeight();
    }

    int getFrameCount() {
        return decoder.getFrameCount();
    }

    /**
     * How many times the GIF plays, 0 for ever: once without a NETSCAPE loop block.
     */
    int getLoopCount() {
        return decoder.getTotalIterationCount();
    }

    int getFrameDuration(int index) {
        return decoder.getDelay(index);
    }

    synchronized int getCurrentFrameIndex() {
        return decoder.getCurrentFrameIndex();
    }

    synchronized void renderFrame(int index, Bitmap buffer) {
        // Going back, or asking for the frame already shown, restarts the decoder and decodes
        // forward again: from frame 5, asking for frame 2 decodes 0, 1 and 2.
        if (index <= decoder.getCurrentFrameIndex()) {
            decoder.resetFrameIndex();
        }
        Bitmap frame = null;
        while (decoder.getCurrentFrameIndex() < index) {
            decoder.advance();
            frame = decoder.getNextFrame();
        }
        if (frame != null) {
            int width = frame.getWidth();
            int height = frame.getHeight();
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            // Copied through an int array rather than drawn, so the target's pixels are replaced,
            // alpha included.
            buffer.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /**
     * Renders the frame shown at position, in milliseconds from the start of the GIF.
     */
    synchronized void seekToTime(int position, Bitmap buffer) {
        int index = 0;
        // With delays 100, 100, 100 and position 250, the loop subtracts twice and picks frame 2.
        // A later position also stays on the last frame, and a negative one gives frame 0.
        while (index < decoder.getFrameCount() - 1 && position >= decoder.getDelay(index)) {
            position -= decoder.getDelay(index);
            index++;
        }
        renderFrame(index, buffer);
    }

    synchronized long[] getSavedFrameState() {
        return new long[]{decoder.getCurrentFrameIndex()};
    }

    /**
     * Renders the saved frame into buffer and returns the time at which that frame starts.
     */
    synchronized int positionFromState(long[] state, Bitmap buffer) {
        // With delays 100, 80 and 120, saved index 2 gives 180, the sum of the delays before it.
        int index = (int) state[0];
        renderFrame(index, buffer);
        int position = 0;
        for (int i = 0; i < index; i++) {
            position += decoder.getDelay(i);
        }
        return position;
    }

    private static final class BitmapProvider implements GifDecoder.BitmapProvider {
        /**
         * Allocates fresh bitmaps and arrays; the release methods keep nothing, so the garbage
         * collector reclaims them.
         */
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
