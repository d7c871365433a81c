package com.otaliastudios.cameraview.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData

class PauseTimeLiveData(time: Long) : MutableLiveData<Long>(time) {

    companion object {

        /**
         * Held without locking, so get() must run only on the main thread to create a single
         * instance.
         */
        private var sInstance: PauseTimeLiveData? = null

        /**
         * Returns the shared instance, creating it with a value of -1 on first use.
         *
         * @return The shared instance of PauseTimeLiveData
         */
        @MainThread
        fun get(): PauseTimeLiveData{
            val data = sInstance ?: PauseTimeLiveData(-1)
            sInstance = data
            return data
        }
    }
}
