/*
 * Shows a live MJPEG stream fetched over HTTP on a SurfaceView, painting watermarks and a
 * frame-rate label into each frame. Two coroutine jobs share the work: obtainFrame opens the
 * connection and keeps calling readFrame on an MjpegInputStream, and displayMjpeg polls that
 * stream's frameQueue, decodes each JPEG, draws the overlays, scales the frame onto the surface
 * and counts frames and bytes per second. Surface callbacks and the ON_RESUME/ON_PAUSE events
 * start and stop both jobs. mIn, bmp and the holder lock are shared by the jobs, takePhoto and the
 * recorder. init must be called before anything else, because it sets the url and paint and
 * registers both callbacks.
 */
package com.otaliastudios.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.otaliastudios.cameraview.entity.WarterMarkBean
import com.otaliastudios.cameraview.frame.MjpegInputStream
import com.otaliastudios.cameraview.livedata.DataRateLiveData
import com.otaliastudios.cameraview.livedata.MarkMapLiveData
import com.otaliastudios.cameraview.livedata.RecordingLiveData
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.video.VideoRecordEngine
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry

class MjpegView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SurfaceView(context, attrs, defStyle), SurfaceHolder.Callback, LifecycleObserver {
    /**
     * Replaced on every reader run and closed and nulled by onPause. While it is null, the display
     * loop waits.
     */
    private var mIn: MjpegInputStream? = null
    var showFps: Boolean = true
    /**
     * True from surfaceCreated until surfaceDestroyed. While it is false, the display loop skips
     * drawing.
     */
    private var surfaceDone = false
    private lateinit var overlayPaint: Paint

    /**
     * Surface size in pixels, read by destRect. Before layout, init can only copy 0 here, and
     * surfaceChanged later sets the real size.
     */
    private var dispWidth: Int = 0

    private var dispHeight: Int = 0

    /**
     * Must be one of the SIZE_ constants, which destRect compares exactly. Any other value makes
     * destRect return null.
     */
    private var displayMode: Int = 0


    /**
     * Last decoded frame as a mutable ARGB_8888 copy that already carries the overlays. It is
     * reused by takePhoto and as the first frame for record.
     */
    var bmp: Bitmap? = null

    var mLifecycle: Lifecycle? = null

    val warterMap: ConcurrentHashMap<String, WarterMarkBean> = MarkMapLiveData.get().value

    /**
     * Set once per second, for example "25fps". Until the first second has passed it is null, and
     * toString then draws "null".
     */
    var fps: String? = null

    private var url: String? = null
    var mjpegLaunch: Job? = null
    var frameLaunch: Job? = null

    /**
     * Called once per second with the raw byte count of the frames drawn in that second.
     */
    var onStreamLiveCallBack: ((Long) -> Unit)? = null

    /**
     * Called for every drawn frame with the destination size, even when the size has not changed.
     */
    var onSizeChangedCallback: ((Size) -> Unit)? = null

    /**
     * Non-null only between a successful record and stopRecord. The display loop hands it every
     * frame.
     */
    var recordEngine: VideoRecordEngine? = null

    /**
     * When the owner is already resumed, addObserver in setLifecycleOwner brings this observer up
     * to that state, so onResume runs right away.
     */
    fun init(url: String?, lifecycle: LifecycleOwner?) {
        this.url = url
        holder.addCallback(this)
        isFocusable = true
        overlayPaint = Paint()
        overlayPaint.textAlign = Paint.Align.LEFT
        overlayPaint.textSize = 18f
        overlayPaint.typeface = Typeface.DEFAULT
        overlayPaint.color = Color.WHITE
        displayMode = SIZE_BEST_FIT
        dispWidth = width
        dispHeight = height
        setLifecycleOwner(lifecycle)

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Holds the same lock as drawing and takePhoto, so the size cannot change while a frame is
        // being placed. It reads the view's own size, not the parameters.
        synchronized(holder) {
            dispWidth = this.width
            dispHeight = this.height
        }
    }

    /**
     * Stops recording, cancels both jobs and closes the stream. A new surface restarts reading
     * through surfaceCreated, and drawing too while the owner is resumed.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceDone = false
        onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        this.surfaceDone = true
        obtainFrame()
        // onPause cancelled the display loop, so it is restarted here only when the owner is
        // resumed.
        if (mLifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) onResume()
    }

    fun setDisplayMode(mode: Int) {
        displayMode = mode
    }

    private fun obtainFrame() {
        LogPlus.e("我来获取数据流")
        // Keeps to a single reader job.
        if (frameLaunch?.isActive == true) return
        // The connect timeout is 5000 ms. Each readFrame result is emitted. A -1 ends the loop and
        // fails the check below, and that failure, like any connection error, is retried after 500
        // ms with a fresh connection. This repeats until the job is cancelled.
        frameLaunch = flow {
            val url = URL(url)
            val oc: HttpURLConnection = url.openConnection() as HttpURLConnection
            oc.doInput = true
            oc.connectTimeout = 5000
            oc.connect()
            val bis = BufferedInputStream(oc.inputStream)
            // Closes the previous run's stream before replacing it.
            try { mIn?.close() } catch (ignore: IOException) { }
            mIn = MjpegInputStream(bis)
            while (currentCoroutineContext().isActive) {
                val ret = mIn!!.readFrame()
                emit(ret)
                if (ret == -1) {
                    break
                }
            }
        }.onEach {
            check(it >= 0)
        }.flowOn(Dispatchers.IO).retry { delay(500);true }.launchIn(GlobalScope)
    }

    private fun displayMjpeg() {
        var lockedCanvas: Canvas? = null
        mjpegLaunch = flow {
            var fpsWindowStart = System.currentTimeMillis()
            val p = Paint()
            var frameCounter = 0
            var dataRate = 0L
            LogPlus.e("开启录显示===>${mjpegLaunch?.isActive}")
            // Ends only when the job is cancelled.
            while (true) {
                if (!currentCoroutineContext().isActive) {
                    break
                }
                var dest: Rect? = null
                if (!surfaceDone) {
                    LogPlus.e("SurfaceView 未准备好")
                    continue
                }
                val ks = SystemClock.elapsedRealtime()
                if (mIn == null) {
                    delay(500)
                }
                // Waits up to 100 ms for a frame. On a timeout, the loop starts over.
                val frame: ByteArray? = mIn?.frameQueue?.poll(100, TimeUnit.MILLISECONDS)
                LogPlus.i("网络获取帧时间===${SystemClock.elapsedRealtime() - ks}")
                if (frame == null) continue
                val frameStart = SystemClock.elapsedRealtime()
                // A decoded bitmap is immutable, so it is copied into a mutable one that Canvas(b)
                // can draw on. A frame that cannot be decoded throws here, and retry then restarts
                // the loop with its counters reset.
                bmp = BitmapFactory.decodeByteArray(frame, 0, frame.size).copy(Bitmap.Config.ARGB_8888, true)

                LogPlus.i("Bitmap==>${SystemClock.elapsedRealtime() - frameStart}")
                // Emits 0 only so that the check below passes.
                emit(0)

                bmp?.let { b ->

                    dest = destRect(b.width, b.height)
                    val size = Size(dest!!.width(), dest!!.height())
                    onSizeChangedCallback?.invoke(size)

                    // When the surface is not ready, lockCanvas can return null. The overlays are
                    // still painted, but nothing is posted.
                    lockedCanvas = holder.lockCanvas()
                    synchronized(holder) {
                        val hs = SystemClock.elapsedRealtime()
                        val canvas = Canvas(b)
                        // Watermarks and the fps text are painted into the frame bitmap itself,
                        // not onto the screen canvas. That is why srcBitmap and takePhoto,
                        // which both use this bitmap, include them.
                        for (entry in warterMap) {
                            if (entry.value.bitmap != null) {
                                canvas.drawBitmap(
                                    entry.value.bitmap!!,
                                    entry.value.point.x.toFloat(),
                                    entry.value.point.y.toFloat(),
                                    entry.value.paint
                                )
                            } else {
                                //处理多行文字
                                val text = entry.value.text
                                // Each line is moved down by textsize. For y = 40 and textsize =
                                // 20, three lines get baselines at 40, 60 and 80.
                                val lineStrings = text.split("\r?\n".toRegex()).toTypedArray()
                                for ((index, it) in lineStrings.withIndex()) {
                                    canvas.drawText(
                                        it,
                                        entry.value.point.x.toFloat(),
                                        entry.value.point.y.toFloat() + index * entry.value.textsize,
                                        entry.value.paint
                                    )
                                }
                            }
                        }
                        if (showFps) {
                            // Baseline is 20 px from the top and 50 px in from the bitmap's right
                            // edge.
                            canvas.drawText(fps.toString(), b.width - 50.0f, 20f, overlayPaint)
                        }
                        recordEngine?.srcBitmap = b
                        lockedCanvas?.drawBitmap(b, null, dest!!, p)
                        LogPlus.i("绘制时间===>${SystemClock.elapsedRealtime() - hs}")
                    }
                    frameCounter++
                    dataRate += (frame.size)
                    // For example, 25 frames of 40960 bytes in one second set fps to "25fps", post
                    // 1000 (KB) to DataRateLiveData and pass 1024000 to the callback.
                    if ((System.currentTimeMillis() - fpsWindowStart) >= 1000) {
                        fps = "${frameCounter}fps"
                        frameCounter = 0
                        DataRateLiveData.get().postValue(dataRate / 1024)
                        onStreamLiveCallBack?.invoke(dataRate)
                        dataRate = 0
                        fpsWindowStart = System.currentTimeMillis()
                    }
                    // Posts outside the lock, after the counters have been updated.
                    lockedCanvas?.let {
                        holder.unlockCanvasAndPost(it)
                    }
                    LogPlus.i("绘制一帧的时间==>${SystemClock.elapsedRealtime() - frameStart}==网络和绘制总时间=>${SystemClock.elapsedRealtime() - ks}")
                }
            }
        }.onEach {
            check(it >= 0)
        }.flowOn(Dispatchers.IO).retry {
            LogPlus.e("$it")
            true
        }.launchIn(GlobalScope)
    }

    /**
     * Best fit, 640x480 frame on a 1080x1920 surface: the aspect is 1.333, the height is 810 and
     * the result is Rect(0,555,1080,1365). On a 1920x1080 surface the height would be 1440, which
     * is too tall, so the result is 1440x1080 at Rect(240,0,1680,1080). Standard mode keeps the
     * native size and centres it, so the offsets are negative when the frame is larger than the
     * surface.
     */
    private fun destRect(bmw: Int, bmh: Int): Rect? {
        var bmw = bmw
        var bmh = bmh
        var tempx: Int
        var tempy: Int
        if (displayMode == SIZE_STANDARD) {
            tempx = (dispWidth / 2 - bmw / 2)
            tempy = (dispHeight / 2 - bmh / 2)
            return Rect(tempx, tempy, bmw + tempx, bmh + tempy)
        }
        if (displayMode == SIZE_BEST_FIT) {
            val bmasp = bmw.toFloat() / bmh.toFloat()
            bmw = dispWidth
            bmh = (dispWidth / bmasp).toInt()
            if (bmh > dispHeight) {
                bmh = dispHeight
                bmw = (dispHeight * bmasp).toInt()
            }
            tempx = (dispWidth / 2 - bmw / 2)
            tempy = (dispHeight / 2 - bmh / 2)
            return Rect(tempx, tempy, bmw + tempx, bmh + tempy)
        }
        if (displayMode == SIZE_FULLSCREEN) return Rect(
            0,
            0,
            dispWidth,
            dispHeight
        )
        return null
    }

    /**
     * Returns path only when compress reports success. It returns null when no frame exists yet or
     * on any error, but FileOutputStream has already created the file by then.
     */
    fun takePhoto(path: String): String? {
        var fos: OutputStream? = null
        var isSuccess: Boolean? = null
        try {
            val file = File(path)
            fos = FileOutputStream(file)
            // The display loop draws the overlays into bmp under the same lock.
            isSuccess = synchronized(holder) { bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos) }
            LogPlus.e("Bitmap保存图片成功==$isSuccess===>$path")
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (error: OutOfMemoryError) {
            error.printStackTrace()
        } finally {
            try {
                fos?.apply {
                    flush()
                    close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return if (isSuccess == true) path else null
    }

    /**
     * Removes this observer from any earlier lifecycle first, so it observes at most one
     * lifecycle.
     */
    private fun setLifecycleOwner(owner: LifecycleOwner?) {
        if (owner == null) {
            clearLifecycleObserver()
        } else {
            clearLifecycleObserver()
            mLifecycle = owner.lifecycle
            mLifecycle?.addObserver(this)
        }
    }


    private fun clearLifecycleObserver() {
        mLifecycle?.removeObserver(this)
        mLifecycle = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        LogPlus.w("我来了=onResume=>开启")
        holder.addCallback(this)
        // The display loop restarts here after 100 ms. The reader restarts here when the surface
        // was kept, else from surfaceCreated.
        if (surfaceDone) obtainFrame()
        // Runs on the view's handler after 100 ms, and the check keeps to a single display loop.
        postDelayed({
            if (mjpegLaunch?.isActive != true) {
                displayMjpeg()
            }
        }, 100)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // The recorder is stopped before the jobs that feed it are cancelled.
        stopRecord()
        LogPlus.w("我来了=onPause=>关闭")
        this.frameLaunch?.cancel()
        this.mjpegLaunch?.cancel()
        // After this, the display loop waits for the next reader run to set a new stream.
        if (mIn != null) {
            try {
                mIn!!.close()
            } catch (ignore: IOException) {
            }
            mIn = null
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun freeCameraMemory() {
        mjpegLaunch?.cancel()
        frameLaunch?.cancel()
        mIn?.freeCameraMemory()
    }

    /**
     * Returns false if already recording, if the display loop isn't running, if no frame has
     * been decoded yet, or if the engine can't start.
     */
    fun record(path: File): Boolean {
        // Only one recording at a time. The engine is built from the current frame.
        if (recordEngine != null) return false
        if (mjpegLaunch?.isActive == true) {
            bmp?.let {
                recordEngine = VideoRecordEngine(path, 25, it)
                if (recordEngine?.start() != true) {
                    recordEngine = null
                    return false
                }
                // setValue must run on the main thread, so record should be called from it.
                RecordingLiveData.get().value = true
                return true
            }
        }
        return false
    }

    fun stopRecord(): String? {
        // When nothing is recording, this returns null and still sets RecordingLiveData to false,
        // which is why onPause can call it unconditionally.
        val path = recordEngine?.stopRecord()
        RecordingLiveData.get().value = false
        recordEngine = null
        return path
    }

    companion object {
        const val TAG = "MJPEG"
        const val POSITION_UPPER_LEFT = 9
        const val POSITION_UPPER_RIGHT = 3
        const val POSITION_LOWER_LEFT = 12
        const val POSITION_LOWER_RIGHT = 6
        const val SIZE_STANDARD = 1
        const val SIZE_BEST_FIT = 4
        const val SIZE_FULLSCREEN = 8
    }
}
