/*
 * Callback interface that receives a drawn Bitmap together with an int index.
 */
package com.otaliastudios.cameraview.video.encoding;

import android.graphics.Bitmap;

// 绘制完成事件
public interface OnFrameDrew {
    void onDrew(Bitmap bitmap, int index);
}
