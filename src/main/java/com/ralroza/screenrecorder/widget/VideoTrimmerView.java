/*
 * Connects a VideoView to a RangeSeekBarView and a ProgressBarView. Handle percentages become
 * start and end times in ms through the video's duration, and dragging a handle pauses the video
 * and seeks it. While playing, a self-reposting Runnable polls the position every 100 ms, updates
 * the bar, and pauses and rewinds at endPosition. On prepare, the duration is read, the range
 * converted, the frame strip decoded on a worker thread and the listener told. The listener must
 * be set before the video loads, because prepare and error call it directly.
 */
package com.ralroza.screenrecorder.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.ralroza.screenrecorder.R;

import app.recorder.ui.TrimHandle;

/**
 * Plays a video above a strip of its frames, with two handles on the strip that choose the range
 * to keep and a bar that shows the range and the playback position. A tap on the video plays or
 * pauses; playback runs from the start handle and stops at the end handle. Positions are in ms.
 */
public class VideoTrimmerView extends LinearLayout implements RangeSeekBarView.OnRangeChangeListener {
    public final VideoView videoView;
    public final ImageView framesView;
    public final RangeSeekBarView rangeSeekBar;
    public final ProgressBarView progressBar;
    /**
     * A single Runnable instance lets removeCallbacks find and drop a pending tick.
     */
    public final Runnable progressUpdate = this::updateProgress;
    public OnVideoListener videoListener;
    public Uri uri;
    /**
     * Stays 0 until onPrepared, so every position computed before then is 0.
     */
    public int duration;
    public int startPosition;
    public int endPosition;

    public VideoTrimmerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_video_trimmer, this);
        videoView = findViewById(R.id.video_view);
        framesView = findViewById(R.id.iv_frames);
        rangeSeekBar = findViewById(R.id.range_seek_bar);
        progressBar = findViewById(R.id.progress_bar_view);
        // The bar is added first, so it hears each range change before this view does.
        rangeSeekBar.addOnRangeChangeListener(progressBar);
        rangeSeekBar.addOnRangeChangeListener(this);
        // The strip and the bar span the handles' track, so percentages line up on all three.
        int inset = TrimHandle.getHandleWidth(rangeSeekBar.handles);
        for (View view : new View[]{framesView, progressBar}) {
            // The params objects are edited in place, before the first layout pass reads them.
            MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = inset;
            params.rightMargin = inset;
        }
        videoView.setOnPreparedListener(this::onPrepared);
        videoView.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and doesn't go on to completion.
            videoListener.onVideoError(what, extra);
            return true;
        });
        videoView.setOnClickListener(v -> togglePlayback());
    }

    public void setOnVideoListener(OnVideoListener listener) {
        videoListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        videoView.setVideoURI(uri);
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public void pausePlayback() {
        videoView.pause();
        // Dropping the pending tick stops the polling until playback starts again.
        removeCallbacks(progressUpdate);
    }

    public void togglePlayback() {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            videoView.start();
            // The first tick runs on the next pass of the UI loop, and each tick then schedules
            // the next one.
            post(progressUpdate);
        }
    }

    /**
     * The range is read from the handles, which may have moved before the video was ready.
     */
    public void onPrepared(MediaPlayer mp) {
        duration = videoView.getDuration();
        // For example, a 60000 ms video with values {25, 75} gives a start of 15000 and an end of
        // 45000.
        setPosition(0, rangeSeekBar.values[0]);
        setPosition(1, rangeSeekBar.values[1]);
        // Shows the first kept frame before any playback.
        videoView.seekTo(startPosition);
        loadFrames();
        videoListener.onVideoPrepared();
    }

    /**
     * Reports the position while playing and stops at the end of the range, going back to its
     * start; a video that stopped by itself is handled the same way.
     */
    public void updateProgress() {
        int position = videoView.getCurrentPosition();
        // A stopped player also reaches here, for instance at the video's natural end, and is
        // rewound to the range start.
        if (!videoView.isPlaying() || position >= endPosition) {
            pausePlayback();
            videoView.seekTo(startPosition);
            return;
        }
        // Progress is a percentage of the whole video rather than of the range, which matches a
        // bar that spans the whole track.
        progressBar.onProgressChanged(duration, position, 100f * position / duration);
        postDelayed(progressUpdate, 100);
    }

    /**
     * Fills the strip with square frames spread evenly over the video. Decoding is slow, so it
     * runs on its own thread; frames the decoder can't give are left blank.
     */
    public void loadFrames() {
        int width = framesView.getWidth();
        int height = framesView.getHeight();
        // Before layout the size is 0. A zero height would also divide by zero when the frames are
        // counted.
        if (width == 0 || height == 0) return;
        new Thread(() -> {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getContext(), uri);
                Bitmap strip = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(strip);
                // The extra frame fills the leftover width. For example, a 650×100 strip gets 7
                // squares at x = 0…600, and the last one shows only 50 px.
                int count = width / height + 1;
                for (int i = 0; i < count; i++) {
                    // Frame i is taken at i/count of the duration, converted to microseconds. For
                    // example, 7 frames of a 70000 ms video come from 0, 10 s … 60 s. CLOSEST_SYNC
                    // returns the nearest key frame, which is quicker but may be off the exact
                    // time.
                    Bitmap frame = retriever.getFrameAtTime(i * duration * 1000L / count,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null)
                        canvas.drawBitmap(ThumbnailUtils.extractThumbnail(frame, height, height), i * height, 0, null);
                }
                retriever.release();
                // The bitmap is handed to the UI thread, because views may only be changed there.
                post(() -> framesView.setImageBitmap(strip));
            } catch (Exception e) {
                // On any failure the strip keeps whatever image it already showed.
                e.printStackTrace();
            }
        }).start();
    }

    public void setPosition(int index, float value) {
        // The cast truncates. For example, a duration of 12345 at 33.3% gives 4110.
        int position = (int) (duration * value / 100);
        if (index == 0) startPosition = position;
        else endPosition = position;
    }

    @Override
    public void onRangeValueChanged(RangeSeekBarView rangeSeekBarView, int index, float value) {
        // Placements made by layout update the times too, though they give 0 until the duration is
        // known.
        setPosition(index, value);
    }

    /**
     * While a handle is dragged the video pauses and shows the frame under it.
     */
    @Override
    public void onRangeStartChanged(RangeSeekBarView rangeSeekBarView, int index, float value) {
        pausePlayback();
        setPosition(index, value);
        videoView.seekTo(startPosition);
    }

    @Override
    public void onRangeEndChanged(RangeSeekBarView rangeSeekBarView, int index, float value) {
        pausePlayback();
        setPosition(index, value);
        videoView.seekTo(endPosition);
    }

    @Override
    public void onRangeTouchUp(RangeSeekBarView rangeSeekBarView, int index, float value) {
        // On release the video shows the start frame again, whichever handle was moved.
        videoView.seekTo(startPosition);
    }

    public interface OnVideoListener {
        void onVideoPrepared();

        void onVideoError(int what, int extra);
    }

    public interface OnProgressListener {
        /**
         * progress is the position in percent of the whole video.
         */
        void onProgressChanged(int duration, int currentPosition, float progress);
    }
}
