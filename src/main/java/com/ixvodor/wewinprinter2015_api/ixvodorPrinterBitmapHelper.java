/*
 * Prepares images for printing: convertGrayImg returns a new ARGB_8888 gray copy that keeps each
 * pixel's alpha, and Bitmap2Base64String encodes a bitmap as PNG in Base64 text. Both methods are
 * static, keep no state and leave the given bitmap unchanged.
 */
package com.ixvodor.wewinprinter2015_api;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 类描述 图像处理
 */
class ixvodorPrinterBitmapHelper {

    /**
     * 彩色图像转灰度图像，透明度不变
     *
     * @param bitmap 原图像
     * @return 新的灰度图像
     */
    public static Bitmap convertGrayImg(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // All pixels are read into one row-major array with stride equal to the width, so index i
        // is row i / width, column i % width.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // The weights add up to 1000, so gray stays within 0..255; pure red (255, 0, 0) gives
            // 255 * 299 / 1000 = 76 after integer division.
            int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
            pixels[i] = Color.argb(Color.alpha(pixel), gray, gray, gray);
        }
        Bitmap grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        grayBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return grayBitmap;
    }

    /**
     * 图像转PNG的Base64文本，不换行
     *
     * @param bitmap 图像
     * @return Base64文本
     */
    public static String Bitmap2Base64String(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
