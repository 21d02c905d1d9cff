/*
 * Video tab of the media list that also drives screen recording. The floating action button starts
 * a recording through a premium check and a media-projection activity. On API 24 and above, a
 * second button sends pause or resume commands to the recorder service. A broadcast receiver
 * mirrors recording state onto the UI, hiding the list and refresh while active and reloading
 * media on stop. onViewCreated rebuilds the same state from the service's current status, since
 * the receiver only reports later changes.
 */
package com.ralroza.screenrecorder.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.activity.MediaProjectionCreator;
import com.ralroza.screenrecorder.activity.ScreenRecorder;
import com.ralroza.screenrecorder.receiver.RecordingReceiver;
import com.ralroza.screenrecorder.service.ScreenRecorderService;
import com.ralroza.screenrecorder.widget.RotationImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class Videos extends MediaList {
    public RotationImageView recordingView;
    public FloatingActionButton pauseButton;

    /**
     * Each callback sets the full UI state for its phase, so callbacks arriving in any order leave
     * a consistent screen.
     */
    public final RecordingReceiver recordingReceiver = new RecordingReceiver() {
        @Override
        public void onRecordingPause() {
            // The pause button is only used on API 24 (N) and above; older versions never show it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pauseButton.setVisibility(View.VISIBLE);
                // While paused the button shows the record icon, and tapping it sends the resume
                // command.
                pauseButton.setImageResource(R.drawable.ic_record);
            }
            fab.setImageResource(R.drawable.ic_menu_stop);
            recordingView.setVisibility(View.VISIBLE);
            // Rotation stops but the view stays visible, marking a paused rather than finished
            // recording.
            recordingView.stopRotation();
            tvEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        }

        @Override
        public void onRecordingStart() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_pause);
            }
            fab.setImageResource(R.drawable.ic_menu_stop);
            recordingView.setVisibility(View.VISIBLE);
            recordingView.startRotation();
            tvEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        }

        @Override
        public void onRecordingStop() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pauseButton.setVisibility(View.GONE);
            }
            fab.setImageResource(R.drawable.ic_record);
            recordingView.stopRotation();
            recordingView.setVisibility(View.GONE);
            // Reloads the list so it is rebuilt once recording ends, instead of restoring the
            // hidden views directly.
            loadMedia();
        }
    };

    @Override
    public int getMediaType() {
        return 0;
    }

    public final void startScreenRecording(boolean purchased) {
        // Opens MediaProjectionCreator with ScreenRecorder as the activity to continue with once
        // projection is set up.
        startActivity(MediaProjectionCreator.createIntent(activity, ScreenRecorder.class));
    }

    public final void onRecordButtonClick(View v) {
        // startScreenRecording runs as the callback of the premium check.
        proHelper.checkPremium(false, this::startScreenRecording);
    }

    public final void onPauseButtonClick(View v) {
        // COMMAND_PAUSE_RECORDING is sent while recording and COMMAND_START_RECORDING while paused.
        // When idle, nothing is sent.
        if (ScreenRecorderService.isRecording()) {
            Intent intent = new Intent(activity, ScreenRecorderService.class);
            intent.putExtra(ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_PAUSE_RECORDING);
            activity.startService(intent);
        } else if (ScreenRecorderService.isPaused()) {
            Intent intent = new Intent(activity, ScreenRecorderService.class);
            intent.putExtra(ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_START_RECORDING);
            activity.startService(intent);
        }
    }

    @Override
    public void onDestroyView() {
        recordingReceiver.unregister(activity);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recordingView = view.findViewById(R.id.recording_view);
        pauseButton = view.findViewById(R.id.btn_pause);

        // Restores the active-recording look when the view is created mid-recording or mid-pause;
        // the idle state keeps the layout defaults.
        if (!ScreenRecorderService.isIdle()) {
            fab.setImageResource(R.drawable.ic_menu_stop);
            refreshLayout.setEnabled(false);
            recordingView.setVisibility(View.VISIBLE);
            // The rotation runs only while recording, so a paused session shows a still view.
            if (ScreenRecorderService.isRecording()) {
                recordingView.startRotation();
            }
        }
        fab.setOnClickListener(this::onRecordButtonClick);

        // Mirrors the receiver's button states for the status at creation time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pauseButton.setOnClickListener(this::onPauseButtonClick);
            if (ScreenRecorderService.isPaused()) {
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_record);
            } else if (ScreenRecorderService.isRecording()) {
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_pause);
            } else if (ScreenRecorderService.isIdle()) {
                pauseButton.setVisibility(View.GONE);
            }
        }

        // Registered after the UI is restored, so later broadcasts override the initial state;
        // onDestroyView unregisters it.
        recordingReceiver.register(activity);
    }
}
