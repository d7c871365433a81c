/*
 * Keeps one shared, observable size that starts at 1920 by 1080, is created on the first
 * main-thread get and is reused after that.
 */
package com.otaliastudios.cameraview.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import com.otaliastudios.cameraview.size.Size

class SizeLiveData(val size: Size = Size(1920, 1080)) : MutableLiveData<Size>(size) {

    companion object {
        private var sInstance: SizeLiveData? = null

        @MainThread
        fun get(): SizeLiveData {
            // Later calls return the first instance.
            val sizeLiveData = sInstance ?: SizeLiveData()
            sInstance = sizeLiveData
            return sizeLiveData
        }
    }
}
