/*
 * Shares one Boolean LiveData through get, which creates it on the first call holding false. The
 * isRecord property keeps that constructor argument and does not follow later values.
 */
package com.otaliastudios.cameraview.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData

class RecordingLiveData(val isRecord: Boolean) : MutableLiveData<Boolean>(isRecord) {

    companion object {

        private var sInstance: RecordingLiveData? = null

        @MainThread
        fun get(): RecordingLiveData {
            val recordingLiveData = sInstance ?: RecordingLiveData(false)
            sInstance = recordingLiveData
            return recordingLiveData
        }
    }
}
