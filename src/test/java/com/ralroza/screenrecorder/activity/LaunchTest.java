/*
 * Robolectric tests of start-up and the main screen. They cover the launcher always moving on to
 * the main activity, the application applying the stored theme, and tabs kept in step through the
 * bottom bar, the pager and back. They also check the permission-refused and notification dialogs
 * and the banner area with and without the pro flag. grantAll is shared with StartApp and grants
 * permissions before the main activity is built, and idle runs pending main-looper work before the
 * checks.
 */
package com.ralroza.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import org.robolectric.RuntimeEnvironment;

import com.ralroza.screenrecorder.MainApplication;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.service.ScreenRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.recorder.PrefsManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    public static void grantAll(Application app) {
        // Called before the main activity is built, so the grants are in place when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensMainOnEveryPath() {
        // No ad to give: the failed app-open load goes on to the main screen.
        AppOpenAdsActivity first = Robolectric.buildActivity(AppOpenAdsActivity.class).setup().get();
        // Idling lets the failed ad load go on, start the main screen and finish the launcher.
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The pro version skips the ad at once.
        PrefsManager.getInstance(app).putBoolean("is_pro_version_purchased", true);
        // Only create runs here, so the switch to the main screen already happens in onCreate.
        AppOpenAdsActivity pro = Robolectric.buildActivity(AppOpenAdsActivity.class).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pro.isFinishing());
    }

    @Test
    public void applicationAppliesStoredTheme() {
        // commit writes synchronously, and calling onCreate again by hand makes the application
        // read the stored theme, which the test expects to turn night mode on.
        PrefsManager.getInstance(app).mSharedPrefs.edit().putString(app.getString(R.string.key_theme), "2").commit();
        ((MainApplication) app).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void mainScreenTabsFollowTapsSwipesAndBack() {
        grantAll(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        // Three pages back the three tabs, and starting the main screen also starts the recorder
        // service.
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals(ScreenRecorderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Picking the screenshots item moves the pager to page 1 and retitles the screen; moving
        // the pager to page 2 selects the settings item in turn, so the two stay in step both
        // ways.
        activity.bottomNavigation.setSelectedItemId(R.id.nav_screenshots);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(app.getString(R.string.screenshots), activity.getTitle());

        activity.viewPager.setCurrentItem(2);
        assertEquals(R.id.nav_settings, activity.bottomNavigation.getSelectedItemId());
        assertEquals(app.getString(R.string.settings), activity.getTitle());

        // Back from a later tab first returns to page 0 without finishing; a second back from page
        // 0 finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionShowsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty result arrays count as a refusal, which brings up the explanation dialog.
        activity.onRequestPermissionsResult(1111, new String[0], new int[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permissions_deny_message),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button opens the app's details settings for a result; after a second
        // refusal, the negative button closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        activity.onRequestPermissionsResult(1111, new String[0], new int[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedNotificationsOfferSkipThatStoresOptOut() {
        grantAll(app);
        // With notifications off at the system level, a false permission result leads to a dialog
        // offering a skip button.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNotificationPermissionResult(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_skip).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Skip closes the dialog and stores false under check_notifications_permission.
        assertFalse(PrefsManager.getInstance(app).getBoolean("check_notifications_permission", true));
    }

    @Test
    public void bannerFindsNoAdAndStaysHidden() {
        grantAll(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Without the pro flag the banner holder gets one child that stays GONE because no ad is
        // found; with the flag no banner view is added at all.
        assertEquals(1, activity.bannerAds.getChildCount());
        assertEquals(View.GONE, activity.bannerAds.getChildAt(0).getVisibility());

        PrefsManager.getInstance(app).putBoolean("is_pro_version_purchased", true);
        MainActivity pro = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, pro.bannerAds.getChildCount());
    }
}
