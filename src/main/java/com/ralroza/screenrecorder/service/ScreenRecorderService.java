/*
 * Runs the screen recorder as a foreground service: it records the screen to MP4 through
 * MediaProjection and MediaRecorder, takes single screenshots through an ImageReader, and manages
 * draggable overlay windows for a control widget, a countdown and a camera preview. Commands
 * arrive as int extras in onStartCommand, sent from notification buttons, the widget, shake
 * gestures and other components, and the screen capture grant travels in the same intent as a
 * result code plus data intent. A static recording state (idle, recording, paused) drives both the
 * notification's RemoteViews and the widget's buttons; start, pause, resume and stop each call
 * updateNotificationState and updateButtonVisibility after changing it. Projection callbacks,
 * virtual display output, screenshot frames and projection release run on a private looper thread
 * started in onCreate. On Android Q and later output goes into MediaStore behind a pending flag,
 * and before Q it goes to a plain file followed by a media scan.
 */
package com.ralroza.screenrecorder.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ralroza.cameraview.CameraView;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.activity.DummyActivity;
import com.ralroza.screenrecorder.activity.MainActivity;
import com.ralroza.screenrecorder.activity.MediaActionDialog;
import com.ralroza.screenrecorder.activity.MediaProjectionCreator;
import com.ralroza.screenrecorder.activity.ScreenCapture;
import com.ralroza.screenrecorder.activity.ScreenRecorder;
import com.ralroza.screenrecorder.model.MediaDetail;
import com.ralroza.screenrecorder.receiver.RebootReceiver;
import com.ralroza.screenrecorder.receiver.RecordingReceiver;
import com.ralroza.screenrecorder.receiver.ScreenOffReceiver;

import app.permission.PermissionRequester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import app.recorder.CountDownController;
import app.recorder.ShakeDetector;
import app.recorder.PrefsManager;
import app.recorder.MediaUtils;

public class ScreenRecorderService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Values of recordingState. STATE_PAUSED is set only by pauseRecording, which does nothing
     * below Android N, so on older devices the state only moves between idle and recording.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_PAUSED = 3;

    /**
     * EXTRA_COMMAND selects the branch in onStartCommand; a missing extra reads as -1 and matches
     * no case, so the intent is ignored. The result code and data extras carry the screen capture
     * grant and are read by startRecording and by the screenshot branch.
     */
    public static final String EXTRA_COMMAND = "extra_command";
    public static final String EXTRA_RESULT_CODE = "recorder_intent_result";
    public static final String EXTRA_RESULT_DATA = "recorder_intent_data";

    /**
     * Each command value is also the request code in createCommandIntent, so every command button
     * gets its own PendingIntent. The fixed request codes 8, 9 and 10 used for the gallery,
     * screenshot and idle record buttons stay clear of the command values 1 to 7.
     * COMMAND_SHOW_FLOATING_WIDGET is private and is reached through launchFloatingWidget.
     */
    public static final int COMMAND_STOP_RECORDING = 1;
    public static final int COMMAND_START_RECORDING = 2;
    public static final int COMMAND_PAUSE_RECORDING = 3;
    public static final int COMMAND_HIDE_NOTIFICATION = 4;
    public static final int COMMAND_SHOW_NOTIFICATION = 5;
    public static final int COMMAND_START_SCREENSHOT = 6;
    private static final int COMMAND_SHOW_FLOATING_WIDGET = 7;

    private static final int NOTIFICATION_ID = 13;
    private static final String CHANNEL_ID = "com.ralroza.screenrecorder.channel";
    /**
     * Pixel threshold used by the widget's touch listener. An up event less than 10 raw pixels
     * from the down point on both axes counts as a tap; anything larger counts as a drag.
     */
    private static final int VALUE_CLICK_ERROR = 10;

    /**
     * Preference keys for overlay positions. Every removeFloatingView call writes them, and they
     * are read back each time the overlay is shown again. FLOATING_CAMERA_FACING stores the value
     * passed to CameraView.setFacing.
     */
    private static final String FLOATING_WIDGET_LAST_POSITION_X = "floating_widget_last_position_x";
    private static final String FLOATING_WIDGET_LAST_POSITION_Y = "floating_widget_last_position_y";
    private static final String FLOATING_CAMERA_LAST_POSITION_X = "floating_camera_last_position_x";
    private static final String FLOATING_CAMERA_LAST_POSITION_Y = "floating_camera_last_position_y";
    private static final String FLOATING_CAMERA_FACING = "floating_camera_facing";

    /**
     * The state is static, so other components can query it through isIdle, isRecording and
     * isPaused without binding. It outlives the instance, which is why onDestroy and
     * resetStateIfNotRunning reset it.
     */
    public static int recordingState = STATE_IDLE;

    /**
     * Cached lazily by getNotificationManager; read it through that getter, because the field
     * stays null until the first call.
     */
    public NotificationManager notificationManager;
    public boolean isForeground;
    public boolean channelCreated;
    /**
     * One RemoteViews shared by every notification build. updateNotificationState changes its
     * images and click intents in place, and createNotification wraps it again, so each posted
     * notification shows the latest edits.
     */
    public RemoteViews notificationView;

    // widget
    public ImageView recordButton, stopButton, pauseButton;
    /**
     * The visibility of this panel is the widget's expanded or collapsed state, read by the touch
     * listener, onControlClick and updateButtonVisibility to decide the widget's alpha.
     */
    public LinearLayout actionButtons;
    public WindowManager windowManager;
    /**
     * Its x and y are the widget's live position. ACTION_MOVE changes them during a drag, and
     * removeFloatingView saves them to preferences.
     */
    public WindowManager.LayoutParams widgetLayoutParams;
    public View floatingWidget;

    // camera
    public WindowManager.LayoutParams cameraLayoutParams;
    public View cameraContainer;
    public CameraView cameraView;

    // capture screen
    public MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection;
    public MediaRecorder mediaRecorder;
    public VirtualDisplay virtualDisplay;
    /**
     * Set only on Q and later while a recording is open. The recorder writes through this
     * descriptor's file descriptor, so it must stay open until stopRecording, or releaseRecorder
     * after a failure, closes it.
     */
    public ParcelFileDescriptor outputDescriptor;
    /**
     * Bound to the looper thread started in onCreate and assigned from inside that thread.
     * Projection callbacks, both kinds of virtual display, the screenshot ImageReader and
     * releaseProjection all run on it.
     */
    public Handler handler;

    /**
     * The current recording's output. startRecording sets it; stopRecording, onVideoScanned and
     * onRecordingFailed read it. Screenshots use a local MediaDetail of their own instead.
     */
    public MediaDetail mediaDetail;

    // countdown
    public CountDownController countDownController;
    /**
     * The start command being counted down. The countdown's finish callback reads this field when
     * it fires, not when the callback was built. A second start command during a countdown
     * therefore replaces the intent the recording will use.
     */
    public Intent countDownIntent;
    public View countDownView;
    public WindowManager.LayoutParams countDownLayoutParams;

    /**
     * startRecording registers this only when stop-on-screen-off is enabled (default true). The
     * preference is checked again when the screen goes off, and an idle service is left alone.
     */
    public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver() {
        @Override
        public void onScreenOff(Context context) {
            if (PrefsManager.getInstance(context).getBoolean(getString(R.string.key_stop_on_screen_off), true)) {
                if (!isIdle()) {
                    stopRecording();
                }
            }
        }
    };

    /**
     * Registered for every recording, whatever the preferences, and unregistered in stopRecording.
     * It stops any recording that is not idle.
     */
    public final RebootReceiver rebootReceiver = new RebootReceiver() {
        @Override
        public void onReboot(Context context) {
            if (!isIdle()) {
                stopRecording();
            }
        }
    };

    // shake to capture
    public ShakeDetector shakeDetector;

    @Override
    public void onCreate() {
        super.onCreate();
        PrefsManager.getInstance(this).registerPreferenceListener(this);

        // Looper.loop blocks, so this thread keeps serving handler until onDestroy quits its
        // looper.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
            }
        }.start();

        // The gallery and screenshot buttons keep the same intents for the service's lifetime; the
        // record and stop buttons depend on state and are set in updateNotificationState. On
        // Android S and later a mutability flag is required, so FLAG_MUTABLE is added there.
        notificationView = new RemoteViews(getPackageName(), R.layout.notification_remote_view);
        notificationView.setOnClickPendingIntent(R.id.btn_gallery,
                PendingIntent.getActivity(this, 8, new Intent(getApplicationContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        VERSION.SDK_INT >= VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
        notificationView.setOnClickPendingIntent(R.id.btn_screenshot,
                PendingIntent.getActivity(this, 9, MediaProjectionCreator.createIntent(this, ScreenCapture.class),
                        VERSION.SDK_INT >= VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
        // Close is wired through createCommandIntent, so it arrives as COMMAND_HIDE_NOTIFICATION
        // in onStartCommand.
        notificationView.setOnClickPendingIntent(R.id.btn_close, createCommandIntent(COMMAND_HIDE_NOTIFICATION));
        // Besides setting the idle buttons, this calls startForeground, so the service enters the
        // foreground during onCreate, before any command is handled.
        updateNotificationState();

        // The widget is shown before updateButtonVisibility runs, because that method returns
        // early unless the widget is attached to a window.
        setFloatingWidgetVisible(PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true));
        updateButtonVisibility();
        updateShakeDetector();
    }

    @Override
    public void onDestroy() {
        PrefsManager.getInstance(this).unregisterPreferenceListener(this);
        releaseShakeDetector();
        releaseRecorder();
        // Quit safely, so the projection release that releaseRecorder just posted still runs.
        handler.getLooper().quitSafely();
        recordingState = STATE_IDLE;
        removeFloatingView(floatingWidget);
        removeFloatingView(countDownView);
        removeFloatingView(cameraContainer);

        // stopForeground(true) also removes the notification. When the service is not in the
        // foreground, the notification is cancelled by its id instead.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        } else {
            getNotificationManager().cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    /**
     * Binding is not supported; other components talk to the service only through start commands
     * and the static state queries.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // On Q and later output goes through MediaStore and no storage permission is checked.
            // Below Q, recording, pause, stop and screenshot commands are silently ignored without
            // WRITE_EXTERNAL_STORAGE, while the widget and notification commands still work.
            final boolean hasExternalPermission = VERSION.SDK_INT >= VERSION_CODES.Q
                    || PermissionRequester.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            switch (intent.getIntExtra(EXTRA_COMMAND, -1)) {
                case COMMAND_SHOW_FLOATING_WIDGET:
                    if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true)) {
                        setFloatingWidgetVisible(true);
                        updateButtonVisibility();
                    }
                    break;
                // Idle starts a recording, either after a countdown or at once. Paused resumes. A
                // start command while already recording does nothing.
                case COMMAND_START_RECORDING:
                    if (hasExternalPermission) {
                        if (isIdle()) {
                            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_countdown_before_start), true)) {
                                // The countdown's layout params and view are built once and
                                // reused. addFloatingView detaches the view first, so adding it
                                // again during a running countdown does not throw.
                                if (countDownLayoutParams == null) {
                                    countDownLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                    countDownLayoutParams.gravity = Gravity.CENTER;
                                }
                                if (countDownView == null) {
                                    countDownView = LayoutInflater.from(this).inflate(R.layout.floating_count_down, null, false);
                                }
                                addFloatingView(countDownView, countDownLayoutParams);

                                // The controller is created once. On later commands the running
                                // countdown is cancelled before the count is reset and started
                                // again.
                                if (countDownController == null) {
                                    countDownController = new CountDownController(
                                            countDownView.findViewById(R.id.tv_count_down),
                                            () -> onCountDownFinished(countDownIntent));
                                } else {
                                    countDownController.cancel();
                                }
                                // The count comes from a string preference, default "3". A
                                // non-numeric value skips setCount and only prints the stack
                                // trace, and the countdown still starts.
                                try {
                                    countDownController.setCount(Integer.parseInt(
                                            PrefsManager.getInstance(this).getString(getString(R.string.key_countdown_value), "3")));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // Must be set before start(), so that the finish callback reads
                                // this command's intent.
                                countDownIntent = intent;
                                countDownController.start();
                            } else {
                                // With the countdown turned off, a countdown still running from an
                                // earlier command is cancelled so it can't start a second
                                // recording.
                                if (countDownController != null) {
                                    countDownController.cancel();
                                }
                                startRecording(intent);
                            }
                        } else if (isPaused()) {
                            resumeRecording();
                        }
                    }
                    break;
                case COMMAND_PAUSE_RECORDING:
                    if (hasExternalPermission && isRecording()) {
                        pauseRecording();
                    }
                    break;
                case COMMAND_STOP_RECORDING:
                    if (hasExternalPermission && !isIdle()) {
                        stopRecording();
                    }
                    break;
                case COMMAND_START_SCREENSHOT:
                    if (hasExternalPermission) {
                        // A fresh projection is needed when idle or when none is held. If this
                        // intent carries the grant, it is used right away and the capture stops
                        // the projection afterwards. Otherwise the ScreenCapture activity is
                        // launched to ask for the grant.
                        if (isIdle() || mediaProjection == null) {
                            if (intent.hasExtra(EXTRA_RESULT_CODE) && intent.hasExtra(EXTRA_RESULT_DATA)) {
                                Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
                                mediaProjection = getProjectionManager().getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, -1), data);
                                startCapture(true);
                            } else {
                                startActivity(MediaProjectionCreator.createIntent(this, ScreenCapture.class));
                            }
                        } else {
                            // A recording already holds a projection, so the capture mirrors
                            // through it. Passing false makes saveScreenshot leave that projection
                            // running.
                            startCapture(false);
                        }
                    }
                    break;
                case COMMAND_HIDE_NOTIFICATION:
                    // Same teardown as in onDestroy: leaving the foreground removes the
                    // notification, otherwise it is cancelled by id.
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    } else {
                        getNotificationManager().cancel(NOTIFICATION_ID);
                    }
                    break;
                case COMMAND_SHOW_NOTIFICATION:
                    if (isForeground) {
                        getNotificationManager().notify(NOTIFICATION_ID, createNotification());
                    } else {
                        // The typed startForeground exists from Q. Q declares media projection,
                        // and R and later also declare camera for the floating preview. Below Q
                        // the untyped call is used.
                        if (VERSION.SDK_INT >= VERSION_CODES.R) {
                            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
                        } else if (VERSION.SDK_INT >= VERSION_CODES.Q) {
                            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                        } else {
                            startForeground(NOTIFICATION_ID, createNotification());
                        }
                        isForeground = true;
                    }
                    break;
            }
        }
        // If the process is killed, the system does not recreate the service just to deliver a
        // null intent. The null check above still guards any start without an intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only two keys matter here. The widget key shows or hides the overlay and then refreshes
        // the buttons for the current state; the shake key restarts or drops the detector.
        if (key.equals(getString(R.string.key_show_floating_button))) {
            setFloatingWidgetVisible(PrefsManager.getInstance(this).getBoolean(key, true));
            updateButtonVisibility();
        } else if (key.equals(getString(R.string.key_shake))) {
            updateShakeDetector();
        }
    }

    /**
     * Mode "0" turns shaking off and drops the detector. Any other mode reuses one detector and
     * calls start on each change. onShake reads the mode again on every shake, so switching
     * between "1" and "2" needs no restart.
     */
    public final void updateShakeDetector() {
        String mode = PrefsManager.getInstance(this).getString(getString(R.string.key_shake), "0");
        if (!mode.equals("0")) {
            if (shakeDetector == null) {
                shakeDetector = new ShakeDetector(this, this::onShake);
            }
            shakeDetector.start();
        } else {
            releaseShakeDetector();
        }
    }

    /**
     * Mode "1" resumes a paused recording by sending a start command to this service, and
     * otherwise opens the ScreenRecorder flow. Mode "2" opens the ScreenCapture flow. The device
     * vibrates after any mode, including one without a case.
     */
    public final void onShake() {
        String mode = PrefsManager.getInstance(this).getString(getString(R.string.key_shake), "0");
        switch (mode) {
            case "1":
                if (isPaused()) {
                    startService(new Intent(getApplicationContext(), ScreenRecorderService.class)
                            .putExtra(EXTRA_COMMAND, COMMAND_START_RECORDING));
                } else {
                    startActivity(MediaProjectionCreator.createIntent(this, ScreenRecorder.class));
                }
                break;
            case "2":
                startActivity(MediaProjectionCreator.createIntent(this, ScreenCapture.class));
                break;
        }
        vibrateDevice();
    }

    /**
     * Called by the CountDownController when the count ends, with the intent stored in
     * countDownIntent at that moment.
     */
    public final void onCountDownFinished(Intent intent) {
        startRecording(intent);
    }

    /**
     * Cached lazily, like the notification and window manager getters below. Callers should use
     * these getters rather than the raw fields, which start out null.
     */
    public MediaProjectionManager getProjectionManager() {
        if (projectionManager == null) {
            projectionManager = (MediaProjectionManager) getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
        }
        return projectionManager;
    }

    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    public final Notification createNotification() {
        // channelCreated keeps the channel from being created again on every notification update.
        // The flag lives in the instance, so each new service instance creates the channel once.
        if (VERSION.SDK_INT >= VERSION_CODES.O && !channelCreated) {
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setShowBadge(false);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getNotificationManager().createNotificationChannel(serviceChannel);
            channelCreated = true;
        }

        // PRIORITY_MAX only affects devices below O, which have no channels. From O on, the
        // channel's low importance decides how the notification is shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_menu_videocam)
                .setOngoing(true)
                .setCustomContentView(notificationView)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        return builder.build();
    }

    /**
     * Below Q the output directory is created on disk if missing. On Q and later nothing is
     * created here, because the MediaStore insert with RELATIVE_PATH places the file. The path is
     * the parent directory plus the generated name; the zero fields are filled in later through
     * setId and loadMetadata.
     */
    public final MediaDetail createMediaDetail(boolean video) {
        String name = MediaUtils.createFileName(video);
        File parent = MediaUtils.getOutputDirectory(this, video);
        if (VERSION.SDK_INT < Build.VERSION_CODES.Q && !parent.exists()) {
            parent.mkdirs();
        }
        return new MediaDetail(0L, name, new File(parent, name).getPath(), 0, 0L, 0L);
    }

    /**
     * On S and later the command rides on an activity PendingIntent to DummyActivity; below S it
     * goes straight to this service's onStartCommand. Either way the command value is the request
     * code, so FLAG_UPDATE_CURRENT only replaces an earlier intent for the same command.
     */
    public final PendingIntent createCommandIntent(int command) {
        return VERSION.SDK_INT >= VERSION_CODES.S ? PendingIntent.getActivity(this, command,
                new Intent(getApplicationContext(), DummyActivity.class)
                        .putExtra(EXTRA_COMMAND, command),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(this, command, new Intent(getApplicationContext(),
                        ScreenRecorderService.class)
                        .putExtra(EXTRA_COMMAND, command),
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    public final void updateNotificationState() {
        // From N on there are separate record, pause and stop controls. While idle, the stop slot
        // shows the launcher icon and gets a null click intent, so tapping it does nothing.
        if (VERSION.SDK_INT >= VERSION_CODES.N) {
            switch (recordingState) {
                case STATE_IDLE:
                    notificationView.setImageViewResource(R.id.btn_stop, R.mipmap.ic_launcher_round);
                    notificationView.setImageViewResource(R.id.btn_record, R.drawable.ic_record);
                    notificationView.setOnClickPendingIntent(R.id.btn_stop, null);
                    notificationView.setOnClickPendingIntent(R.id.btn_record,
                            PendingIntent.getActivity(this, 10, MediaProjectionCreator.createIntent(this, ScreenRecorder.class),
                                    VERSION.SDK_INT >= VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
                    break;
                case STATE_RECORDING:
                    notificationView.setImageViewResource(R.id.btn_stop, R.drawable.ic_stop);
                    notificationView.setImageViewResource(R.id.btn_record, R.drawable.ic_pause);
                    notificationView.setOnClickPendingIntent(R.id.btn_record, createCommandIntent(COMMAND_PAUSE_RECORDING));
                    notificationView.setOnClickPendingIntent(R.id.btn_stop, createCommandIntent(COMMAND_STOP_RECORDING));
                    break;
                case STATE_PAUSED:
                    notificationView.setImageViewResource(R.id.btn_stop, R.drawable.ic_stop);
                    notificationView.setImageViewResource(R.id.btn_record, R.drawable.ic_record);
                    notificationView.setOnClickPendingIntent(R.id.btn_record, createCommandIntent(COMMAND_START_RECORDING));
                    notificationView.setOnClickPendingIntent(R.id.btn_stop, createCommandIntent(COMMAND_STOP_RECORDING));
                    break;
            }
        } else {
            // Below N there is no pause, so a single button switches between record and stop.
            // STATE_PAUSED can't occur here because pauseRecording does nothing on these versions.
            switch (recordingState) {
                case STATE_IDLE:
                    notificationView.setImageViewResource(R.id.btn_record, R.drawable.ic_record);
                    notificationView.setOnClickPendingIntent(R.id.btn_record,
                            PendingIntent.getActivity(this, 10, MediaProjectionCreator.createIntent(this, ScreenRecorder.class),
                                    VERSION.SDK_INT >= VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
                    break;
                case STATE_RECORDING:
                    notificationView.setImageViewResource(R.id.btn_record, R.drawable.ic_stop);
                    notificationView.setOnClickPendingIntent(R.id.btn_record, createCommandIntent(COMMAND_STOP_RECORDING));
                    break;
            }
        }

        // Posting again with the same id replaces the visible notification with the edited
        // RemoteViews. The first call instead makes the service foreground, which onCreate relies
        // on.
        if (isForeground) {
            getNotificationManager().notify(NOTIFICATION_ID, createNotification());
        } else {
            if (VERSION.SDK_INT >= VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
            } else if (VERSION.SDK_INT >= VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, createNotification());
            }
            isForeground = true;
        }
    }

    public final void setShowTouches(boolean visible) {
        // The setting is written only when the app targets a level below M or the device runs
        // below M. In any other case this returns without touching it.
        if (getApplicationContext().getApplicationInfo().targetSdkVersion >= VERSION_CODES.M) {
            if (VERSION.SDK_INT >= VERSION_CODES.M) {
                return;
            }
        }

        try {
            Settings.System.putInt(getContentResolver(),
                    "show_touches", visible ? 1 : 0);
        } catch (Exception e) {
            // If the write fails, the show-touches preference is switched off, so later start,
            // pause and stop calls skip it.
            PrefsManager.getInstance(this).putBoolean(getString(R.string.key_show_touches), false);
        }
    }

    public final void setFloatingWidgetVisible(boolean visible) {
        // Without overlay permission on M and later this returns in both directions, so it neither
        // adds nor removes the widget.
        if (VERSION.SDK_INT >= VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }

        if (visible) {
            if (widgetLayoutParams == null) {
                widgetLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                widgetLayoutParams.gravity = Gravity.START | Gravity.TOP;
            }

            // The position is restored from preferences on every show, defaulting to (0, 300). It
            // reflects the last value saved by removeFloatingView.
            widgetLayoutParams.x = PrefsManager.getInstance(this).getInt(FLOATING_WIDGET_LAST_POSITION_X, 0);
            widgetLayoutParams.y = PrefsManager.getInstance(this).getInt(FLOATING_WIDGET_LAST_POSITION_Y, 300);

            // The view and its listeners are built only once and reused for each show. closeButton
            // is a local here, so it is passed into onControlClick and captured by the touch
            // listener.
            if (floatingWidget == null) {
                floatingWidget = LayoutInflater.from(this).inflate(R.layout.floating_widget, null, false);
                actionButtons = floatingWidget.findViewById(R.id.ll_action_button);
                recordButton = floatingWidget.findViewById(R.id.btn_record);
                stopButton = floatingWidget.findViewById(R.id.btn_stop);
                pauseButton = floatingWidget.findViewById(R.id.btn_pause);
                ImageView closeButton = floatingWidget.findViewById(R.id.btn_close);
                ImageView galleryButton = floatingWidget.findViewById(R.id.btn_gallery);
                ImageView transparentButton = floatingWidget.findViewById(R.id.btn_floating_view);
                ImageView screenshotButton = floatingWidget.findViewById(R.id.btn_screenshot);
                View.OnClickListener onClickListener = v -> onControlClick(closeButton, v);
                recordButton.setOnClickListener(onClickListener);
                stopButton.setOnClickListener(onClickListener);
                pauseButton.setOnClickListener(onClickListener);
                closeButton.setOnClickListener(onClickListener);
                galleryButton.setOnClickListener(onClickListener);
                screenshotButton.setOnClickListener(onClickListener);
                // The transparent button handles both drag and tap. It returns true for down, move
                // and up so that it receives the whole gesture.
                transparentButton.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX, initialY;
                    private float touchX, touchY;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = widgetLayoutParams.x;
                                initialY = widgetLayoutParams.y;
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                return true;
                            // Tap versus drag is judged from the total offset since ACTION_DOWN.
                            // For example, an offset of 6 pixels across and 4 down is under 10 on
                            // both axes, so it toggles the panel; 15 across is a drag and leaves
                            // the panel as it was. While recording, a collapsed panel dims the
                            // widget to 0.3 alpha and an expanded one restores it.
                            case MotionEvent.ACTION_UP:
                                int xDiff = (int) (event.getRawX() - touchX);
                                int yDiff = (int) (event.getRawY() - touchY);
                                if (Math.abs(xDiff) < VALUE_CLICK_ERROR && Math.abs(yDiff) < VALUE_CLICK_ERROR) {
                                    if (actionButtons.getVisibility() == View.VISIBLE) {
                                        actionButtons.setVisibility(View.GONE);
                                        closeButton.setVisibility(View.GONE);
                                        if (isRecording()) {
                                            floatingWidget.setAlpha(0.3f);
                                        }
                                    } else {
                                        actionButtons.setVisibility(View.VISIBLE);
                                        closeButton.setVisibility(View.VISIBLE);
                                        if (isRecording()) {
                                            floatingWidget.setAlpha(1f);
                                        }
                                    }
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // The new position is the position saved at ACTION_DOWN plus the
                                // whole finger offset, not a sum of steps. For example, starting
                                // at (0, 300) with the finger now 40 right and 25 up gives (40,
                                // 275).
                                widgetLayoutParams.x = initialX
                                        + (int) (event.getRawX() - touchX);
                                widgetLayoutParams.y = initialY
                                        + (int) (event.getRawY() - touchY);
                                getWindowManager().updateViewLayout(floatingWidget, widgetLayoutParams);
                                return true;
                        }
                        return false;
                    }
                });
            }
            addFloatingView(floatingWidget, widgetLayoutParams);
        } else {
            removeFloatingView(floatingWidget);
        }
    }

    /**
     * Any button click collapses an open panel first. While recording, that also dims the widget,
     * the same as a tap on the handle.
     */
    public final void onControlClick(ImageView closeButton, View v) {
        if (actionButtons.getVisibility() == View.VISIBLE) {
            actionButtons.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            if (isRecording()) {
                floatingWidget.setAlpha(0.3f);
            }
        }

        switch (v.getId()) {
            case R.id.btn_record:
                // When paused, record resumes through a start command to this service. Otherwise
                // it opens the ScreenRecorder flow, which is expected to come back with a
                // projection grant.
                if (isPaused()) {
                    startService(new Intent(getApplicationContext(), ScreenRecorderService.class)
                            .putExtra(EXTRA_COMMAND, COMMAND_START_RECORDING));
                } else {
                    startActivity(MediaProjectionCreator.createIntent(this, ScreenRecorder.class));
                }
                break;
            case R.id.btn_screenshot:
                startActivity(MediaProjectionCreator.createIntent(this, ScreenCapture.class));
                break;
            case R.id.btn_pause:
                startService(new Intent(getApplicationContext(), ScreenRecorderService.class)
                        .putExtra(EXTRA_COMMAND, COMMAND_PAUSE_RECORDING));
                break;
            case R.id.btn_stop:
                startActivity(MediaProjectionCreator.createIntent(this, ScreenRecorder.class));
                break;
            case R.id.btn_close:
                // Only the preference is written here. The widget is then hidden by
                // onSharedPreferenceChanged when it fires for this key.
                PrefsManager.getInstance(this).putBoolean(getString(R.string.key_show_floating_button), false);
                break;
            case R.id.btn_gallery:
                startActivity(new Intent(getApplicationContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
        }
    }

    public final void setCameraVisible(boolean visible) {
        if (VERSION.SDK_INT >= VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }

        // Besides overlay permission, a device with no camera at all never shows the preview.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return;
        }

        if (visible) {
            if (cameraLayoutParams == null) {
                cameraLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                cameraLayoutParams.gravity = Gravity.START | Gravity.TOP;
            }

            cameraLayoutParams.x = PrefsManager.getInstance(this).getInt(FLOATING_CAMERA_LAST_POSITION_X, 20);
            cameraLayoutParams.y = PrefsManager.getInstance(this).getInt(FLOATING_CAMERA_LAST_POSITION_Y, 400);

            if (cameraContainer == null) {
                cameraContainer = LayoutInflater.from(this).inflate(R.layout.floating_camera, null, false);
                cameraView = cameraContainer.findViewById(R.id.camera_view);
                ImageView rotateButton = cameraContainer.findViewById(R.id.btn_switch_camera);
                // A front camera makes facing 1 the default and enables the switch button. Without
                // one, the button is hidden and the default is 0. A saved facing from preferences
                // wins in both cases.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    rotateButton.setOnClickListener(this::toggleCameraFacing);

                    cameraView.setFacing(PrefsManager.getInstance(this).getInt(FLOATING_CAMERA_FACING, 1));
                } else {
                    rotateButton.setVisibility(View.GONE);
                    cameraView.setFacing(PrefsManager.getInstance(this).getInt(FLOATING_CAMERA_FACING, 0));
                }
                cameraContainer.findViewById(R.id.btn_close).setOnClickListener(this::closeCamera);
                // The camera window can only be dragged; it has no tap handling. Its position is
                // saved with the widget's in removeFloatingView.
                cameraContainer.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX, initialY;
                    private float touchX, touchY;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = cameraLayoutParams.x;
                                initialY = cameraLayoutParams.y;
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                cameraLayoutParams.x = initialX
                                        + (int) (event.getRawX() - touchX);
                                cameraLayoutParams.y = initialY
                                        + (int) (event.getRawY() - touchY);
                                getWindowManager().updateViewLayout(cameraContainer, cameraLayoutParams);
                                return true;
                        }
                        return false;
                    }
                });
            }
            // The preview starts only if the window was added, so a failed add, such as after
            // permission was revoked, leaves the camera idle.
            if (addFloatingView(cameraContainer, cameraLayoutParams)) {
                cameraView.start();
            }
        } else {
            // cameraView is null if the camera was never shown, so it is checked before stopping.
            if (cameraView != null) {
                cameraView.stop();
            }
            removeFloatingView(cameraContainer);
        }
    }

    public final void toggleCameraFacing(View v) {
        // facing 1 switches to 0, anything else to 1
        cameraView.setFacing(cameraView.getFacing() == 1 ? 0 : 1);
        PrefsManager.getInstance(this).putInt(FLOATING_CAMERA_FACING, cameraView.getFacing());
    }

    /**
     * This only closes the window. The show-camera preference is not changed, so the next resume
     * or new recording shows the preview again.
     */
    public final void closeCamera(View v) {
        cameraView.stop();
        removeFloatingView(cameraContainer);
    }

    /**
     * The view is detached first, so calling this for a view that is already shown re-adds it
     * instead of throwing. It returns false when the window manager rejects the add.
     */
    public final boolean addFloatingView(View view, WindowManager.LayoutParams params) {
        removeFloatingView(view);
        try {
            getWindowManager().addView(view, params);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Both overlay positions are saved on every removal, including removal of the countdown view.
     * removeView on a view that isn't attached throws; that is caught and printed, which lets
     * callers remove without checking first.
     */
    public final void removeFloatingView(View view) {
        try {
            if (widgetLayoutParams != null) {
                PrefsManager.getInstance(this).putInt(FLOATING_WIDGET_LAST_POSITION_X, widgetLayoutParams.x);
                PrefsManager.getInstance(this).putInt(FLOATING_WIDGET_LAST_POSITION_Y, widgetLayoutParams.y);
            }
            if (cameraLayoutParams != null) {
                PrefsManager.getInstance(this).putInt(FLOATING_CAMERA_LAST_POSITION_X, cameraLayoutParams.x);
                PrefsManager.getInstance(this).putInt(FLOATING_CAMERA_LAST_POSITION_Y, cameraLayoutParams.y);
            }
            getWindowManager().removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateButtonVisibility() {
        // The widget may be hidden by its preference, by hide-while-recording or by missing
        // overlay permission. In those cases the buttons are left alone and set again the next
        // time this runs with the widget attached.
        if (floatingWidget == null || floatingWidget.getParent() == null) {
            return;
        }

        if (recordButton == null) {
            return;
        }

        if (VERSION.SDK_INT >= VERSION_CODES.N) {
            switch (recordingState) {
                case STATE_IDLE:
                    recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    floatingWidget.setAlpha(1f);
                    break;
                case STATE_RECORDING:
                    recordButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    // While recording, the widget dims to 0.3 alpha only when its panel is
                    // collapsed, matching the tap handling in the touch listener.
                    if (actionButtons.getVisibility() != View.VISIBLE) {
                        floatingWidget.setAlpha(0.3f);
                    }
                    break;
                case STATE_PAUSED:
                    recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    floatingWidget.setAlpha(1f);
                    break;
            }
        } else {
            pauseButton.setVisibility(View.GONE);
            switch (recordingState) {
                case STATE_IDLE:
                    recordButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    floatingWidget.setAlpha(1f);
                    break;
                case STATE_RECORDING:
                    recordButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    if (actionButtons.getVisibility() != View.VISIBLE) {
                        floatingWidget.setAlpha(0.3f);
                    }
                    break;
            }
        }
    }

    public final void startCapture(boolean stopOnCaptured) {
        try {
            // When hide-while-recording is on, the widget is hidden so it stays out of the
            // screenshot. saveScreenshot restores it afterwards.
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
                setFloatingWidgetVisible(false);
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // Unset, the screen's size stands in, short side first as Settings stores it.
            String preferenceScale = PrefsManager.getInstance(this).getString(getString(R.string.key_resolution),
                    Math.min(screenWidth, screenHeight) + "x" + Math.max(screenWidth, screenHeight));
            String[] preferenceSize = preferenceScale.split("x");
            int width = Integer.parseInt(preferenceSize[0]);
            int height = Integer.parseInt(preferenceSize[1]);

            // The preferred size is stored short side first, so landscape swaps it. For example,
            // "1080x2340" becomes a 2340 by 1080 capture.
            if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                int tmp = width;
                width = height;
                height = tmp;
            }

            // Only one image is buffered, and saveScreenshot reads only the latest one.
            final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
            // createVirtualDisplay throws unless a callback is registered first: on Android 14 for
            // apps that target it, and on hosts that check it whatever the target.
            mediaProjection.registerCallback(new MediaProjection.Callback() {}, handler);
            VirtualDisplay display = mediaProjection.createVirtualDisplay("ScreenCapture",
                    width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, handler);

            final int captureWidth = width;
            final int captureHeight = height;
            // Copies of width and height are made final for the lambda. Frames are delivered on
            // handler, so saveScreenshot runs on the looper thread.
            reader.setOnImageAvailableListener(imageReader -> saveScreenshot(captureWidth, captureHeight, display,
                    stopOnCaptured, imageReader), handler);
        } catch (Exception e) {
            // Any failure, such as a non-numeric resolution preference or a missing projection,
            // ends in a toast with nothing saved.
            Toast.makeText(this, R.string.msg_capture_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public final void saveScreenshot(int resultWidth, int resultHeight, VirtualDisplay display, boolean stopOnCaptured, ImageReader reader) {
        boolean showDialog = true;
        // Detaching the listener first means only the first frame is saved, even though the
        // display keeps mirroring until it is released below.
        reader.setOnImageAvailableListener(null, null);
        MediaDetail mediaDetail = createMediaDetail(false);
        int width = resultWidth;
        int height = resultHeight;
        Bitmap bitmap = null;
        try {
            try (Image image = reader.acquireLatestImage()) {
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // A row may be wider than the image. For example, width 1080, pixel stride 4
                    // and row stride 4352 give 32 padding bytes. The bitmap is then 1080 + 32 / 4
                    // = 1088 pixels wide so the buffer copies straight in, and it is cropped back
                    // to 1080.
                    int rowPadding = rowStride - pixelStride * width;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                    if (MediaUtils.isAndroidQOrLater()) {
                        ContentResolver resolver = getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, mediaDetail.getName());
                        values.put(MediaStore.Images.Media.MIME_TYPE, mediaDetail.getMimeType());
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, MediaUtils.getRelativeDirectory(this, false));
                        // IS_PENDING 1 hides the new entry from other apps until the JPEG is
                        // written. It is cleared right after, before the metadata is loaded.
                        values.put(MediaStore.Images.Media.IS_PENDING, 1);
                        Uri output = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                        mediaDetail.setId(Long.parseLong(output.getLastPathSegment()));
                        try (OutputStream out = resolver.openOutputStream(output)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        }
                        values.clear();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(output, values, null, null);
                        mediaDetail.loadMetadata(this);
                    } else {
                        try (FileOutputStream out = new FileOutputStream(mediaDetail.getFile())) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            // the scan callback opens the dialog for this file
                            showDialog = false;
                            MediaScannerConnection.scanFile(this, new String[]{mediaDetail.getPath()}, null, (path, uri) -> onImageScanned(mediaDetail, path, uri));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the cropped bitmap is recycled here. The uncropped one it was made from is
            // simply dropped.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // release the capture display
        display.release();
        // stop projection
        if (stopOnCaptured && mediaProjection != null) {
            // A projection created only for this screenshot is stopped and cleared. During a
            // recording stopOnCaptured is false, so the recording's projection keeps running.
            mediaProjection.stop();
            mediaProjection = null;
        }

        // Below Q this stays false after a successful write, because onImageScanned opens the
        // dialog once the scan finishes.
        if (showDialog)
            startActivity(MediaActionDialog.createIntent(this, mediaDetail));

        if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
            // This runs on the capture thread, but a window belongs to the thread that adds it and
            // the service changes the widget from the main thread, so it is shown again there.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The widget is shown again only when idle, so a screenshot taken during a
                // recording doesn't bring back a widget that hide-while-recording is keeping
                // hidden.
                if (isIdle()) {
                    setFloatingWidgetVisible(PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true));
                }
            });
        }
    }

    /**
     * When the scanner returns no uri, an images row is inserted by hand with the path, names,
     * size and MIME type, and its id is taken from the new uri. The dialog opens even if that
     * insert fails.
     */
    public final void onImageScanned(MediaDetail detail, String path, Uri uri) {
        if (uri == null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, detail.getName());
                values.put(MediaStore.Images.Media.TITLE, detail.getNameWithoutExtension());
                values.put(MediaStore.Images.Media.SIZE, new File(path).length());
                values.put(MediaStore.Images.Media.MIME_TYPE, detail.getMimeType());
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    detail.setId(Long.parseLong(uri.getLastPathSegment()));
                    detail.loadMetadata(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            detail.setId(Long.parseLong(uri.getLastPathSegment()));
            detail.loadMetadata(this);
        }
        startActivity(MediaActionDialog.createIntent(this, detail));
    }

    public final void startRecording(Intent commandIntent) {
        // Removes the countdown overlay whether or not a countdown ran; if it isn't attached, the
        // removal error is only printed.
        removeFloatingView(countDownView);
        try {
            // MediaRecorder needs this order: sources, then output format, then output file,
            // encoders, size, frame rate and bit rate, then prepare. The audio source and audio
            // encoder are both guarded by the same preference, so both are set or neither.
            mediaRecorder = new MediaRecorder();
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_record_audio), true)) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaDetail = createMediaDetail(true);
            // On Q and later the video is inserted as a pending MediaStore entry, and the recorder
            // writes through an open descriptor kept in outputDescriptor. stopRecording clears the
            // pending flag when the recording is finished.
            if (MediaUtils.isAndroidQOrLater()) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, mediaDetail.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, mediaDetail.getMimeType());
                values.put(MediaStore.Video.Media.RELATIVE_PATH, MediaUtils.getRelativeDirectory(this, true));
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri output = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                mediaDetail.setId(Long.parseLong(output.getLastPathSegment()));
                outputDescriptor = resolver.openFileDescriptor(output, "w", null);
                mediaRecorder.setOutputFile(outputDescriptor.getFileDescriptor());
            } else {
                mediaRecorder.setOutputFile(mediaDetail.getPath());
            }
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_record_audio), true)) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // Unset, the screen's size stands in, short side first as Settings stores it.
            String preferenceScale = PrefsManager.getInstance(this).getString(getString(R.string.key_resolution),
                    Math.min(screenWidth, screenHeight) + "x" + Math.max(screenWidth, screenHeight));
            String[] preferenceSize = preferenceScale.split("x");
            int width = Integer.parseInt(preferenceSize[0]);
            int height = Integer.parseInt(preferenceSize[1]);
            // The rotation is read once here, so turning the device during a recording does not
            // change the video size.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            String preferenceOrientation = PrefsManager.getInstance(this).getString(getString(R.string.key_orientation), "0");
            // "0" follows the display rotation, "2" always swaps the preferred size
            switch (preferenceOrientation) {
                // For example, with a preferred size of "1080x1920": "2" always gives 1920 by
                // 1080. "0" gives 1080 by 1920 at rotation 0 or 180 and 1920 by 1080 at 90 or 270.
                // Any other value keeps the size as parsed.
                case "2":
                    width = Integer.parseInt(preferenceSize[1]);
                    height = Integer.parseInt(preferenceSize[0]);
                    break;
                case "0":
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                        width = Integer.parseInt(preferenceSize[0]);
                        height = Integer.parseInt(preferenceSize[1]);
                    } else {
                        width = Integer.parseInt(preferenceSize[1]);
                        height = Integer.parseInt(preferenceSize[0]);
                    }
                    break;
            }
            mediaRecorder.setVideoSize(width, height);
            // A non-numeric frame rate or bit rate throws NumberFormatException, which ends up in
            // the failure path below.
            int frameRate = Integer.parseInt(PrefsManager.getInstance(this).getString(getString(R.string.key_frame_rate), "30"));
            mediaRecorder.setVideoFrameRate(frameRate);
            int bitRate = Integer.parseInt(PrefsManager.getInstance(this).getString(getString(R.string.key_bitrate), "-1"));
            // With no positive bit rate set, it is derived from size and frame rate. For example,
            // 1080 x 1920 x 30 x 4 x 0.07 gives 17,418,240 bits per second.
            if (bitRate <= 0) {
                bitRate = (int) (width * height * frameRate * 4 * 0.07);
            }
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            mediaRecorder.prepare();

            Intent data = commandIntent.getParcelableExtra(EXTRA_RESULT_DATA);
            mediaProjection = getProjectionManager().getMediaProjection(commandIntent.getIntExtra(EXTRA_RESULT_CODE, -1), data);
            // The recorder surface is only valid after prepare(), so the virtual display has to be
            // created after it. The display draws into that surface until releaseProjection runs.
            // createVirtualDisplay throws unless a callback is registered first (see startCapture).
            mediaProjection.registerCallback(new MediaProjection.Callback() {}, handler);
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder",
                    width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, handler);

            // Show touches, widget hiding and the camera preview are all set before
            // mediaRecorder.start(), so the first frames already match. onRecordingStopped undoes
            // each one under the same preference.
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_touches))) {
                setShowTouches(true);
            }
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
                setFloatingWidgetVisible(false);
            }
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_camera))) {
                setCameraVisible(true);
            }
            // The state changes only after start() succeeds. A failure anywhere above leaves the
            // state idle.
            mediaRecorder.start();
            recordingState = STATE_RECORDING;
            updateNotificationState();
            updateButtonVisibility();
            // The screen-off receiver is registered under the same preference that stopRecording
            // checks before unregistering it.
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_stop_on_screen_off), true)) {
                screenOffReceiver.register(this);
            }
            rebootReceiver.register(this);
            RecordingReceiver.notifyStatusChanged(this);
        } catch (Exception e) {
            // The failure path deletes the partial output and shows a toast, releases the
            // recorder, descriptor and projection, and returns the state, notification and widget
            // to idle.
            onRecordingFailed();
            releaseRecorder();
            onRecordingStopped();
        }
    }

    /**
     * Removes whatever media mediaDetail points to, using delete on Q and later and deleteUri
     * before, and always shows the failure toast.
     */
    public final void onRecordingFailed() {
        if (mediaDetail != null) {
            if (MediaUtils.isAndroidQOrLater()) {
                mediaDetail.delete(this);
            } else {
                mediaDetail.deleteUri(this);
            }
        }
        Toast.makeText(this, R.string.msg_recording_failed, Toast.LENGTH_SHORT).show();
    }

    public final void stopRecording() {
        try {
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_stop_on_screen_off), true)) {
                screenOffReceiver.unregister(this);
            }
            rebootReceiver.unregister(this);
            if (mediaRecorder != null) {
                // stop() throws if the recorder captured no usable data. That jumps to the failure
                // path, so the partial file is deleted instead of published.
                mediaRecorder.stop();
            }
            if (mediaDetail != null) {
                if (MediaUtils.isAndroidQOrLater()) {
                    // The descriptor is closed before IS_PENDING is cleared, so the MediaStore
                    // entry becomes visible only after the recorder's writes are done.
                    if (outputDescriptor != null) {
                        outputDescriptor.close();
                        outputDescriptor = null;
                    }
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    getContentResolver().update(mediaDetail.getUri(), values, null, null);
                    mediaDetail.loadMetadata(this);
                    // start activity
                    startActivity(MediaActionDialog.createIntent(this, mediaDetail));
                } else {
                    // Below Q the dialog opens from onVideoScanned once the scanner calls back.
                    // That callback reads the mediaDetail field, not this reference.
                    MediaScannerConnection.scanFile(this, new String[]{mediaDetail.getPath()}, null, (path, uri) -> onVideoScanned(path, uri));
                }
            }
        } catch (Exception e) {
            onRecordingFailed();
        } finally {
            // Runs on both success and failure. onRecordingStopped below runs after it in both
            // cases, so the state always returns to idle.
            releaseRecorder();
        }

        onRecordingStopped();
    }

    /**
     * If the scan returns no uri, a video row is inserted by hand with path, title, size, MIME
     * type and duration. The dialog opens even if that insert fails.
     */
    public final void onVideoScanned(String path, Uri uri) {
        if (uri == null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, path);
                // The title is the file name without its extension. For example,
                // "/storage/Movies/rec_1.mp4" gives "rec_1".
                values.put(MediaStore.Video.Media.TITLE, path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
                values.put(MediaStore.Video.Media.SIZE, new File(path).length());
                values.put(MediaStore.Video.Media.MIME_TYPE, mediaDetail.getMimeType());
                values.put(MediaStore.Video.Media.DURATION, MediaUtils.readDurationFromPath(this, path));
                uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    mediaDetail.setId(Long.parseLong(uri.getLastPathSegment()));
                    mediaDetail.loadMetadata(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mediaDetail.setId(Long.parseLong(uri.getLastPathSegment()));
            mediaDetail.loadMetadata(this);
        }
        startActivity(MediaActionDialog.createIntent(this, mediaDetail));
    }

    /**
     * Below N this does nothing at all, and the state stays recording. From N on it pauses the
     * recorder, switches touches off, brings back the widget and hides the camera, mirroring what
     * resume turns back on.
     */
    public final void pauseRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mediaRecorder != null) {
                mediaRecorder.pause();
            }
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_touches))) {
                setShowTouches(false);
            }
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
                setFloatingWidgetVisible(PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true));
            }
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_camera))) {
                setCameraVisible(false);
            }
            recordingState = STATE_PAUSED;
            updateNotificationState();
            updateButtonVisibility();
            RecordingReceiver.notifyStatusChanged(this);
        }
    }

    /**
     * Re-applies the recording-time overlays that pause removed. Like pause, it does nothing below
     * N.
     */
    public final void resumeRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mediaRecorder != null) {
                mediaRecorder.resume();
            }
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_touches))) {
                setShowTouches(true);
            }
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
                setFloatingWidgetVisible(false);
            }
            if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_camera))) {
                setCameraVisible(true);
            }
            recordingState = STATE_RECORDING;
            updateNotificationState();
            updateButtonVisibility();
            RecordingReceiver.notifyStatusChanged(this);
        }
    }

    /**
     * Undoes the overlays that startRecording or resume turned on and returns to idle. Both the
     * success path and the failure path end here.
     */
    public final void onRecordingStopped() {
        if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_touches))) {
            setShowTouches(false);
        }
        if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_hide_while_recording), true)) {
            setFloatingWidgetVisible(PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_floating_button), true));
        }
        if (PrefsManager.getInstance(this).getBoolean(getString(R.string.key_show_camera))) {
            setCameraVisible(false);
        }
        recordingState = STATE_IDLE;
        updateNotificationState();
        updateButtonVisibility();
        RecordingReceiver.notifyStatusChanged(this);
    }

    /**
     * reset comes before release, so the recorder leaves any state before its resources are freed.
     */
    public final void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // Still open only when the recording failed; stopRecording closes it on success.
        if (outputDescriptor != null) {
            try {
                outputDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputDescriptor = null;
        }

        // The display and projection are released later on the looper thread, after the recorder
        // and descriptor above are already gone.
        handler.post(this::releaseProjection);
    }

    /**
     * Each reference is cleared after its release, so a second call, such as from onDestroy after
     * a stop, does nothing.
     */
    public final void releaseProjection() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public final void releaseShakeDetector() {
        if (shakeDetector != null) {
            shakeDetector.stop();
            shakeDetector = null;
        }
    }

    public final void vibrateDevice() {
        // Vibrates for 500 ms: a one-shot effect on O and later, the older duration call before.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500L);
        }
    }

    /**
     * Reads the static state, so it answers without a running instance, though the value can be
     * stale after the process's service has gone. resetStateIfNotRunning clears that case.
     */
    public static boolean isIdle() {
        return recordingState == STATE_IDLE;
    }

    public static boolean isRecording() {
        return recordingState == STATE_RECORDING;
    }

    public static boolean isPaused() {
        return recordingState == STATE_PAUSED;
    }

    /**
     * The only way for other components to send the private show-widget command. It still shows
     * nothing if the widget preference is off.
     */
    public static void launchFloatingWidget(Context context) {
        context.startService(new Intent(context, ScreenRecorderService.class)
                .putExtra(EXTRA_COMMAND, COMMAND_SHOW_FLOATING_WIDGET));
    }

    public static void resetStateIfNotRunning(Context context) {
        final String name = ScreenRecorderService.class.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Searches the running services for this class by name. If a match is found the state is
        // left as it is; otherwise it is forced to idle.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (name.equals(service.service.getClassName())) {
                return;
            }
        }
        recordingState = STATE_IDLE;
    }
}
