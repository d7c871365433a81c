/*
 * Records what a Surface shows into an MJPG file. A coroutine on the IO dispatcher copies the
 * surface into a bitmap with PixelCopy, converts it to an OpenCV Mat and passes it to a
 * VideoWriter. The rate is the shared FpsLiveData value, or 15 when unset, capped at the result's
 * frame rate, and the shared pause flag stops writes but not capture. Call start, then
 * stopAviRecord to cancel; the loop frees its own resources.
 */
package com.otaliastudios.cameraview.video

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.Surface
import com.otaliastudios.cameraview.LogPlus
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.livedata.FpsLiveData
import com.otaliastudios.cameraview.livedata.RecordPauseLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.videoio.VideoWriter
import java.util.concurrent.CountDownLatch

class AviMatEncoder constructor(
    private val surface: Surface,
    internal val result: VideoResult.Stub
) {

    val fps = FpsLiveData.get()
    val pause = RecordPauseLiveData.get()

    init {
        LogPlus.w("当前的帧率==>${result.videoFrameRate}")
    }

    /**
     * Opened lazily on first use inside the loop, with the same capped rate that start computes.
     */
    private val videoWriter by lazy {
        VideoWriter(
            result.file.absolutePath,
            VideoWriter.fourcc('M', 'J', 'P', 'G'),
            (fps.value ?: 15).coerceAtMost(result.videoFrameRate),
            Size(result.size.width.toDouble(), result.size.height.toDouble())
        )
    }
    private val mat by lazy { Mat() }
    private val scrBitmap by lazy {
        Bitmap.createBitmap(
            result.size.width,
            result.size.height,
            Bitmap.Config.ARGB_8888
        )
    }
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    var recordJob: Job? = null

    fun start() {
        recordJob = GlobalScope.launch(Dispatchers.IO) {

            // For example, fps 15 and a result rate of 30 give 15, so frames are spaced 1000 / 15
            // = 66 ms apart.
            val fpsDefault = (fps.value ?: 15).coerceAtMost(result.videoFrameRate)
            // Interval between frames in milliseconds
            val defaultFps = 1000L / fpsDefault

            var index = 0
            var firstTime = SystemClock.elapsedRealtime()
            var isFirst = true
            while (true) {
                if (!isFirst) {
                    // Counts frames after the first one; every fpsDefault frames it logs how long
                    // they took, about one second when pacing holds.
                    index++
                    if (index % fpsDefault == 0) {
                        LogPlus.w("${fpsDefault}帧花费时间==>${SystemClock.elapsedRealtime() - firstTime}")
                        firstTime = SystemClock.elapsedRealtime()
                    }
                }
                isFirst = false

                // Cancellation is only noticed here, so the frame in progress always finishes
                // first.
                if (!isActive) break

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val startTime = SystemClock.elapsedRealtime()

                    if (surface.isValid) {
                        // The copy finishes on the main thread; the bitmap is read once it is done.
                        val copied = CountDownLatch(1)
                        PixelCopy.request(surface, scrBitmap, {
                            copied.countDown()
                        }, handler)
                        // Blocks this IO thread until the main thread runs the copy callback.
                        copied.await()

                        Utils.bitmapToMat(scrBitmap, mat)

                        // While paused, frames are still copied and paced but not written.
                        if (pause.value != true) videoWriter.write(mat)

                        val cutTime = SystemClock.elapsedRealtime() - startTime

                        LogPlus.i("bitmap转Mat花费===>${cutTime}")

                        // Sleeps what is left of the slot, less 4 ms: a 20 ms capture in a 66 ms
                        // slot sleeps 42 ms, and a capture of 62 ms or more does not sleep.
                        if (defaultFps - cutTime > 4) Thread.sleep(defaultFps - cutTime - 4)
                    } else {
                        // Releases the writer and ends the recording, so the file written so far is
                        // closed and the matrix and bitmap are released after the loop.
                        videoWriter.release()
                        LogPlus.e("Surface isn't valid")
                        break
                    }
                } else {
                    // PixelCopy needs API 24, so older devices end on the first pass.
                    videoWriter.release()
                    LogPlus.e("当前功能只支持android7.0以上版本")
                    break
                }
            }

            // Runs after every break, whether the loop was cancelled or stopped on its own.
            videoWriter.release()
            mat.release()
            scrBitmap.recycle()

            LogPlus.e("关闭AVI录像了")
        }
    }

    fun stopAviRecord() {
        recordJob?.cancel()
    }
}
