/*
 * Holds one process-wide map of watermarks keyed by name, which the shown callers edit in place
 * instead of setting a new value. get() creates the instance on first call and keeps it in
 * sInstance; it is annotated for main-thread use.
 */
package com.otaliastudios.cameraview.livedata

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import com.otaliastudios.cameraview.entity.WarterMarkBean
import java.util.concurrent.ConcurrentHashMap

class MarkMapLiveData : MutableLiveData<ConcurrentHashMap<String, WarterMarkBean>>(ConcurrentHashMap()) {

    override fun getValue(): ConcurrentHashMap<String, WarterMarkBean> = super.getValue()!!

    companion object {
        private var sInstance: MarkMapLiveData? = null

        @MainThread
        fun get(): MarkMapLiveData {
            val markMapLiveData = sInstance ?: MarkMapLiveData()
            sInstance = markMapLiveData
            return markMapLiveData
        }
    }
}
