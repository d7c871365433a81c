/*
 * Replacement for OpenCV's Android Utils.bitmapToMat (OpenCV's Android build carries Android
 * natives only): copies an ARGB_8888 bitmap's pixels into an RGBA Mat of the bitmap's size.
 * The bytes come from the pixels' colours, not the host's memory order (BGRA on Robolectric).
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        byte[] rgba = new byte[colors.length * 4];
        for (int i = 0; i < colors.length; i++) {
            rgba[i * 4] = (byte) (colors[i] >> 16);
            rgba[i * 4 + 1] = (byte) (colors[i] >> 8);
            rgba[i * 4 + 2] = (byte) colors[i];
            rgba[i * 4 + 3] = (byte) (colors[i] >>> 24);
        }
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
