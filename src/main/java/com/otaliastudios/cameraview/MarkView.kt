/*
 * Draws the entries of a shared watermark map into off-screen bitmaps and shows the result in this
 * image view on a timer. The bitmap pair is sized from the view's layout and only exists when the
 * view is built with XML attributes. setLifecycleOwner must be called for ON_RESUME to start the
 * timer flow. ON_PAUSE or detaching cancels it. Each tick redraws one bitmap and posts it to the
 * UI thread.
 */
package com.otaliastudios.cameraview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.otaliastudios.cameraview.entity.WarterMarkBean
import com.otaliastudios.cameraview.livedata.MarkMapLiveData
import com.otaliastudios.cameraview.size.Size
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.concurrent.ConcurrentHashMap

class MarkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), LifecycleObserver {

    /**
     * Shared with other code through MarkMapLiveData and read on every redraw, so changes show on
     * the next tick.
     */
    val warterMap: ConcurrentHashMap<String, WarterMarkBean> = MarkMapLiveData.get().value
    var launch: Job? = null
    /**
     * Delay in milliseconds between redraws.
     */
    var rate = 500L
    /**
     * Two buffers used in turn; both stay null when attrs is null, and updateMark then returns
     * null.
     */
    private val bitmapArr = arrayOfNulls<BitmapData>(2)

    init {
        attrs?.run {
            val a = context.obtainStyledAttributes(this, R.styleable.MarkView)
            //刷新频率
            rate = a.getInt(R.styleable.MarkView_refresh_rate, 500).toLong()
            var scale = a.getFloat(R.styleable.MarkView_refresh_scale, 1f)
            post {
                viewTreeObserver.addOnGlobalLayoutListener {
                    // The bitmap size is the measured size times refresh_scale, e.g. 1080x1920
                    // with scale 0.5 gives 540x960.
                    var size = Size((measuredWidth * scale).toInt(), (measuredHeight * scale).toInt())
                    onSizeChangedCallback?.invoke(size)
                    // Both buffers are reallocated only when the size differs from buffer 0. On
                    // the first layout buffer 0 is null, so the test passes.
                    if (bitmapArr[0]?.bitmap?.width != size.width || bitmapArr[0]?.bitmap?.height != size.height) {
                        LogPlus.w("一直变吗?==>$size")
                        bitmapArr[0] = BitmapData(size)
                        bitmapArr[1] = BitmapData(size)
                    }
                }
            }
            a.recycle()
        }
    }

    /**
     * 更新
     * [index] 索引值
     */
    fun updateMark(index: Int): Bitmap? {
        // Draws onto the buffer at index and returns its bitmap. An index outside 0..1 throws.
        val bitmapData = bitmapArr[index]
        bitmapData?.let {
            it.canvas.let { canvas ->
                //清除历史
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                warterMap.entries.forEach {
                    val markBean = it.value
                    if (markBean.bitmap != null) {
                        markBean.bitmap?.let { b -> canvas.drawBitmap(b, markBean.point.x.toFloat(), markBean.point.y.toFloat(), markBean.paint) }
                    } else {
                        // Text entries are split on line breaks. Line h is drawn textsize*h below
                        // point.y, so with textsize 30 the third line sits at y+60.
                        val split = markBean.text.split(Regex("\\r?\\n"))
                        //启动下标
                        var h = 0
                        for (i in split) {
                            canvas.drawText(i, markBean.point.x.toFloat(), markBean.point.y + markBean.textsize * h, markBean.paint)
                            h++
                        }
                    }
                }
            }
        }
        return bitmapData?.bitmap
    }

    var mLifecycle: Lifecycle? = null
    override fun onDetachedFromWindow() {
        launch?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Any previously observed lifecycle is released first, so only one lifecycle drives the timer.
     */
    fun setLifecycleOwner(lifecycleOwner: LifecycleOwner?) {
        if (lifecycleOwner == null) {
            clearLifecycleObserver()
            return
        }
        clearLifecycleObserver()
        mLifecycle = lifecycleOwner.lifecycle
        mLifecycle?.addObserver(this)
    }

    private fun clearLifecycleObserver() {
        mLifecycle?.removeObserver(this)
        mLifecycle = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        LogPlus.w("我来了==>开启")
        post {
            //已在运行则不重复启动
            if(launch?.isActive == true){
                return@post
            }
            // Emits a rising counter every rate ms. launchIn(GlobalScope) runs collection on a
            // default-dispatcher thread rather than the UI thread.
            launch = flow {
                var i = 0
                while (i < Int.MAX_VALUE) {
                    delay(rate)
                    emit(i)
                    i++
                }
            }.onEach {
                // it % 2 switches between the buffers, so each tick draws into the bitmap that was
                // not set on the previous tick.
                val bitmap = updateMark(it % 2)
                // setImageBitmap must run on the UI thread, so it is posted there.
                post { setImageBitmap(bitmap) }
            }.launchIn(GlobalScope)
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        LogPlus.w("我来了==>关闭")
        launch?.cancel()
    }

    var onSizeChangedCallback: ((Size) -> Unit)? = null

    class BitmapData(size: Size) {
        /**
         * ARGB_8888 keeps an alpha channel, so the CLEAR in updateMark leaves the buffer fully
         * transparent.
         */
        val bitmap: Bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas: Canvas = Canvas(bitmap)
    }
}
