/*
 * Checks each LiveData singleton: two calls to get() must return the same instance, and its value
 * must equal the listed start value. A plain JUnit runner is used because only get() and value are
 * touched.
 */
package com.otaliastudios.cameraview.livedata

import androidx.lifecycle.LiveData
import com.otaliastudios.cameraview.size.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class LiveDataSingletonsTest {

    @Test
    fun eachGetGivesOneInstanceWithItsStartValue() {
        val starts = listOf<Pair<() -> LiveData<*>, Any?>>(
            DataRateLiveData::get to null,
            FpsLiveData::get to 15,
            MarkSizeLiveData::get to Size(1920, 1080),
            MarkMapLiveData::get to emptyMap<String, Any>(),
            PauseTimeLiveData::get to -1L,
            RecordPauseLiveData::get to false,
            RecordingLiveData::get to false,
            SizeLiveData::get to Size(1920, 1080)
        )
        for ((get, start) in starts) {
            val liveData = get()
            assertSame(liveData, get())
            // Map equality compares entries, so the empty ConcurrentHashMap of MarkMapLiveData
            // equals emptyMap.
            assertEquals(liveData.javaClass.simpleName, start, liveData.value)
        }
    }
}
