/*
 * Builds the recorder's settings screen from an XML preference resource and fills the resolution
 * list with sizes derived from the display's real pixel size. A shared-preference listener keeps
 * each list preference's summary and each switch's checked state in step with stored values. A
 * recording broadcast receiver disables the whole screen while a recording runs or is paused and
 * re-enables it on stop. Clicks on the three overlay-dependent switches go through an overlay
 * permission request that writes false back to the switch's key when denied. Other clicks open
 * billing, store, share, feedback or per-app notification screens. The listener and receiver are
 * registered in onViewCreated and released in onDestroyView.
 */
package com.ralroza.screenrecorder.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ralroza.feedback.FeedbackActivity;
import com.ralroza.screenrecorder.MainApplication;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.receiver.RecordingReceiver;
import com.ralroza.screenrecorder.service.ScreenRecorderService;

import app.permission.PermissionListener;
import app.permission.OverlayPermissionRequester;

import billing.BillingHelper;

import java.util.ArrayList;
import java.util.List;

import app.recorder.ShakeDetector;
import app.recorder.PrefsManager;
import app.recorder.MediaUtils;

public class Settings extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    /**
     * Host activity captured in onAttach; every preference lookup, toast, intent and PrefsManager
     * call below uses it.
     */
    public Activity activity;
    /**
     * Hidden at creation when already premium; afterwards the billing listener shows or hides it.
     */
    public Preference premiumPreference;
    public BillingHelper billing;
    public ListPreference resolutionPreference;
    public ListPreference bitratePreference;
    public ListPreference frameRatePreference;
    public ListPreference countdownPreference;
    public ListPreference shakePreference;
    public ListPreference orientationPreference;
    public ListPreference themePreference;
    public SwitchPreferenceCompat showFloatingButtonSwitch;
    public SwitchPreferenceCompat showCameraSwitch;
    public SwitchPreferenceCompat countdownBeforeStartSwitch;
    /**
     * Created at the end of onCreatePreferences; onActivityResult and the switch clicks depend on
     * it being set by then.
     */
    public OverlayPermissionRequester permissionHelper;
    /**
     * Blocks edits while a recording is active or paused, so settings cannot change under a
     * running recorder; onCreatePreferences sets the starting state because this receiver only
     * reports later transitions.
     */
    public final RecordingReceiver recordingReceiver = new RecordingReceiver() {
        @Override
        public void onRecordingStart() {
            getPreferenceScreen().setEnabled(false);
        }

        @Override
        public void onRecordingPause() {
            getPreferenceScreen().setEnabled(false);
        }

        @Override
        public void onRecordingStop() {
            getPreferenceScreen().setEnabled(true);
        }
    };

    /**
     * Halves, rounds and doubles, giving the nearest even integer, e.g. 1066.67 becomes 533.33,
     * then 533, then 1066; an exact half such as 641 gives 320.5, then 321, then 642.
     */
    public final int roundToEven(float number) {
        return 2 * Math.round(number / 2);
    }

    /**
     * Each option is "short x long": the short side is a fixed tier and the long side is scaled to
     * keep the display's aspect ratio and rounded to even. For a 720x1600 display this yields
     * 360x800, 480x1066 and 720x1600. A tier is added only when the short side reaches it. The
     * native size always ends the list, either as the top tier itself or appended afterwards.
     */
    public final String[] getResolutionOptions() {
        Point screenSize = new Point();
        // getRealSize reports the full display size without subtracting system decorations, so the
        // native entry matches the physical panel; max and min make the result independent of
        // current orientation.
        activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        final int landSize = Math.max(screenSize.x, screenSize.y);
        final int portSize = Math.min(screenSize.x, screenSize.y);
        if (portSize < 360 || landSize < 360 * landSize / portSize) {
            // A null result makes onCreatePreferences show a toast and finish the activity.
            return null; // not support
        }
        List<String> options = new ArrayList<>();
        options.add("360x" + roundToEven(360f * landSize / portSize));
        if (portSize >= 480) {
            options.add("480x" + roundToEven(480f * landSize / portSize));
        }
        if (portSize >= 720) {
            options.add("720x" + roundToEven(720f * landSize / portSize));
        }
        if (portSize >= 1080) {
            options.add("1080x" + roundToEven(1080f * landSize / portSize));
        }
        if (portSize >= 1440) {
            options.add("1440x" + roundToEven(landSize * 1440f / portSize));
        }
        // Appended only when no tier already produced the exact native string, e.g. when the short
        // side is not a tier value or the long side is odd, so the list never repeats it.
        if (!options.contains(portSize + "x" + landSize)) {
            options.add(portSize + "x" + landSize);
        }
        return options.toArray(new String[0]);
    }

    /**
     * keyRes selects what happens on the result: on grant only the floating-button key starts the
     * widget, and on deny the same key is written false, whichever of the three switches was
     * clicked.
     */
    public final void requestOverlayPermission(final int keyRes) {
        permissionHelper.requestPermissions(new PermissionListener() {
            @Override
            public void onGranted() {
                if (keyRes == R.string.key_show_floating_button) {
                    ScreenRecorderService.launchFloatingWidget(activity);
                }
            }

            @Override
            public void onDenied() {
                // Storing false under the switch's own key lets onSharedPreferenceChanged uncheck
                // that switch if this store is the one it watches.
                PrefsManager.getInstance(activity).putBoolean(getString(keyRes), false);
            }
        }, Manifest.permission.SYSTEM_ALERT_WINDOW);
    }

    /**
     * Tolerates null because findPreference returns null when a key is absent from the loaded XML.
     */
    public final void setPreferenceVisible(Preference preference, boolean visible) {
        if (preference != null) {
            preference.setVisible(visible);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the request code to the requester so it can decide whether the overlay permission
        // was granted and call the listener.
        permissionHelper.handleActivityResult(requestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity; it runs before
        // onCreatePreferences, which needs this field.
        activity = (Activity) context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_settings, rootKey);
        // Starts disabled unless the service is idle, matching what the recording receiver would
        // have set.
        getPreferenceScreen().setEnabled(ScreenRecorderService.isIdle());
        premiumPreference = findPreference(getString(R.string.key_buy_premium));
        resolutionPreference = findPreference(getString(R.string.key_resolution));
        bitratePreference = findPreference(getString(R.string.key_bitrate));
        frameRatePreference = findPreference(getString(R.string.key_frame_rate));
        countdownPreference = findPreference(getString(R.string.key_countdown_value));
        shakePreference = findPreference(getString(R.string.key_shake));
        orientationPreference = findPreference(getString(R.string.key_orientation));
        themePreference = findPreference(getString(R.string.key_theme));
        showFloatingButtonSwitch = findPreference(getString(R.string.key_show_floating_button));
        showCameraSwitch = findPreference(getString(R.string.key_show_camera));
        countdownBeforeStartSwitch = findPreference(getString(R.string.key_countdown_before_start));

        premiumPreference.setOnPreferenceClickListener(this);
        // Hidden at once for known premium users, before the billing helper reports anything.
        if (BillingHelper.isPremium(activity)) {
            setPreferenceVisible(premiumPreference, false);
        }
        billing = new BillingHelper(activity, new BillingHelper.BillingListener() {
            @Override
            public void onPremiumShown() {
                setPreferenceVisible(premiumPreference, true);
            }

            @Override
            public void onPremiumHidden() {
                setPreferenceVisible(premiumPreference, false);
            }
        });
        // config video resolution
        String[] resolutionOptions = getResolutionOptions();

        // The stored resolution falls back to the last, native entry, so a fresh install records
        // at full size; the summary shows the chosen entry.
        if (resolutionOptions != null) {
            resolutionPreference.setEntries(resolutionOptions);
            resolutionPreference.setEntryValues(resolutionOptions);
            resolutionPreference.setDefaultValue(resolutionOptions[resolutionOptions.length - 1]); // use the best resolution as default value
            resolutionPreference.setValue(PrefsManager.getInstance(activity).getString(getString(R.string.key_resolution), resolutionOptions[resolutionOptions.length - 1]));
            resolutionPreference.setSummary(resolutionPreference.getEntry());
        } else {
            Toast.makeText(activity, R.string.msg_not_support_device, Toast.LENGTH_SHORT).show();
            // Closing the activity leaves the screen unusable on displays whose short side is
            // under 360 pixels.
            activity.finish();
        }

        // Summaries are filled once here; later edits update them through
        // onSharedPreferenceChanged.
        bitratePreference.setSummary(bitratePreference.getEntry());
        frameRatePreference.setSummary(frameRatePreference.getEntry());
        countdownPreference.setSummary(countdownPreference.getEntry());
        shakePreference.setSummary(shakePreference.getEntry());
        orientationPreference.setSummary(orientationPreference.getEntry());
        themePreference.setSummary(themePreference.getEntry());
        showFloatingButtonSwitch.setOnPreferenceClickListener(this);
        showCameraSwitch.setOnPreferenceClickListener(this);
        countdownBeforeStartSwitch.setOnPreferenceClickListener(this);

        // Below API 23 the overlay permission is granted at install; on newer versions without it,
        // the three overlay-dependent switches are shown unchecked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(activity)) {
            // ok
        } else {
            showFloatingButtonSwitch.setChecked(false);
            showCameraSwitch.setChecked(false);
            countdownBeforeStartSwitch.setChecked(false);
        }

        Preference privacyPreference = findPreference(getString(R.string.key_privacy_policy));
        privacyPreference.setOnPreferenceClickListener(this);

        Preference rateAppPreference = findPreference(getString(R.string.key_rate_app));
        rateAppPreference.setOnPreferenceClickListener(this);

        Preference shareAppPreference = findPreference(getString(R.string.key_share_app));
        shareAppPreference.setOnPreferenceClickListener(this);

        Preference moreAppPreference = findPreference(getString(R.string.key_more_apps));
        moreAppPreference.setOnPreferenceClickListener(this);

        Preference sendFeedbackPreference = findPreference(getString(R.string.key_send_feedback));
        sendFeedbackPreference.setOnPreferenceClickListener(this);

        Preference notificationPreference = findPreference(getString(R.string.key_notifications));
        // The row is shown and made clickable only when MediaUtils reports notification settings
        // are available, since the click opens the per-app notification settings screen.
        if (MediaUtils.hasNotificationSettings()) {
            notificationPreference.setVisible(true);
            notificationPreference.setOnPreferenceClickListener(this);
        } else {
            notificationPreference.setVisible(false);
        }

        // Hide Show Touches for Android 6.0+
        if (activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setPreferenceVisible(findPreference(getString(R.string.key_show_touches)), false);
        }

        // Hide Show Camera if camera hardware not found
        PackageManager packageManager = activity.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            setPreferenceVisible(showCameraSwitch, false);
        }

        // Hide Shake option if Shake Detector is not available
        ShakeDetector shakeDetector = new ShakeDetector(activity, null);
        if (!shakeDetector.isAvailable()) {
            setPreferenceVisible(shakePreference, false);
        }
        permissionHelper = new OverlayPermissionRequester(this);
    }

    @Override
    public void onDestroyView() {
        // Each release here undoes a registration made in onViewCreated or a helper made in
        // onCreatePreferences, so they stay paired across view re-creation.
        billing.release();
        PrefsManager.getInstance(activity).unregisterPreferenceListener(this);
        recordingReceiver.unregister(activity);
        super.onDestroyView();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches by comparing the clicked key with each string resource; true marks the click
        // handled and false lets default handling proceed for unknown keys.
        String key = preference.getKey();

        if (getString(R.string.key_buy_premium).equals(key)) {
            billing.purchase();
            return true;
        }

        if (getString(R.string.key_notifications).equals(key)) {
            // Opens the system notification settings for this package only.
            startActivity(new Intent()
                    .setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            return true;
        }

        if (getString(R.string.key_show_floating_button).equals(key)) {
            // The permission request runs on every click of these switches, whether the switch was
            // turned on or off.
            requestOverlayPermission(R.string.key_show_floating_button);
            return true;
        }

        if (getString(R.string.key_show_camera).equals(key)) {
            requestOverlayPermission(R.string.key_show_camera);
            return true;
        }

        if (getString(R.string.key_countdown_before_start).equals(key)) {
            requestOverlayPermission(R.string.key_countdown_before_start);
            return true;
        }

        if (getString(R.string.key_privacy_policy).equals(key)) {
            // Failures, such as no app handling the link, are printed and the click is still
            // reported handled.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://policy.example/privacy/")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        if (getString(R.string.key_rate_app).equals(key)) {
            try {
                // Tries the Play Store app first; if starting it throws, the web store page opens
                // instead, and "show_rate" is set to false on either path.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName()))
                        .setPackage("com.android.vending"));
                PrefsManager.getInstance(activity).putBoolean("show_rate", false);
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                PrefsManager.getInstance(activity).putBoolean("show_rate", false);
            }
            return true;
        }

        if (getString(R.string.key_more_apps).equals(key)) {
            try {
                // Same app-first then web pattern as rating, without writing any preference.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://dev?id=DEVELOPER_ID"))
                        .setPackage("com.android.vending"));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
            }
            return true;
        }

        if (getString(R.string.key_share_app).equals(key)) {
            try {
                // A chooser lets the user pick the target app for a plain-text message made of the
                // app name and a store link.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                                .putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + activity.getPackageName())
                                .setType("text/plain"),
                        getString(R.string.share_with)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        if (getString(R.string.key_send_feedback).equals(key)) {
            startActivity(new Intent(activity, FeedbackActivity.class));
            return true;
        }

        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key refreshes only its own preference; a key that matches none of them is ignored.
        if (key.equals(getString(R.string.key_resolution))) {
            resolutionPreference.setSummary(resolutionPreference.getEntry());
        } else if (key.equals(getString(R.string.key_bitrate))) {
            bitratePreference.setSummary(bitratePreference.getEntry());
        } else if (key.equals(getString(R.string.key_frame_rate))) {
            frameRatePreference.setSummary(frameRatePreference.getEntry());
        } else if (key.equals(getString(R.string.key_countdown_value))) {
            countdownPreference.setSummary(countdownPreference.getEntry());
        } else if (key.equals(getString(R.string.key_shake))) {
            shakePreference.setSummary(shakePreference.getEntry());
        } else if (key.equals(getString(R.string.key_orientation))) {
            orientationPreference.setSummary(orientationPreference.getEntry());
        } else if (key.equals(getString(R.string.key_theme))) {
            themePreference.setSummary(themePreference.getEntry());
            // Applies the new theme immediately, defaulting to "1" when the value is missing.
            MainApplication.setThemeMode(sharedPreferences.getString(key, "1"));
        } else if (key.equals(getString(R.string.key_show_floating_button))) {
            // Re-syncs the switch with the stored value, e.g. after a denied permission wrote
            // false; a missing value counts as true.
            showFloatingButtonSwitch.setChecked(sharedPreferences.getBoolean(key, true));
        } else if (key.equals(getString(R.string.key_show_camera))) {
            showCameraSwitch.setChecked(sharedPreferences.getBoolean(key, true));
        } else if (key.equals(getString(R.string.key_countdown_before_start))) {
            countdownBeforeStartSwitch.setChecked(sharedPreferences.getBoolean(key, true));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and released in onDestroyView, so callbacks only arrive while the view
        // exists.
        PrefsManager.getInstance(activity).registerPreferenceListener(this);
        recordingReceiver.register(activity);
    }
}
