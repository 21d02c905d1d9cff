/*
 * Lets the user pick a start and end point on a video and saves that range as a new video file.
 * The video is loaded only after the read permission is granted: onGranted reads the detail from
 * the launching intent into the trimmer view, and the save action appears once the video is
 * prepared. Saving goes through a rename dialog into saveTrimmedVideo, which opens a progress
 * dialog and starts a Transcoder job. While the dialog shows, the screen stays on and a wake lock
 * is held. Completion publishes the file and finishes the activity, while failure or cancel
 * removes the partial output.
 */
package com.ralroza.screenrecorder.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;
import com.ralroza.screenrecorder.widget.VideoTrimmerView;
import com.google.android.material.appbar.MaterialToolbar;

import app.permission.PermissionListener;
import app.permission.PermissionRequester;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Future;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.TranscoderOptions;

import app.recorder.MediaUtils;

import app.recorder.ui.ProgressDialogHelper;
import app.recorder.ui.RenameDialog;

import com.otaliastudios.transcoder.resize.PassThroughResizer;

import com.otaliastudios.transcoder.source.ClipDataSource;
import com.otaliastudios.transcoder.source.UriDataSource;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;
import com.otaliastudios.transcoder.validator.WriteAlwaysValidator;

public class VideoCutter extends AppCompatActivity implements VideoTrimmerView.OnVideoListener, PermissionListener {
    private VideoTrimmerView trimmerView;
    private MediaDetail mediaDetail;
    private PermissionRequester permissionHelper;
    private PowerManager.WakeLock wakeLock;
    private ProgressDialogHelper progressDialog;
    /**
     * Write descriptor for the pending MediaStore entry on Android Q and later; it is closed and
     * cleared on completion or cancel, and stays null when output is written by path.
     */
    private ParcelFileDescriptor outputDescriptor;
    private MenuItem saveMenuItem;
    /**
     * Remembers that the video is prepared, because onVideoPrepared can run before the menu
     * exists.
     */
    private boolean canSave;
    /**
     * Handle of the running transcode, kept so cancelling the progress dialog can interrupt it.
     */
    private Future saveTask;

    /**
     * The detail travels as the "extra_media" extra and is read back in onGranted, not
     * in onCreate.
     */
    public static void launch(Context context, @NonNull MediaDetail mediaDetail) {
        Intent intent = new Intent(context, VideoCutter.class);
        intent.putExtra("extra_media", mediaDetail);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cutter);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        permissionHelper = new PermissionRequester(this);
        permissionHelper.setShowNegativeButton(true);
        // Picks the permission set by platform level: media-video read from Tiramisu, storage read
        // from Q, and storage read plus write below Q, where the output is written by path.
        if (MediaUtils.isAndroidTiramisuOrLater())
            permissionHelper.requestPermissions(this, Manifest.permission.READ_MEDIA_VIDEO);
        else if (MediaUtils.isAndroidQOrLater())
            permissionHelper.requestPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        else
            permissionHelper.requestPermissions(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_cutter, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // Uses canSave so a video prepared before the menu was created still shows the save item.
        saveMenuItem.setVisible(canSave);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_save:
                trimmerView.pausePlayback();
                // The default name is the current title, set in onGranted, plus _cropped; the
                // callback gets the detail whose name, type and path are then used for the output.
                new RenameDialog(this, mediaDetail)
                        .setDefaultName(getTitle() + "_cropped")
                        .setCallback(this::saveTrimmedVideo)
                        .show();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void saveTrimmedVideo(@NonNull MediaDetail mediaDetail) {
        // Positions are milliseconds, as the later conversion to microseconds for ClipDataSource
        // shows.
        int start = trimmerView.getStartPosition();
        int end = trimmerView.getEndPosition();
        int duration = end - start;
        // Rejects ranges under 5000 ms, e.g. start 2000 and end 6000 give 4000 and only show a
        // toast, before any dialog or output is created.
        if (duration < 5000) {
            Toast.makeText(this, R.string.too_small_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Any earlier progress dialog is cancelled and dropped so only one is tracked.
        dismissProgressDialog();
        progressDialog = new ProgressDialogHelper(this);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setCancelable(false);
        // Cancel stops the task and deletes the output; show and dismiss toggle keep-screen-on and
        // the wake lock, so dismissal on success also releases them.
        progressDialog.setOnCancelListener(dialog -> onSaveCancelled(mediaDetail, dialog));
        progressDialog.setOnShowListener(this::onSaveShown);
        progressDialog.setOnDismissListener(this::onSaveAborted);
        // The maximum is the clip length in ms, matching the values sent in onTranscodeProgress.
        progressDialog.setMaxDuration(duration);
        progressDialog.show();

        TranscoderOptions.Builder converter;
        if (MediaUtils.isAndroidQOrLater()) {
            ContentResolver resolver = getContentResolver();
            ContentValues fileValues = new ContentValues();
            fileValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mediaDetail.getName());
            fileValues.put(MediaStore.MediaColumns.MIME_TYPE, mediaDetail.getMimeType());
            fileValues.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaUtils.getRelativeDirectory(this, true));
            // IS_PENDING 1 keeps the new entry hidden from other apps until finalizeOutput clears
            // it.
            fileValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), fileValues);
            // Stores the new row's id, taken from the last segment of the inserted uri, on the
            // output detail.
            mediaDetail.setId(Long.parseLong(uri.getLastPathSegment()));
            try {
                outputDescriptor = resolver.openFileDescriptor(uri, "w", null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // If the descriptor could not be opened, output falls back to the detail's path.
            if (outputDescriptor != null) {
                converter = Transcoder.into(outputDescriptor.getFileDescriptor());
            } else {
                converter = Transcoder.into(mediaDetail.getPath());
            }
        } else {
            converter = Transcoder.into(mediaDetail.getPath());
        }

        // The source is this.mediaDetail, the video being edited, while the output uses the
        // parameter. Clip bounds go from ms to µs, e.g. 2000 to 9500 ms becomes 2,000,000 to
        // 9,500,000. The pass-through resizer keeps the source frame size, and
        // WriteAlwaysValidator makes the library write output even when it could skip transcoding.
        saveTask = converter
                .addDataSource(new ClipDataSource(new UriDataSource(this, this.mediaDetail.getUri()), start * 1000L, end * 1000L))
                .setVideoTrackStrategy(new DefaultVideoStrategy.Builder().addResizer(new PassThroughResizer()).build())
                .setValidator(new WriteAlwaysValidator())
                .setListener(new TranscoderListener() {

                    @Override
                    public void onTranscodeProgress(double progress) {
                        // Progress is a fraction from 0 to 1 scaled to the clip length, e.g. 0.4
                        // of a 7500 ms clip reports 3000.
                        if (progressDialog != null)
                            progressDialog.updateProgress((long) (progress * duration));
                    }

                    @Override
                    public void onTranscodeCompleted(int successCode) {
                        finalizeOutput(mediaDetail);
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception) {
                        // Failure reuses the cancel cleanup, so the dialog closes and the partial
                        // output is removed before the toast.
                        onTranscodeCanceled();
                        Toast.makeText(VideoCutter.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        // Cancelling the dialog also fires onSaveCancelled, which cancels saveTask
                        // and deletes the output as well.
                        if (progressDialog != null)
                            progressDialog.cancel();
                        if (outputDescriptor != null) {
                            try {
                                outputDescriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            outputDescriptor = null;
                        }

                        // Cleanup matches how the output was created: uri-based from Q, file-based
                        // below it.
                        if (MediaUtils.isAndroidQOrLater()) {
                            mediaDetail.deleteUri(VideoCutter.this);
                        } else {
                            mediaDetail.delete(VideoCutter.this);
                        }
                    }
                }).transcode();
    }

    /**
     * Publishes the finished file. From Q it closes the descriptor and clears IS_PENDING so the
     * entry becomes visible; below Q it asks the media scanner to index the path. Both branches
     * end in postSaveSuccess.
     */
    private void finalizeOutput(MediaDetail mediaDetail) {
        if (MediaUtils.isAndroidQOrLater()) {
            if (outputDescriptor != null) {
                try {
                    outputDescriptor.close();
                    outputDescriptor = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ContentValues fileValues = new ContentValues();
            fileValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(mediaDetail.getUri(), fileValues, null, null);
            postSaveSuccess();
        } else {
            MediaScannerConnection.scanFile(this, new String[]{mediaDetail.getPath()}, null, (path, uri) -> onMediaScanned(mediaDetail, path, uri));
        }
    }

    /**
     * Uses cancel, which runs the cancel listener, so a save in progress is also stopped and its
     * output deleted, as happens from onDestroy.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

    private void postSaveSuccess() {
        // The media scanner callback runs off the main thread, so success handling is posted to
        // the UI thread.
        runOnUiThread(this::onSaveSuccess);
    }

    private void onMediaScanned(MediaDetail mediaDetail, String path, Uri uri) {
        if (uri == null) { // the scanner returned no uri, so add the entry manually
            try {
                // The title is the name between the last slash and last dot, e.g.
                // /x/clip_cropped.mp4 gives clip_cropped; a path with no dot throws and is caught
                // below, skipping the insert.
                String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                ContentValues fileValues = new ContentValues();
                fileValues.put(MediaStore.MediaColumns.DATA, path);
                fileValues.put(MediaStore.MediaColumns.TITLE, name);
                fileValues.put(MediaStore.MediaColumns.SIZE, new File(path).length());
                fileValues.put(MediaStore.MediaColumns.MIME_TYPE, mediaDetail.getMimeType());
                fileValues.put(MediaStore.MediaColumns.DURATION, MediaUtils.readDurationFromPath(this, path));
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Success is reported even when the manual insert failed.
        postSaveSuccess();
    }

    private void onSaveSuccess() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(this, R.string.msg_save_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onSaveCancelled(MediaDetail mediaDetail, DialogInterface dialogInterface) {
        if (saveTask != null) {
            // Passing true interrupts the transcode if it is running.
            saveTask.cancel(true);
        }
        if (MediaUtils.isAndroidQOrLater()) {
            mediaDetail.deleteUri(this);
        } else {
            mediaDetail.delete(this);
        }
    }

    private void onSaveShown(DialogInterface dialogInterface) {
        MediaUtils.setKeepScreenOn(this, true);
        acquireWakeLock();
    }

    private void onSaveAborted(DialogInterface dialogInterface) {
        MediaUtils.setKeepScreenOn(this, false);
        releaseWakeLock();
    }

    public void acquireWakeLock() {
        // release any previously held lock first
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wake_lock_" + System.currentTimeMillis());
            // With reference counting off, the single release in releaseWakeLock frees the lock.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the requester can finish the request started in onCreate, including a
        // return from the settings screen.
        permissionHelper.handleSettingsResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the requester can complete the permission request started in onCreate.
        permissionHelper.handlePermissionResult(requestCode);
    }

    @Override
    public void onGranted() {
        mediaDetail = getIntent().getParcelableExtra("extra_media");
        // The title set here also seeds the default name in the rename dialog.
        setTitle(mediaDetail.getNameWithoutExtension());
        trimmerView = findViewById(R.id.time_line);
        trimmerView.setOnVideoListener(this);
        trimmerView.setVideoURI(mediaDetail.getUri());
    }

    @Override
    public void onVideoPrepared() {
        if (saveMenuItem != null)
            saveMenuItem.setVisible(true);
        canSave = true;
    }

    @Override
    public void onDenied() {
        finish();
    }

    @Override
    public void onVideoError(int what, int extra) {
        // Any playback error closes the editor.
        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
