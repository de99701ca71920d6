/*
 * Saves and restores the playback position of GIF drawables through view state saving. The public
 * constructor takes one frame-state array per drawable, with null for anything that is not a
 * GifDrawable. writeToParcel writes the count and then each array, and the parcel constructor
 * reads them back in the same order. restoreFrame seeks the drawable at a given index to its saved
 * position, so drawables must be given in the same order when saving and restoring.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class GifSavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<GifSavedState> CREATOR = new Parcelable.Creator<GifSavedState>() {
        @Override
        public GifSavedState createFromParcel(Parcel parcel) {
            return new GifSavedState(parcel);
        }

        @Override
        public GifSavedState[] newArray(int size) {
            return new GifSavedState[size];
        }

    };
    final long[][] frameData;

    /**
     * Mirrors writeToParcel: the count first, then one array per slot. Parcel writes a null array
     * as length -1 and createLongArray returns null for it, so empty slots survive the round trip.
     */
    private GifSavedState(Parcel parcel) {
        super(parcel);
        frameData = new long[parcel.readInt()][];
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = parcel.createLongArray();
        }
    }

    public GifSavedState(Parcelable superState, Drawable... mediaDrawables) {
        super(superState);
        frameData = new long[mediaDrawables.length][];
        for (int i = 0; i < mediaDrawables.length; i++) {
            if (mediaDrawables[i] instanceof GifDrawable) {
                frameData[i] = ((GifDrawable) mediaDrawables[i]).nativeInfoHandle.getSavedFrameState();
            } else {
                frameData[i] = null;
            }
        }
    }

    public void restoreFrame(Drawable mediaDrawable, int i) {
        // Slots saved as null, and drawables that are not GIFs, are left untouched.
        if (frameData[i] != null && mediaDrawable instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) mediaDrawable;
            gifDrawable.seekToTime(gifDrawable.nativeInfoHandle.positionFromState(frameData[i],
                    gifDrawable.currentFrame));
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(frameData.length);
        for (long[] frameDatum : frameData) {
            parcel.writeLongArray(frameDatum);
        }
    }
}
