/*
 * Robolectric tests for GifViewHelper, GifDrawable and GifSavedState, all using the raw GIF
 * described on the class. They cover loading into an ImageView from a file Uri or a resource,
 * reading view attributes, carrying a frame through a Parcel, and timed playback. framesShown
 * drives playback by running the main looper while real time passes. It records each frame index
 * that a drawable's frameListeners receive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galritor.indianxender.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** R.raw.anim: 4x4 pixels, frames red, green, blue of 50 ms each, played twice. */
@RunWith(RobolectricTestRunner.class)
public class GifViewHelperTest {
    /**
     * The application context's files directory holds the temporary GIF and text files.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /** Lets the drawable play for a second and a half; returns the frame indices its listeners got. */
    private static List<Integer> framesShown(GifDrawable drawable) throws InterruptedException {
        List<Integer> frames = new ArrayList<>();
        // The listener is added before the looper runs, so every frame change in the window is
        // recorded.
        drawable.frameListeners.add(frames::add);
        // 150 passes of about 10 ms give roughly 1.5 s of real time. Each pass runs whatever the
        // main looper has due. Two plays of three 50 ms frames need only about 300 ms, so the
        // drawable has stopped well before the window ends.
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return frames;
    }

    @Test
    public void setGifImageLoadsAGifFromAUriAndLeavesTheViewOnBadData() throws Exception {
        File gif = new File(context.getFilesDir(), "anim.gif");
        Files.copy(resources.openRawResource(R.raw.anim), gif.toPath());
        File text = new File(context.getFilesDir(), "text.gif");
        // The .gif name with text content checks that the bytes, not the extension, decide the
        // result.
        Files.write(text.toPath(), "not a gif".getBytes());
        ImageView view = new ImageView(context);

        assertFalse(GifViewHelper.setGifImage(view, null));
        assertFalse(GifViewHelper.setGifImage(view, Uri.fromFile(text)));
        // Both refused calls leave the view with no drawable.
        assertNull(view.getDrawable());
        assertTrue(GifViewHelper.setGifImage(view, Uri.fromFile(gif)));
        assertTrue(view.getDrawable() instanceof GifDrawable);
        // The intrinsic width matches the GIF's 4 pixel width.
        assertEquals(4, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void setGifResourceSetsImageOrBackgroundAndRefusesWhatIsNotAGif() {
        ImageView view = new ImageView(context);
        assertTrue(GifViewHelper.setGifResource(view, true, R.raw.anim));
        Drawable image = view.getDrawable();
        assertTrue(image instanceof GifDrawable);
        // Passing false puts the GIF on the background instead of the image.
        assertTrue(GifViewHelper.setGifResource(view, false, R.raw.anim));
        assertTrue(view.getBackground() instanceof GifDrawable);

        // A layout, a launcher mipmap and one further id are each refused, and the image set
        // earlier stays in place.
        assertFalse(GifViewHelper.setGifResource(view, true, R.layout.list_item));
        assertFalse(GifViewHelper.setGifResource(view, true, R.mipmap.ic_launcher));
        assertFalse(GifViewHelper.setGifResource(view, true, 0x7f7f0000));
        assertSame(image, view.getDrawable());
    }

    @Test
    public void loadAttributesReadsGifViewAttributesAndSetsTheLoopCount() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(unnamed.R.attr.loopCount, "3")
                .addAttribute(unnamed.R.attr.freezesAnimation, "true")
                .build();
        ImageView view = new ImageView(context);
        GifViewHelper.setGifResource(view, true, R.raw.anim);

        GifViewHelper.GifViewAttributes read = GifViewHelper.loadAttributes(view, attrs, 0, 0);
        assertEquals(3, read.loopCount);
        assertTrue(read.freezesAnimation);
        // With a loop count of 3, frame 0 is already showing and is not reported. The changes are
        // then 1, 2, followed by two more rounds of 0, 1, 2, for 8 entries.
        assertEquals(Arrays.asList(1, 2, 0, 1, 2, 0, 1, 2), framesShown((GifDrawable) view.getDrawable()));

        GifViewHelper.GifViewAttributes defaults = GifViewHelper.loadAttributes(view, null, 0, 0);
        // Null attributes give the defaults: a loop count of -1 and no freezing.
        assertEquals(-1, defaults.loopCount);
        assertFalse(defaults.freezesAnimation);
    }

    @Test
    public void savedStateThroughAParcelBringsADrawableBackToItsFrame() throws Exception {
        GifDrawable played = new GifDrawable(resources, R.raw.anim);
        played.setLoopCount(1);
        // At 120 ms the time falls in the third frame, which spans 100 to 150 ms, so the pixel is
        // blue.
        played.seekToTime(120);
        assertEquals(Color.BLUE, played.currentFrame.getPixel(0, 0));

        Parcel parcel = Parcel.obtain();
        new GifSavedState(View.BaseSavedState.EMPTY_STATE, played, null).writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before the state can be read back.
        parcel.setDataPosition(0);
        GifSavedState restored = GifSavedState.CREATOR.createFromParcel(parcel);
        GifDrawable fresh = new GifDrawable(resources, R.raw.anim);
        // The fresh drawable gets the same loop count as the played one before the saved frame is
        // applied.
        fresh.setLoopCount(1);
        restored.restoreFrame(fresh, 0);
        assertEquals(Color.BLUE, fresh.currentFrame.getPixel(0, 0));
    }

    @Test
    public void playbackRedrawsAndTellsEachFrameInOrderUntilTheLoopCount() throws Exception {
        GifDrawable drawable = new GifDrawable(resources, R.raw.anim);
        assertEquals(Color.RED, drawable.currentFrame.getPixel(0, 0));
        AtomicInteger redraws = new AtomicInteger();
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                redraws.incrementAndGet();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        drawable.setLoopCount(1);

        // With a loop count of 1, only the changes to frames 1 and 2 are reported, and playback
        // stops on the blue frame.
        assertEquals(Arrays.asList(1, 2), framesShown(drawable));
        // Each of the two frame changes asks the callback for exactly one redraw.
        assertEquals(2, redraws.get());
        assertEquals(Color.BLUE, drawable.currentFrame.getPixel(0, 0));
    }
}
