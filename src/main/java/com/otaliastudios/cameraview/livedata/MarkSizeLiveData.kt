/*
 * Shares one Size LiveData through get, which creates it on the first call holding 1920 by 1080.
 * The size property keeps the constructor argument and does not follow later values.
 */
package com.otaliastudios.cameraview.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import com.otaliastudios.cameraview.size.Size

class MarkSizeLiveData(val size: Size = Size(1920, 1080)) : MutableLiveData<Size>(size) {

    companion object {
        private var sInstance: MarkSizeLiveData? = null

        @MainThread
        fun get(): MarkSizeLiveData {
            val sizeLiveData = sInstance ?: MarkSizeLiveData()
            sInstance = sizeLiveData
            return sizeLiveData
        }
    }
}
