/*
 * Shares one Boolean LiveData through get, which creates it on the first call holding false. While
 * it holds true, the encoder skips writing frames.
 */
package com.otaliastudios.cameraview.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData

class RecordPauseLiveData(isPause: Boolean) : MutableLiveData<Boolean>(isPause) {

    companion object {
        private var sInstance: RecordPauseLiveData? = null

        @MainThread
        fun get(): RecordPauseLiveData {
            val recordLiveData = sInstance ?: RecordPauseLiveData(false)
            sInstance = recordLiveData
            return recordLiveData
        }
    }
}
