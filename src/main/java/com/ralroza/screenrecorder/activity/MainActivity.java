/*
 * Hosts the app's three-page main screen (videos, screenshots, settings) and admits the user only
 * after runtime permissions are granted. onCreate finds the views, may register the two
 * notification launchers, and then asks PermissionRequester for a permission set chosen by Android
 * version. onGranted builds the pager and keeps it in step with the bottom navigation, starts the
 * recorder service's notification, and may prompt for notifications. The notification flow runs
 * permissionLauncher, then onNotificationPermissionResult, then settingsLauncher, then
 * onSettingsResult, which can loop back to the permission prompt. A change to the purchase
 * preference switches the banner ads on or off.
 */
package com.ralroza.screenrecorder.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.ads.BannerAds;
import com.ralroza.screenrecorder.fragment.MediaList;
import com.ralroza.screenrecorder.fragment.Settings;
import com.ralroza.screenrecorder.service.ScreenRecorderService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.permission.PermissionListener;
import app.permission.PermissionRequester;

import color.ContrastChecker;

import billing.BillingHelper;

import app.recorder.PrefsManager;
import app.recorder.MediaUtils;

import app.recorder.ui.FragmentTabAdapter;

public class MainActivity extends AppCompatActivity implements PermissionListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public ViewPager viewPager;
    public BottomNavigationView bottomNavigation;
    public PermissionRequester permissionRequester;
    public BannerAds bannerAds;
    /**
     * Both launchers stay null when the check_notifications_permission preference is false, which
     * onGranted tests before prompting. They are registered together, so a result that arrives
     * through settingsLauncher always finds permissionLauncher set.
     */
    public ActivityResultLauncher<String> permissionLauncher;
    public ActivityResultLauncher<Intent> settingsLauncher;

    /**
     * Runs on return from the app's notification settings screen. On Android 13+ with
     * notifications still off it asks for POST_NOTIFICATIONS again; otherwise it sends
     * COMMAND_SHOW_NOTIFICATION to the recorder service.
     */
    public final void onSettingsResult(ActivityResult result) {
        if (MediaUtils.isAndroidTiramisuOrLater()
                && !((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            startService(new Intent(this, ScreenRecorderService.class).putExtra(
                    ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_SHOW_NOTIFICATION));
        }
    }

    /**
     * Result of the POST_NOTIFICATIONS request. A grant shows the service notification. A denial
     * on Android 13+ shows a non-cancelable dialog, and below 13 a denial does nothing.
     */
    public final void onNotificationPermissionResult(Boolean result) {
        if (result) {
            startService(new Intent(this, ScreenRecorderService.class).putExtra(
                    ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_SHOW_NOTIFICATION));
        } else {
            if (MediaUtils.isAndroidTiramisuOrLater()) {
                // Skip cancels and Allow dismisses, and both end in the dismiss listener. It
                // stores false for check_notifications_permission, so later runs of onCreate
                // register no launchers and never prompt again.
                AlertDialog dialog = new MaterialAlertDialogBuilder(MainActivity.this)
                        .setCancelable(false)
                        .setOnDismissListener(dialog1 -> PrefsManager.getInstance(this).putBoolean("check_notifications_permission", false))
                        .setTitle(R.string.notifications)
                        .setMessage(R.string.allow_notifications)
                        .setView(R.layout.dialog_notifications)
                        .show();
                // The buttons can be found here only because show() has already inflated the
                // custom layout.
                dialog.findViewById(R.id.btn_skip).setOnClickListener(v -> dialog.cancel());
                dialog.findViewById(R.id.btn_allow).setOnClickListener(v -> {
                    Intent intent = new Intent().setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    // Returning from the settings screen lands in onSettingsResult, which prompts
                    // again if notifications are still off.
                    settingsLauncher.launch(intent);
                    dialog.dismiss();
                });
            }
        }
    }

    /**
     * Any open action mode on either media page is closed first. The item then picks the title and
     * page index: videos 0, screenshots 1, settings 2. An unknown item returns false, so the
     * navigation does not mark it as selected.
     */
    public final boolean onNavigationItemSelected(FragmentTabAdapter adapter, MenuItem item) {
        ((MediaList) adapter.getItem(0)).finishActionMode();
        ((MediaList) adapter.getItem(1)).finishActionMode();
        switch (item.getItemId()) {
            case R.id.nav_videos:
                setTitle(R.string.videos);
                viewPager.setCurrentItem(0);
                return true;
            case R.id.nav_screenshots:
                setTitle(R.string.screenshots);
                viewPager.setCurrentItem(1);
                return true;
            case R.id.nav_settings:
                setTitle(R.string.settings);
                viewPager.setCurrentItem(2);
                return true;
        }
        return false;
    }

    /**
     * Asks ContrastChecker about a fixed color constant, so the answer does not depend on any app
     * state. The back handler uses it.
     */
    public final boolean isDarkTheme() {
        return new ContrastChecker(this).setColor(0xFFFBC02D).isDark();
    }

    @Override
    public void onGranted() {
        // Page order matters because onNavigationItemSelected and onPageSelected cast pages 0 and
        // 1 to MediaList, so the two media lists must stay first.
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(MediaList.createForType(0));
        adapter.addFragment(MediaList.createForType(1));
        adapter.addFragment(new Settings());
        viewPager.setAdapter(adapter);
        // With three pages the limit is 2, so every page stays loaded and neither media list is
        // dropped while another page is shown.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((MediaList) adapter.getItem(0)).finishActionMode();
                ((MediaList) adapter.getItem(1)).finishActionMode();
                // Mirrors onNavigationItemSelected from the pager side, so swiping and tapping
                // keep the title and the selected tab in step.
                switch (position) {
                    case 0:
                        setTitle(R.string.videos);
                        bottomNavigation.setSelectedItemId(R.id.nav_videos);
                        break;
                    case 1:
                        setTitle(R.string.screenshots);
                        bottomNavigation.setSelectedItemId(R.id.nav_screenshots);
                        break;
                    case 2:
                        setTitle(R.string.settings);
                        bottomNavigation.setSelectedItemId(R.id.nav_settings);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        bottomNavigation.setOnItemSelectedListener(item -> onNavigationItemSelected(adapter, item));

        // This runs on every grant, whatever happens with the notification prompt below.
        startService(new Intent(this, ScreenRecorderService.class).putExtra(
                ScreenRecorderService.EXTRA_COMMAND, ScreenRecorderService.COMMAND_SHOW_NOTIFICATION));

        // Without overlay permission on Android 6+, both preferences are reset on every grant.
        // Turning them on elsewhere does not last until that permission is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) {
            PrefsManager.getInstance(this).putBoolean(getString(R.string.key_show_floating_button), false);
            PrefsManager.getInstance(this).putBoolean(getString(R.string.key_countdown_before_start), false);
        }

        // Prompts only when the launchers were registered, the service is idle, the device runs
        // Android 13+ and notifications are disabled. The answer goes to
        // onNotificationPermissionResult.
        if (permissionLauncher != null && ScreenRecorderService.isIdle() && MediaUtils.isAndroidTiramisuOrLater()
                && !((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onDenied() {
        // Any refusal closes the main screen, so the pages built in onGranted never appear.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is passed on so permissionRequester can settle the request begun in
        // onCreate when the user returns from a settings screen.
        permissionRequester.handleSettingsResult(requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.videos);
        setSupportActionBar(findViewById(R.id.toolbar));
        bannerAds = findViewById(R.id.banner_ads);
        bottomNavigation = findViewById(R.id.navigation);
        viewPager = findViewById(R.id.view_pager);

        // Launchers must be registered here, before the activity starts. Once the flag is false
        // they are not created for this instance.
        if (PrefsManager.getInstance(this).getBoolean("check_notifications_permission", true)) {
            settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
            permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onNotificationPermissionResult);
        }
        permissionRequester = new PermissionRequester(this);
        permissionRequester.setShowNegativeButton(true);
        // Android 13+ asks for the split media read permissions, Android 10 to 12 for
        // READ_EXTERNAL_STORAGE, and older versions also for WRITE_EXTERNAL_STORAGE. Audio and
        // camera are requested on every version.
        if (MediaUtils.isAndroidTiramisuOrLater()) {
            permissionRequester.requestPermissions(this,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
            );
        } else if (MediaUtils.isAndroidQOrLater()) {
            permissionRequester.requestPermissions(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
            );
        } else {
            permissionRequester.requestPermissions(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA
            );
        }

        // Paired with the unregister call in onDestroy.
        PrefsManager.getInstance(this).registerPreferenceListener(this);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back from the settings or screenshots page returns to videos. On the videos page
                // the activity finishes only if the service is busy or isDarkTheme is false;
                // otherwise the press is consumed and nothing happens.
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                } else if (!ScreenRecorderService.isIdle() || !isDarkTheme()) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        PrefsManager.getInstance(this).unregisterPreferenceListener(this);
        // The banner follows the activity lifecycle: it pauses in onPause, resumes in onResume and
        // is destroyed here.
        bannerAds.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        bannerAds.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This handles the system permission dialog's result the same way onActivityResult handles
        // the settings screen's result.
        permissionRequester.handlePermissionResult(requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerAds.resume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the purchase flag matters here. Ads are shown whenever BillingHelper does not
        // report premium.
        if ("is_pro_version_purchased".equals(key)) {
            bannerAds.setShowAds(!BillingHelper.isPremium(this));
        }
    }
}
