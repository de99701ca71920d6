/*
 * Lets image views show animated GIFs from layout attributes, resources or content URIs.
 * loadAttributes reads the GifView style attributes, and through GifViewAttributes it tries to
 * load the android src and background resources as GifDrawables. It then applies any loop count
 * from the layout to both drawables. The set methods return true only when a GifDrawable was built
 * and attached, and false when loading failed, so callers can fall back to normal image handling.
 */
package unnamed;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class GifViewHelper {
    /**
     * Only resources of these types are ever decoded as GIFs.
     */
    static final List<String> RESOURCE_TYPES = Arrays.asList("raw", "drawable", "mipmap");

    /**
     * Returns screen density divided by the resource's density; a resource from a 160 dpi folder
     * shown on a 480 dpi screen gives 3.0. Unspecified density counts as 160. A resource marked as
     * having no density, or a zero density on either side, gives 1.
     */
    static float getDensityScale(Resources resources, int res) {
        TypedValue value = new TypedValue();
        resources.getValue(res, value, true);

        int densityRes = value.density;
        if (densityRes == TypedValue.DENSITY_DEFAULT) {
            densityRes = DisplayMetrics.DENSITY_DEFAULT;
        } else if (densityRes == TypedValue.DENSITY_NONE) {
            densityRes = 0;
        }

        int densityTarget = resources.getDisplayMetrics().densityDpi;
        return densityRes > 0 && densityTarget > 0 ? (float) densityTarget / densityRes : 1;
    }

    public static GifViewAttributes loadAttributes(ImageView view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // In the layout editor, or without attributes, defaults are returned: loop count -1 and no
        // resource ids.
        if (attrs != null && !view.isInEditMode()) {
            GifViewAttributes imageAttrs = new GifViewAttributes(view, attrs, defStyleAttr, defStyleRes);
            // A negative loop count means the layout gave none, so existing drawables keep their
            // own setting.
            if (imageAttrs.loopCount >= 0) {
                applyLoopCount(imageAttrs.loopCount, view.getDrawable());
                applyLoopCount(imageAttrs.loopCount, view.getBackground());

            }
            return imageAttrs;
        } else {
            return new GifViewAttributes();
        }

    }

    static void applyLoopCount(int loopCount, Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).setLoopCount(loopCount);
        }
    }

    public static boolean setGifImage(ImageView view, Uri uri) {

        if (uri != null) {
            try {
                view.setImageDrawable(new GifDrawable(view.getContext().getContentResolver(), uri));
                // Loading errors are swallowed, and the method just reports false.
                return true;
            } catch (IOException ignored) {
                //Loading failed, do nothing
            }
        }
        return false;
    }

    /**
     * src chooses between the image slot and the background slot.
     */
    public static boolean setGifResource(ImageView view, boolean src, int resId) {
        Resources resources = view.getResources();
        if (resources != null) {
            try {
                String resourceType = resources.getResourceTypeName(resId);
                if (RESOURCE_TYPES.contains(resourceType)) {
                    GifDrawable drawable = new GifDrawable(resources, resId);
                    if (src) {

                        view.setImageDrawable(drawable);
                    } else {
                        view.setBackground(drawable);

                    }
                    return true;
                }

            } catch (IOException | Resources.NotFoundException ignored) {
            }
        }
        return false;

    }


    public static class GifBaseAttributes {
        final int loopCount;
        public boolean freezesAnimation;

        GifBaseAttributes() {
            freezesAnimation = false;
            loopCount = -1;
        }

        GifBaseAttributes(View view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            //Get styled attributes
            TypedArray a = view.getContext()
                    .obtainStyledAttributes(attrs,
                            R.styleable.GifView, defStyleAttr, defStyleRes);
            //Load attributes
            freezesAnimation = a.getBoolean(R.styleable.GifView_freezesAnimation, false);
            loopCount = a.getInt(R.styleable.GifView_loopCount, -1);

            // Recycle styled attributes
            a.recycle();
        }
    }

    public static class GifViewAttributes extends GifBaseAttributes {
        public final int srcResId;
        public final int backgroundResId;

        GifViewAttributes() {
            srcResId = 0;
            backgroundResId = 0;
        }

        GifViewAttributes(ImageView view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(view, attrs, defStyleAttr, defStyleRes);
            // Try loading resource ids as GIF images
            srcResId = getResourceAttr(view, attrs, true);
            backgroundResId = getResourceAttr(view, attrs, false);
        }

        /**
         * Returns the resource id only when its type can hold a GIF but it could not be loaded as
         * one, so the caller can handle it another way. Returns 0 when the attribute is absent, is
         * of another type, or was already set as a GifDrawable.
         */
        private static int getResourceAttr(ImageView view, AttributeSet attrs, boolean src) {
            int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                    src ? "src" : "background", 0);
            if (resId > 0) {

                String resourceType = view.getResources().getResourceTypeName(resId);
                if (RESOURCE_TYPES.contains(resourceType) && !GifViewHelper.setGifResource(view, src, resId)) {
                    return resId;
                }

            }
            return 0;
        }

    }

}
