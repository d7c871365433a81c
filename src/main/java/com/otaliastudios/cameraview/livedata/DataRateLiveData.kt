/*
 * Shares one Long LiveData through get, which creates it on the first call. It starts with no
 * value, so observers receive nothing until one is set.
 */
package com.otaliastudios.cameraview.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData

class DataRateLiveData : MutableLiveData<Long>() {

    companion object {
        private var sInstance: DataRateLiveData? = null

        @MainThread
        fun get(): DataRateLiveData {
            val dataRateLiveData = sInstance ?: DataRateLiveData()
            sInstance = dataRateLiveData
            return dataRateLiveData
        }
    }
}
