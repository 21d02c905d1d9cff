/*
 * Called by AsyncMediaTask.deliverResult on the main thread with the finished list, unless the
 * task was cancelled.
 */
package callback;

import com.ralroza.screenrecorder.model.MediaDetail;

import java.util.List;

/**
 * Receives the list a media loader built, on the main thread.
 */
public interface MediaCallback {
    void onMediaLoaded(List<MediaDetail> mediaList);
}
