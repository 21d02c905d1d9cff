/*
 * Runs a runtime permission flow that keeps repeating. requestPermissions filters out permissions
 * already granted, remembers the names, and asks the system for the rest under code 1111.
 * handlePermissionResult rechecks every remembered name, and if any is still missing it shows a
 * dialog whose OK button opens the app details settings under code 2222. handleSettingsResult
 * rechecks once more and either reports success or asks the system again. The cycle ends only when
 * everything is granted or the dialog's optional Cancel button cancels it.
 */
package app.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages runtime permission requests. Basically, its a callback based abstraction of
 * requestPermissions(...)
 *
 * <p>Forward the request code from onActivityResult() to handleSettingsResult() and the one
 * from onRequestPermissionsResult() to handlePermissionResult().
 */
public class PermissionRequester {
    public final Activity activity;
    public final Fragment fragment;
    /**
     * Adds every name from each request that needed the system dialog, including names already
     * granted. Nothing in this class removes them, so each later recheck also covers earlier
     * requests.
     */
    public final List<String> permissions = new ArrayList<>();
    public PermissionListener listener = new PermissionListener() {
        @Override
        public void onGranted() {
        }

        @Override
        public void onDenied() {
        }
    };

    /**
     * When true, the denial dialog also gets a Cancel button. That button is then the only way the
     * dialog reaches onDialogCancelled and reports denial.
     */
    public boolean showNegativeButton;

    /**
     * When null, the title falls back to R.string.warning, and a null dialogMessage falls back to
     * R.string.permissions_deny_message.
     */
    public String dialogTitle;

    public String dialogMessage;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
        fragment = null;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calling cancel() fires the dialog's cancel listener, onDialogCancelled, so onDenied runs
     * from here.
     */
    public static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public final void onDialogCancelled(DialogInterface dialog) {
        listener.onDenied();
    }

    /**
     * The settings result returns to onActivityResult with code 2222, which the caller must pass
     * to handleSettingsResult. If no settings screen exists, the stack trace is printed and no
     * listener method runs.
     */
    public final void openAppSettings(DialogInterface dialog, int which) {
        try {
            if (activity != null) {
                activity
                        .startActivityForResult(
                                new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + activity.getPackageName())),
                                2222);
            } else {
                fragment
                        .startActivityForResult(
                                new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + fragment.getActivity().getPackageName())),
                                2222);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final Activity getActivity() {
        return activity == null ? fragment.getActivity() : activity;
    }

    /**
     * call from onActivityResult()
     *
     * @param requestCode the request code
     * @return true if request was handled, otherwise false
     */
    public boolean handleSettingsResult(int requestCode) {
        if (requestCode == 2222) {

            // Rebuilds the missing list from every remembered permission. Example: if CAMERA and
            // RECORD_AUDIO are remembered and the user enabled only CAMERA in settings, only
            // RECORD_AUDIO is requested again.
            List<String> list = new ArrayList<>();
            for (String permission : permissions) {
                if (!hasPermission(getActivity(), permission)) {
                    list.add(permission);
                }
            }
            if (list.isEmpty()) {
                listener.onGranted();
            } else {
                if (activity != null) {
                    // Uses code 1111 so that the answer lands in handlePermissionResult and can
                    // lead back to the dialog.
                    ActivityCompat.requestPermissions(activity, list.toArray(new String[0]), 1111);
                } else {
                    fragment.requestPermissions(list.toArray(new String[0]), 1111);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * call from onRequestPermissionsResult()
     *
     * @param requestCode the request code
     * @return true if request was handled, otherwise false
     */
    public boolean handlePermissionResult(int requestCode) {
        if (requestCode == 1111) {
            List<String> list = new ArrayList<>();
            for (String permission : permissions) {
                if (!hasPermission(getActivity(), permission)) {
                    list.add(permission);
                }
            }
            if (list.isEmpty()) {
                listener.onGranted();
            } else {
                // The dialog cannot be cancelled with back or an outside tap, so it closes only
                // through a button. OK opens the app settings, and Cancel, when it is shown,
                // reports denial.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(dialogTitle == null ? getActivity().getString(R.string.warning) : dialogTitle)
                        .setMessage(dialogMessage == null ? getActivity().getString(R.string.permissions_deny_message) : dialogMessage)
                        .setPositiveButton(R.string.ok, this::openAppSettings)
                        .setCancelable(false)
                        .setOnCancelListener(this::onDialogCancelled);
                if (showNegativeButton) {
                    builder.setNegativeButton(R.string.cancel, PermissionRequester::cancelDialog);
                }
                builder.show();
            }
            return true;
        }
        return false;
    }

    /**
     * request permissions
     *
     * @param listener    the permission listener
     * @param permissions the permissions to be requested
     */
    public void requestPermissions(PermissionListener listener, String... permissions) {
        if (listener != null) {
            this.listener = listener;
        }
        // Check if we have permission
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(getActivity(), permission)) {
                list.add(permission);
            }
        }
        // When nothing is missing, onGranted runs at once, no system request is made, and nothing
        // is remembered.
        if (list.isEmpty()) {
            this.listener.onGranted();
        } else {
            // Remembers every passed name, including granted ones, so later rechecks catch a
            // permission the user revoked in the meantime.
            Collections.addAll(this.permissions, permissions);
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, list.toArray(new String[0]), 1111);
            } else {
                fragment.requestPermissions(list.toArray(new String[0]), 1111);
            }
        }
    }

    public void setShowNegativeButton(boolean show) {
        showNegativeButton = show;
    }

}
