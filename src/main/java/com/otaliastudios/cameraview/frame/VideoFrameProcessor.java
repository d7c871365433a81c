package com.otaliastudios.cameraview.frame;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

// 视频帧处理器
public interface VideoFrameProcessor {

    /**
     * Called on a worker thread.
     */
    @WorkerThread
    void process(@NonNull Frame frame, int index);


}
