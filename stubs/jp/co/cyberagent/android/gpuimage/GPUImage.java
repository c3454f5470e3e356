/*
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), an OpenGL image filter library that
 * renders nothing without a GPU. Only the members this project calls are here, and the filter is
 * applied on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private Bitmap image;
    private GPUImageSharpenFilter filter;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageSharpenFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns a new bitmap: the image with the filter applied, or a copy when no filter is set.
     */
    public Bitmap getBitmapWithFilterApplied() {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        if (filter != null) {
            pixels = filter.apply(pixels, width, height);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public void deleteImage() {
        image = null;
    }
}
