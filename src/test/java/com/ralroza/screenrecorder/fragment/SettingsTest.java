/*
 * Exercises the Settings preference fragment inside a fully set-up MainActivity under Robolectric.
 * Each test calls openSettings, which grants permissions, builds the activity, moves the pager to
 * the third tab and drains the main looper before taking the fragment from the tab adapter.
 * Preferences are then clicked through click, which also drains the looper so listeners, started
 * activities and started services show up in the shadows. Stored values are read straight from the
 * shared preferences behind PrefsManager via stored. Shadows supply overlay permission, display
 * size, sensors, camera features, started intents and toasts.
 */
package com.ralroza.screenrecorder.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.ralroza.feedback.FeedbackActivity;
import com.ralroza.filepicker.view.FilePickerPreference;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.activity.LaunchTest;
import com.ralroza.screenrecorder.activity.MainActivity;
import com.ralroza.screenrecorder.receiver.RecordingReceiver;
import com.ralroza.screenrecorder.service.ScreenRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import app.permission.OverlayPermissionRequester;
import app.permission.PermissionListener;
import app.recorder.PrefsManager;
import app.recorder.ui.FragmentTabAdapter;
import billing.BillingHelper;
import lib.common.filepicker.dialog.FilePickerDialog;

/** The Settings tab as MainActivity builds it, tried as a new user would (a 720x1280 screen). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application every helper goes through for resources, PrefsManager and started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSettings; a test that calls openSettings twice replaces it with the newer
     * activity.
     */
    private MainActivity activity;

    /**
     * Runs every task queued on the main looper, so posted callbacks, fragment transactions and
     * activity results finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Permissions are granted before the activity is built so the launch checks pass. Pager index
     * 2 is the Settings tab, and idling lets the pager create that fragment before the adapter
     * hands it back.
     */
    private Settings openSettings() {
        LaunchTest.grantAll(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.viewPager.setCurrentItem(2);
        idle();
        return (Settings) tabs().getItem(2);
    }

    private FragmentTabAdapter tabs() {
        return (FragmentTabAdapter) activity.viewPager.getAdapter();
    }

    /**
     * Looks the preference up by its key string resource; a key the screen lacks gives null, and
     * performClick then throws.
     */
    private Preference click(Settings settings, int keyRes) {
        Preference preference = settings.findPreference(app.getString(keyRes));
        preference.performClick();
        idle();
        return preference;
    }

    /**
     * Reads raw stored values, so a key never written prints as null rather than as a default.
     * Each value gets a leading space and substring(1) drops the first one, so keys holding 30 and
     * true give "30 true". With no keys the builder stays empty and substring(1) throws.
     */
    private String stored(int... keyRes) {
        StringBuilder values = new StringBuilder();
        for (int key : keyRes) {
            values.append(' ').append(PrefsManager.getInstance(app).mSharedPrefs.getAll().get(app.getString(key)));
        }
        return values.substring(1);
    }

    @Test
    public void everySettingShowsItsDefaultAndChoiceAndThemeAppliesAtOnce() {
        Settings settings = openSettings();
        // Every string resource whose field name starts with key_ must find a preference, looked
        // up by the field name itself. This passes only while each such string's value equals its
        // resource name.
        for (Field key : R.string.class.getFields()) {
            if (key.getName().startsWith("key_")) {
                assertNotNull(key.getName(), settings.findPreference(key.getName()));
            }
        }
        // The stored defaults are the ones the code reads when a key is unset.
        assertEquals("-1 30 0 3 0 1 true true true false", stored(R.string.key_bitrate, R.string.key_frame_rate,
                R.string.key_orientation, R.string.key_countdown_value, R.string.key_shake, R.string.key_theme,
                R.string.key_record_audio, R.string.key_hide_while_recording, R.string.key_stop_on_screen_off,
                R.string.key_show_touches));
        // Stored bitrate -1 is shown as Auto and theme 1 as Light, the same defaults asserted just
        // above.
        assertEquals("Auto", settings.bitratePreference.getSummary());
        assertEquals("Light", settings.themePreference.getSummary());
        // On the default 720x1280 screen only presets up to the native width are offered, with the
        // native size last.
        assertArrayEquals(new CharSequence[]{"360x640", "480x854", "720x1280"}, settings.resolutionPreference.getEntries());
        assertEquals("720x1280", settings.resolutionPreference.getSummary());

        // Setting a value from code also refreshes the summary, so the summary follows the stored
        // value and not only picks made in the dialog.
        settings.resolutionPreference.setValue("480x854");
        assertEquals("480x854", settings.resolutionPreference.getSummary());
        // Theme 2 forces night mode and 0 follows the system; both reach AppCompatDelegate at
        // once, without recreating the activity.
        settings.themePreference.setValue("2");
        assertEquals("Dark", settings.themePreference.getSummary());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        settings.themePreference.setValue("0");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void resolutionOptionsKeepTheAspectWithTheNativeSizeLast() {
        Settings settings = openSettings();
        // The real display size is changed under the open fragment; getResolutionOptions reads it
        // again on every call.
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Worked example: 2400x1080 is treated as portrait 1080x2400, so each preset width w gets
        // height w*2400/1080 with the fraction dropped, and 480 gives 1066. Presets wider than the
        // native width are left out. The native size ends the list without being repeated when a
        // preset equals it. For 800x1280 the factor is 1.6, so 360 gives 576.
        int[][] sizes = {{2400, 1080}, {1440, 3200}, {800, 1280}};
        String[][] options = {{"360x800", "480x1066", "720x1600", "1080x2400"},
                {"360x800", "480x1066", "720x1600", "1080x2400", "1440x3200"}, {"360x576", "480x768", "720x1152", "800x1280"}};
        for (int i = 0; i < sizes.length; i++) {
            shadowOf(display).setRealWidth(sizes[i][0]);
            shadowOf(display).setRealHeight(sizes[i][1]);
            assertArrayEquals(options[i], settings.getResolutionOptions());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void screenUnder360IsNotSupported() {
        openSettings();
        // Instead of showing the tabs, the activity toasts the unsupported-device message and
        // finishes.
        assertEquals(app.getString(R.string.msg_not_support_device), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlaySwitchesAskThroughSettingsScreenAndGrantedStartTheButton() {
        Settings settings = openSettings();
        // No overlay permission: the three switches show off.
        assertFalse(settings.showFloatingButtonSwitch.isChecked());
        assertFalse(settings.showCameraSwitch.isChecked());
        assertFalse(settings.countdownBeforeStartSwitch.isChecked());
        // Cleared so the next started service is the one the granted switch sends, not one started
        // during launch.
        shadowOf(app).clearStartedServices();

        // Without the permission, a click opens the system overlay-permission screen for this
        // package instead of turning the switch on.
        click(settings, R.string.key_show_floating_button);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        // The permission is granted before the result is delivered, so the check run on return
        // finds it.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecorderService.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("extra_command", -1)); // show the floating widget
        // Once granted, the switch is checked and true is persisted under its key.
        assertTrue(settings.showFloatingButtonSwitch.isChecked());
        assertEquals("true", stored(R.string.key_show_floating_button));
    }

    @Test
    public void overlayNotGrantedOnReturnIsDeniedOnceAndOtherPermissionsAreDenied() {
        Settings settings = openSettings();
        // The countdown switch goes through the same overlay request.
        click(settings, R.string.key_countdown_before_start);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelled with the permission still missing: the request is not opened again, the switch
        // stays off and false is stored.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(settings.countdownBeforeStartSwitch.isChecked());
        assertEquals("false", stored(R.string.key_countdown_before_start));

        // A permission without a settings screen is not this requester's to grant.
        boolean[] denied = {false};
        // The requester is built directly on the fragment. A permission other than the overlay one
        // calls onDenied at once. The one-element array records this because the anonymous class
        // cannot assign a local variable.
        new OverlayPermissionRequester(settings).requestPermissions(new PermissionListener() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied() {
                denied[0] = true;
            }
        }, Manifest.permission.CAMERA);
        assertTrue(denied[0]);
    }

    @Test
    public void hardwareDecidesVisibilityAndRecordingLocksTheScreen() {
        Settings settings = openSettings();
        // The default environment has no camera feature and no accelerometer, and here the
        // show-touches, floating-camera and shake preferences are all hidden.
        assertFalse(settings.findPreference(app.getString(R.string.key_show_touches)).isVisible());
        assertFalse(settings.showCameraSwitch.isVisible());
        assertFalse(settings.shakePreference.isVisible());

        // The features are added before a fresh activity is built, because visibility is decided
        // when the screen is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        settings = openSettings();
        assertTrue(settings.showCameraSwitch.isVisible());
        assertTrue(settings.shakePreference.isVisible());

        // Recording (2) and paused (3) lock the screen, the stop (idle, 1) unlocks it.
        for (int state : new int[]{2, 3, 1}) {
            // The static state is set directly, and it is the receiver's notification that makes
            // the screen read it again. The preference screen is enabled only when the state is 1.
            ScreenRecorderService.recordingState = state;
            RecordingReceiver.notifyStatusChanged(activity);
            idle();
            assertEquals(state == 1, settings.getPreferenceScreen().isEnabled());
        }
    }

    @Test
    public void chosenFileLocationIsStoredAndVideosReloadFromIt() throws Exception {
        // Creates a Movies/Rec folder and a video whose relative path lies in a Videos folder
        // below it. The Videos tab starts at the default location, so at first it lists nothing.
        File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        File rec = new File(movies, "Rec");
        assertTrue(rec.mkdirs());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Rec/Videos/");
        values.put(MediaStore.Video.Media.DURATION, 5000);
        values.put(MediaStore.Video.Media.SIZE, 1000);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Settings settings = openSettings();
        // The Videos tab is item 0 of the same adapter and loads again when the location
        // preference changes.
        Videos videos = (Videos) tabs().getItem(0);
        awaitLoad(videos);
        assertEquals(0, videos.adapter.getItemCount());

        FilePickerPreference location = (FilePickerPreference) click(settings, R.string.key_file_location);
        FilePickerDialog dialog = location.dialog;
        assertTrue(dialog.isShowing());
        // Steps through the picker by clicking the rows whose File entries are Movies and then
        // Rec, and confirms with the positive button.
        dialog.listView.performItemClick(null, dialog.entries.indexOf(movies), 0);
        dialog.listView.performItemClick(null, dialog.entries.indexOf(rec), 0);
        dialog.getButton(FilePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The chosen folder's path is stored, and the reloaded Videos tab then finds clip.mp4 in
        // the Videos folder under it.
        assertEquals(rec.getPath(), stored(R.string.key_file_location));
        awaitLoad(videos);
        assertTrue(videos.adapter.mediaList.stream().anyMatch(m -> "clip.mp4".equals(m.getName())));
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), draining the main looper each round so a
     * background load can post its result and clear loadTask. A load still running after that
     * fails the test.
     */
    private static void awaitLoad(Videos videos) throws InterruptedException {
        for (int i = 0; i < 100 && videos.loadTask != null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(videos.loadTask);
    }

    @Test
    public void premiumIsBoughtOnlyWhenTheStoreHoldsThePurchase() {
        Settings settings = openSettings();
        // Before the store holds a purchase, a click leaves the user without premium and the buy
        // preference visible.
        click(settings, R.string.key_buy_premium);
        assertTrue(settings.premiumPreference.isVisible());
        assertFalse(BillingHelper.isPremium(app));

        // Places a purchase of the pro SKU in the billing client; the next click finds it, marks
        // premium and hides the buy preference.
        BillingClient.givePurchase(app, BillingHelper.SKU_PRO);
        click(settings, R.string.key_buy_premium);
        assertTrue(BillingHelper.isPremium(app));
        assertFalse(settings.premiumPreference.isVisible());
    }

    @Test
    public void linksStartTheirScreens() {
        Settings settings = openSettings();
        // The notifications link is visible and opens the app notification settings for this
        // package.
        assertTrue(click(settings, R.string.key_notifications).isVisible());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(app.getPackageName(), next.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));

        click(settings, R.string.key_privacy_policy);
        assertEquals("https://policy.example/privacy/", shadowOf(app).getNextStartedActivity().getDataString());

        // Rating opens the market details page for this package, limited to the store's package,
        // and stores show_rate as false.
        click(settings, R.string.key_rate_app);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), next.getDataString());
        assertEquals("com.android.vending", next.getPackage());
        assertFalse(PrefsManager.getInstance(app).getBoolean("show_rate", true));

        // Sharing starts a chooser whose wrapped intent is ACTION_SEND.
        click(settings, R.string.key_share_app);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        click(settings, R.string.key_more_apps);
        assertEquals("market://dev?id=DEVELOPER_ID", shadowOf(app).getNextStartedActivity().getDataString());

        click(settings, R.string.key_send_feedback);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
