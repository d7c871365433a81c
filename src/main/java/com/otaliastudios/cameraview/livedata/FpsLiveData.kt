/*
 * Shares one Int LiveData through get, which creates it on the first call holding 15. The encoder
 * reads it as its target frame rate.
 */
package com.otaliastudios.cameraview.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData

class FpsLiveData constructor(fps: Int = 15) : MutableLiveData<Int>(fps) {

    companion object {
        private var sInstance: FpsLiveData? = null

        @MainThread
        fun get(): FpsLiveData {
            val fpsLiveData = sInstance ?: FpsLiveData()
            sInstance = fpsLiveData
            return fpsLiveData
        }
    }
}
