/*
 * Base for media loaders. A subclass supplies the Runnable that builds the list and calls
 * deliverResult, start() runs that Runnable on a new thread, and deliverResult posts the list to
 * the main looper. cancel() only sets a volatile flag that is checked on the main thread at
 * delivery, so the background work still runs to its end.
 */
package app.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralroza.screenrecorder.model.MediaDetail;

import callback.MediaCallback;

import java.util.List;

/**
 * Runs a media query on a background thread and posts its list to the callback on the main
 * thread. A cancelled task delivers nothing.
 */
public abstract class AsyncMediaTask {
    public final Context mContext;
    public final MediaCallback mCallback;
    public volatile boolean mCancelled;

    public AsyncMediaTask(Context context, MediaCallback callback) {
        // The application context is kept so a task that outlives its activity does not hold that
        // activity.
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    public abstract Runnable createRunnable();

    public AsyncMediaTask start() {
        new Thread(createRunnable()).start();
        return this;
    }

    public void cancel() {
        mCancelled = true;
    }

    public void deliverResult(List<MediaDetail> list) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mCancelled) {
                mCallback.onMediaLoaded(list);
            }
        });
    }

    /**
     * The header's name is the item's day. It holds no dot, as the adapter cuts names at the last
     * dot.
     */
    public MediaDetail createDateHeader(MediaDetail detail) {
        return MediaDetail.fromName(MediaUtils.formatDate("EEEE, d MMMM yyyy", detail.getLastModified()));
    }
}
