/*
 * Applies the saved theme choice and starts the mobile ads SDK when the process starts, then asks
 * ScreenRecorderService to reset its state if it is not running.
 */
package com.ralroza.screenrecorder;

import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import app.recorder.PrefsManager;

import com.ralroza.screenrecorder.service.ScreenRecorderService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

public class MainApplication extends MultiDexApplication {

    /**
     * "0" follows the system night mode on Android Q and later, or battery saver before that; "1"
     * forces light and "2" forces dark; any other value leaves the current mode unchanged.
     */
    public static void setThemeMode(String mode) {
        switch (mode) {
            case "0":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                else
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                break;
            case "1":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "2":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                break;
        }
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
        // Do nothing when complete
    }

    private void initAds() {
        MobileAds.initialize(this, MainApplication::onAdsInitialized);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With no stored value the key defaults to "1", so a fresh install starts in light mode.
        setThemeMode(PrefsManager.getInstance(this).getString(getString(R.string.key_theme), "1"));
        // Ads initialization runs on its own thread so it does not hold up application startup.
        new Thread(this::initAds).start();
        ScreenRecorderService.resetStateIfNotRunning(this);
    }

}
