/*
 * Starts ScreenRecorderService through a Robolectric service controller and feeds it the intents
 * its activities, floating widget, notification and receivers send. It then checks the static
 * state (idle, recording, paused), the MediaRecorder setup, the MediaStore rows written and the
 * overlay views added. Commands travel as integers in extra_command; these tests use 1 to stop, 2
 * to start or resume, 3 to pause and 6 to capture. Work the service posts to its own handler
 * thread is awaited with drainWorker, and main-looper work by idling. Three shadows supply a
 * projection for any consent that carries data, the surface of the last ImageReader, and frames of
 * green pixels.
 */
package com.ralroza.screenrecorder.service;

import static android.os.Looper.getMainLooper;
import static com.ralroza.screenrecorder.service.ScreenRecorderService.isIdle;
import static com.ralroza.screenrecorder.service.ScreenRecorderService.isPaused;
import static com.ralroza.screenrecorder.service.ScreenRecorderService.isRecording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.activity.*;
import com.ralroza.screenrecorder.fragment.Videos;
import com.ralroza.screenrecorder.model.MediaDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.recorder.PrefsManager;
import app.recorder.ui.FragmentTabAdapter;

/**
 * Drives ScreenRecorderService through the commands its activities send. The projection and the
 * frames it delivers are the host's and Robolectric has no shadow for them: the shadows below give them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenRecorderServiceTest.ShadowProjectionManager.class,
        ScreenRecorderServiceTest.ShadowFrameReader.class, ScreenRecorderServiceTest.ShadowFrame.class})
public class ScreenRecorderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Created by startService; send routes every command through it so onStartCommand runs as it
    // does on a device.
    private ServiceController<ScreenRecorderService> controller;
    private ScreenRecorderService service;

    /** A consent that carries data gives a projection, as on a device; the last one is kept. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        /**
         * The data intent from the last call, so tests can check which consent a recording used.
         */
        static Intent granted;

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Null data gives no projection, which the failed-start test relies on. Any other data
            // gives a projection over a null proxy, whose methods return default values.
            granted = data;
            return data == null ? null : new MediaProjection(RuntimeEnvironment.getApplication(),
                    ReflectionHelpers.createNullProxy(IMediaProjection.class));
        }
    }

    /** Keeps the last reader's surface: a frame drawn there reaches the reader. */
    @Implements(ImageReader.class)
    public static class ShadowFrameReader extends ShadowImageReader {
        /**
         * Static so a test can draw into it after the service has made its reader. It is
         * overwritten each time any reader's surface is fetched.
         */
        static Surface surface;

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            return surface = super.nativeGetSurface();
        }
    }

    /** A frame is one RGBA plane, all green (the same in BGRA order). */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image image;

        /**
         * Builds a single plane: a direct buffer of width*height*4 bytes, row stride width*4 and
         * pixel stride 4. Big-endian putInt writes the bytes 00 FF 00 FF per pixel, so reading
         * them as RGBA or as BGRA gives zero red, zero blue, full green and full alpha.
         */
        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            ByteBuffer pixels = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4);
            while (pixels.hasRemaining()) pixels.putInt(0x00FF00FF);
            pixels.rewind();
            // SurfacePlane is a hidden nested class, so it is found by name and built through
            // reflection from the image, strides and buffer.
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] planes = (Object[]) Array.newInstance(type, 1);
            planes[0] = ReflectionHelpers.callConstructor(type, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, image.getWidth() * 4), ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, pixels));
            return planes;
        }
    }

    // Booleans go through PrefsManager; any other value is cast to String, matching list
    // preferences that keep strings. commit writes synchronously before the service reads the
    // value.
    private void set(int key, Object value) {
        String name = app.getString(key);
        if (value instanceof Boolean) PrefsManager.getInstance(app).putBoolean(name, (Boolean) value);
        else PrefsManager.getInstance(app).mSharedPrefs.edit().putString(name, (String) value).commit();
    }

    // Only create runs here. The service sets handler from a worker thread, so this polls up to
    // 1000 times at 5 ms (about 5 s) and fails if handler is still null.
    private void startService() throws InterruptedException {
        controller = Robolectric.buildService(ScreenRecorderService.class).create();
        service = controller.get();
        for (int i = 0; i < 1000 && service.handler == null; i++) Thread.sleep(5);
        assertNotNull(service.handler);
    }

    // Each command goes through onStartCommand with start id 0, and the main looper is then
    // drained so views and state reflect it.
    private void send(Intent command) {
        controller.withIntent(command).startCommand(0, 0);
        shadowOf(getMainLooper()).idle();
    }

    private void send(int command) {
        send(new Intent(app, ScreenRecorderService.class).putExtra("extra_command", command));
    }

    /** Passes on the command the app just sent to the service. */
    private void sendStarted() {
        // Takes the oldest service intent the shadow application recorded, the one most recently
        // sent by a click or activity.
        send(shadowOf(app).getNextStartedService());
    }

    /** Waits until the service's worker thread has run what was posted to it. */
    private void drainWorker() throws InterruptedException {
        // The handler runs messages in order, so once the posted countDown runs, everything posted
        // before it has run too. Waits at most 10 s.
        CountDownLatch done = new CountDownLatch(1);
        service.handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Opens a capture activity as the app does and allows the capture; returns the command it sends. */
    private Intent consent(Class<? extends MediaProjectionCreator> type) {
        // Cleared so the returned intent is the one this consent sends. The activity is built from
        // createIntent, asks for consent for a result, and gets RESULT_OK with an empty data
        // intent, which the shadow manager turns into a projection. Idling 500 ms lets the delayed
        // send run. Started activities are then dropped so later started checks see only new ones.
        shadowOf(app).clearStartedServices();
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(type, MediaProjectionCreator.createIntent(app, type)).setup().get());
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(app).clearNextStartedActivities();
        return shadowOf(app).getNextStartedService();
    }

    // Asserts that the next started activity is of the given class and returns its intent for
    // reading extras.
    private Intent started(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the activity the app just started, which sends a command on to the service. */
    private void follow(Class<? extends Activity> type) {
        // Built from the intent just started so the activity sees the same extras; the command it
        // sends is then forwarded.
        Robolectric.buildActivity(type, started(type)).setup();
        sendStarted();
    }

    private MediaDetail openedItem() {
        // A saved recording or screenshot starts MediaActionDialog with the saved item in
        // extra_media.
        return started(MediaActionDialog.class).getParcelableExtra("extra_media");
    }

    private ContentValues row(Uri uri) {
        // Copies the first row at uri; a deleted row yields empty values, which tests read as size
        // 0.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            ContentValues values = new ContentValues();
            if (cursor.moveToFirst()) DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    private void touch(View view, int action, float x, float y) {
        // Event and down times and meta state are 0; only the action and coordinates vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void recordsAfterCountdownAndPublishesOnStop() throws Exception {
        // Overlay is granted so the service adds its floating widget when created.
        ShadowSettings.setCanDrawOverlays(true);
        startService();
        assertNotNull(service.floatingWidget.getParent());
        Intent start = consent(ScreenRecorder.class);
        // ScreenRecorder sends command 2 with the consent in recorder_intent_data.
        assertEquals(2, start.getIntExtra("extra_command", -1));
        send(start);
        // The countdown is on by default, so start shows 3 and the state stays idle. 3.5 s of
        // main-looper time lets the countdown finish and recording begin.
        assertEquals("3", ((TextView) service.countDownView.findViewById(R.id.tv_count_down)).getText().toString());
        assertTrue(isIdle());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));

        assertTrue(isRecording());
        // The projection was made from this start's own consent intent.
        assertSame(start.getParcelableExtra("recorder_intent_data"), ShadowProjectionManager.granted);
        // While recording, the countdown view is gone and the floating widget is removed too, with
        // hide_while_recording at its default.
        assertNull(service.countDownView.getParent());
        assertNull(service.floatingWidget.getParent());
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Default settings reach the recorder. Audio on gives MIC, the size follows the 720x1280
        // screen and the frame rate is 30. Auto bitrate -1 becomes width*height*fps*4*0.07:
        // 720*1280*30*4 = 110,592,000, times 0.07 is 7,741,440.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals((int) (720 * 1280 * 30 * 4 * 0.07), recorder.getVideoEncodingBitRate());
        // While recording, the row exists with is_pending 1 under the package's Videos folder in
        // Movies, and the service runs in the foreground with a notification.
        ContentValues pending = row(service.mediaDetail.getUri());
        assertEquals("1", pending.getAsString("is_pending"));
        assertEquals("Movies/" + app.getPackageName() + "/Videos/", pending.getAsString("relative_path"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // ScreenRecorder again (the Videos fab): not idle, so it sends stop.
        Robolectric.buildActivity(ScreenRecorder.class).setup();
        sendStarted();
        assertTrue(isIdle());
        // Stopping clears is_pending, opens the saved item and brings the widget back. The
        // projection is released on the worker thread, hence drainWorker before checking it.
        assertEquals("0", row(openedItem().getUri()).getAsString("is_pending"));
        assertNotNull(service.floatingWidget.getParent());
        drainWorker();
        assertNull(service.mediaProjection);

        // The next countdown ends with its own consent, not the first one's.
        Intent again = consent(ScreenRecorder.class);
        send(again);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(isRecording());
        // The second recording's projection comes from the second consent's data, not from the
        // first one.
        assertSame(again.getParcelableExtra("recorder_intent_data"), ShadowProjectionManager.granted);
    }

    @Test
    public void failedStartDeletesItsRowAndReturnsToIdle() throws Exception {
        set(R.string.key_countdown_before_start, false);
        startService();
        send(2); // no consent data: no projection, so the start fails after its row is written
        // The failure shows a toast, goes back to idle, drops the recorder and deletes the pending
        // row, so nothing remains at its uri.
        assertEquals(app.getString(R.string.msg_recording_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(isIdle());
        assertNull(service.mediaRecorder);
        assertEquals(0, row(service.mediaDetail.getUri()).size());
    }

    @Test
    public void commandsFollowTheState() throws Exception {
        set(R.string.key_countdown_before_start, false);
        startService();
        Intent start = consent(ScreenRecorder.class);
        // Pause while idle is ignored and no recorder is made.
        send(3);
        assertTrue(isIdle());
        assertNull(service.mediaRecorder);

        send(start);
        MediaRecorder recorder = service.mediaRecorder;
        // A second start while recording keeps the same MediaRecorder.
        send(start);
        assertSame(recorder, service.mediaRecorder);
        assertTrue(isRecording());
        send(3);
        assertTrue(isPaused());
        // Start while paused resumes the same recorder, and stop after a pause releases it.
        send(2);
        assertTrue(isRecording());
        assertSame(recorder, service.mediaRecorder);
        send(3);
        send(1);
        assertTrue(isIdle());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    @Config(qualifiers = "+land")
    public void recorderTakesItsSetupFromSettings() throws Exception {
        set(R.string.key_countdown_before_start, false);
        set(R.string.key_resolution, "1080x1920");
        set(R.string.key_frame_rate, "60");
        set(R.string.key_bitrate, "8000000");
        set(R.string.key_record_audio, false);
        set(R.string.key_orientation, "2");
        startService();
        Intent start = consent(ScreenRecorder.class);
        send(start);
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(60, recorder.getVideoFrameRate());
        assertEquals(8000000, recorder.getVideoEncodingBitRate());
        assertEquals(0, recorder.getAudioSource());
        send(1);

        // "0" follows the display; turned a quarter, the screen's own size is swapped too.
        PrefsManager.getInstance(app).mSharedPrefs.edit().remove(app.getString(R.string.key_resolution)).commit();
        set(R.string.key_orientation, "0");
        shadowOf(service.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(start);
        // The 720x1280 screen turned a quarter records 1280 wide and 720 high.
        assertEquals(1280, shadowOf(service.mediaRecorder).getVideoWidth());
        assertEquals(720, shadowOf(service.mediaRecorder).getVideoHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "+land")
    public void screenshotSavesOneFrameAsJpeg() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        startService();
        Intent capture = consent(ScreenCapture.class);
        // ScreenCapture sends command 6.
        assertEquals(6, capture.getIntExtra("extra_command", -1));
        send(capture);
        assertNull(service.floatingWidget.getParent()); // not in the frame

        // Posting an empty canvas to the reader's surface produces one frame, which ShadowFrame
        // fills with green. The service handles it on its worker thread and then posts to the main
        // thread, so both are drained.
        ShadowFrameReader.surface.unlockCanvasAndPost(ShadowFrameReader.surface.lockCanvas(null));
        drainWorker();
        shadowOf(getMainLooper()).idle();
        MediaDetail shot = openedItem();
        ContentValues values = row(shot.getUri());
        assertEquals("0", values.getAsString("is_pending"));
        assertEquals("image/jpeg", values.getAsString("mime_type"));
        // The JPEG is stored under the package's Screenshots folder in Pictures with pending
        // cleared. The landscape frame decodes 1280 wide, a sampled pixel is green, and the
        // projection is released after the single frame.
        assertEquals("Pictures/" + app.getPackageName() + "/Screenshots/", values.getAsString("relative_path"));
        try (InputStream in = app.getContentResolver().openInputStream(shot.getUri())) {
            Bitmap frame = BitmapFactory.decodeStream(in);
            assertEquals(1280, frame.getWidth());
            int pixel = frame.getPixel(10, 10);
            assertTrue(Color.green(pixel) > 0xF0 && Color.red(pixel) < 0x10 && Color.blue(pixel) < 0x10);
        }
        assertNull(service.mediaProjection);
        // Shown again on the main thread, which changes it later.
        assertSame(getMainLooper(), service.floatingWidget.getHandler().getLooper());
    }

    @Test
    public void videosTabNotificationAndWidgetPauseResumeAndStop() throws Exception {
        // MainActivity needs the permissions. With hide_while_recording off, the floating widget
        // stays added during recording, so its buttons can be clicked.
        LaunchTest.grantAll(app);
        ShadowSettings.setCanDrawOverlays(true);
        set(R.string.key_countdown_before_start, false);
        set(R.string.key_hide_while_recording, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Videos videos = (Videos) ((FragmentTabAdapter) main.viewPager.getAdapter()).getItem(0);
        shadowOf(app).clearNextStartedActivities();
        // The fab only starts ScreenRecorder; the service is started here and the consent's
        // command is sent by hand.
        videos.fab.performClick();
        started(ScreenRecorder.class);
        startService();
        send(consent(ScreenRecorder.class));
        // The Videos pause button shows the pause drawable while recording and the record drawable
        // while paused, checked by the resource it was created from.
        assertEquals(R.drawable.ic_pause, shadowOf(videos.pauseButton.getDrawable()).getCreatedFromResId());
        videos.pauseButton.performClick();
        sendStarted();
        assertTrue(isPaused());
        assertEquals(R.drawable.ic_record, shadowOf(videos.pauseButton.getDrawable()).getCreatedFromResId());

        // From Android S the notification sends its commands through DummyActivity.
        service.notificationView.apply(app, null).findViewById(R.id.btn_record).performClick();
        // DummyActivity forwards the notification's record command, which resumes recording.
        follow(DummyActivity.class);
        assertTrue(isRecording());

        // The widget's pause and record buttons each start a command. Its stop button goes through
        // ScreenRecorder, which sends stop because the service is not idle.
        service.pauseButton.performClick();
        sendStarted();
        assertTrue(isPaused());
        service.recordButton.performClick();
        sendStarted();
        assertTrue(isRecording());
        service.stopButton.performClick();
        follow(ScreenRecorder.class);
        assertTrue(isIdle());
        // After the stop the saved item opens and the Videos pause button is hidden.
        openedItem();
        assertEquals(View.GONE, videos.pauseButton.getVisibility());
    }

    @Test
    public void widgetOpensMovesKeepsItsPlaceAndCloses() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        startService();
        View bubble = service.floatingWidget.findViewById(R.id.btn_floating_view);
        // A down and up 5 px apart counts as a tap and shows the action buttons. The drag to 40,60
        // that follows moves the widget and leaves them shown.
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, service.actionButtons.getVisibility());
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, 40, 60);
        touch(bubble, MotionEvent.ACTION_UP, 40, 60);
        assertEquals(View.VISIBLE, service.actionButtons.getVisibility());
        assertEquals(360, service.widgetLayoutParams.y);

        // Screenshot starts ScreenCapture and hides the buttons. Close removes the widget, stores
        // show_floating_button as false and saves the x position, 40 after the drag.
        service.floatingWidget.findViewById(R.id.btn_screenshot).performClick();
        started(ScreenCapture.class);
        assertEquals(View.GONE, service.actionButtons.getVisibility());
        service.floatingWidget.findViewById(R.id.btn_close).performClick();
        assertNull(service.floatingWidget.getParent());
        assertFalse(PrefsManager.getInstance(app).getBoolean(app.getString(R.string.key_show_floating_button), true));
        assertEquals(40, PrefsManager.getInstance(app).getInt("floating_widget_last_position_x", 0));
    }

    @Test
    public void floatingCameraFollowsTheRecordingAndSwitchesFacing() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        set(R.string.key_countdown_before_start, false);
        set(R.string.key_show_camera, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        // Two cameras are registered, id 0 facing 0 and id 1 facing 1; recording with show_camera
        // on adds the camera overlay and opens camera 1 first.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        startService();
        send(consent(ScreenRecorder.class));
        assertNotNull(service.cameraContainer.getParent());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // surfaceCreated is called by hand because no real surface is made. Switching then reopens
        // camera 0 and stores facing 0, and pausing removes the overlay.
        service.cameraView.surfaceCreated(service.cameraView.getHolder());

        service.cameraContainer.findViewById(R.id.btn_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, PrefsManager.getInstance(app).getInt("floating_camera_facing", 1));
        send(3);
        assertNull(service.cameraContainer.getParent());
    }

    // Sent through the application so receivers the service registered get it, then the main
    // looper is drained.
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void screenOffAndShutdownStopTheRecording() throws Exception {
        set(R.string.key_countdown_before_start, false);
        startService();
        Intent start = consent(ScreenRecorder.class);
        send(start);
        // With stop_on_screen_off at its default, screen off stops and saves the recording. Once
        // it is false, screen off is ignored but shutdown still stops.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(isIdle());
        openedItem();

        set(R.string.key_stop_on_screen_off, false);
        send(start);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(isRecording());
        broadcast(Intent.ACTION_SHUTDOWN);
        assertTrue(isIdle());
    }

    @Test
    @Config(instrumentedPackages = "app.recorder") // so that ShakeDetector reads the test's clock
    public void shakeCapturesOrRecordsByMode() throws Exception {
        // Shake mode 2 starts ScreenCapture and vibrates, and mode 1 starts ScreenRecorder.
        // Setting 0 by itself unregisters the accelerometer listener, so the service reacts to the
        // preference change.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        set(R.string.key_shake, "2");
        startService();
        shake(sensors);
        started(ScreenCapture.class);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        set(R.string.key_shake, "1");
        shake(sensors);
        started(ScreenRecorder.class);
        set(R.string.key_shake, "0");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** Four samples 300 ms apart, each swinging the summed axes by 60: three peaks make a shake. */
    private void shake(SensorManager sensors) {
        // Virtual time moves 1500 ms before the first sample and 300 ms before each later one.
        // Samples alternate +10 and -10 on all three axes, so the summed value swings between 30
        // and -30.
        for (int i = 0; i < 4; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 1500 : 300));
            float value = i % 2 == 0 ? 10 : -10;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{value, value, value}).build());
        }
    }
}
