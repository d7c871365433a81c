/*
 * Replacement for OpenCV's Android Utils.bitmapToMat (OpenCV's Android build carries Android
 * natives only): copies an ARGB_8888 bitmap's pixels into an RGBA Mat of the bitmap's size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        ByteBuffer pixels = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(pixels);
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, pixels.array());
    }
}
