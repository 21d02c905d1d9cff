/*
 * Runs a pass over a remembered list of permissions and opens at most one system settings screen
 * per pass, SYSTEM_ALERT_WINDOW first and WRITE_SETTINGS second. requestPermissions merges new
 * names into the list, starts the first screen still needed, and returns. The caller must forward
 * onActivityResult request codes to handleActivityResult, which either reports denial or runs the
 * pass again with the saved listener. A pass that needs no screen ends with onGranted if the list
 * is empty, or with onDenied after clearing it.
 */
package app.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Requests the overlay and write-settings permissions through their settings screens. */
public class OverlayPermissionRequester {
    public final Fragment fragment;
    public final Activity activity;
    /**
     * Holds the permissions across passes, with each name at most once. A name leaves the list
     * when its screen is no longer needed, and the whole list is cleared when a pass ends denied.
     */
    public final List<String> permissions = new ArrayList<>();
    /**
     * Starts as a no-op, so callbacks can run before any listener has been supplied. Passing a
     * null listener keeps the current one.
     */
    public PermissionListener listener = new PermissionListener() {
        @Override
        public void onGranted() {
        }

        @Override
        public void onDenied() {
        }
    };
    /**
     * Set when the overlay screen could not be opened and never reset afterwards, so later passes
     * drop SYSTEM_ALERT_WINDOW without asking for it.
     */
    public boolean overlaySettingFailed;
    public boolean writeSettingFailed;

    public OverlayPermissionRequester(Fragment fragment) {
        this.fragment = fragment;
        activity = null;
    }

    /**
     * Uses the activity field if it is set, and otherwise the fragment's activity, which is null
     * while the fragment is not attached.
     */
    public final Activity getActivity() {
        return activity == null ? fragment.getActivity() : activity;
    }

    /**
     * Either settings screen returning restarts the whole pass over the remembered permissions,
     * unless the user came back without granting that screen's permission, which is a denial.
     * 3333 is the overlay screen, 4444 the write-settings screen.
     */
    public boolean handleActivityResult(int requestCode) {
        if (requestCode == 3333 || requestCode == 4444) {
            // This branch denies only when the screen did open, because its flag is false, and the
            // permission is still missing. Example: the overlay screen does not exist, so
            // overlaySettingFailed is true, the test is false, and the pass reruns and drops the
            // permission.
            if (requestCode == 3333 ? !overlaySettingFailed && !Settings.canDrawOverlays(getActivity())
                    : !writeSettingFailed && !Settings.System.canWrite(getActivity())) {
                listener.onDenied();
            } else {
                // Passes the field itself back in, and requestPermissions skips names already
                // present, so the list does not grow.
                requestPermissionList(listener, permissions);
            }
            return true;
        }
        return false;
    }

    public final void requestPermissionList(PermissionListener listener, List<String> list) {
        requestPermissions(listener, list.toArray(new String[0]));
    }

    public void requestPermissions(PermissionListener listener, String... permissions) {
        if (listener != null) {
            this.listener = listener;
        }
        for (String s : permissions) {
            if (!this.permissions.contains(s)) {
                this.permissions.add(s);
            }
        }
        if (this.permissions.contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            // The screen opens only on API level M or later, when the permission is not yet
            // allowed and no earlier launch failed. In every other case the else branch drops the
            // permission and the pass continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity()) && !overlaySettingFailed) {
                try {
                    if (activity != null) {
                        activity.startActivityForResult(
                                new Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + activity.getPackageName())),
                                3333);
                    } else {
                        fragment.startActivityForResult(
                                new Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + fragment.getActivity().getPackageName())),
                                3333);
                    }
                } catch (ActivityNotFoundException e) {
                    // The flag is set before handleActivityResult runs, so that call reruns the
                    // pass instead of denying. The rerun removes SYSTEM_ALERT_WINDOW and moves on
                    // to WRITE_SETTINGS.
                    overlaySettingFailed = true;
                    handleActivityResult(3333);
                }
                // Returns with the permission still listed, and the pass continues only when a
                // result code reaches handleActivityResult.
                return;
            } else {
                this.permissions.remove(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
            }
        }
        if (this.permissions.contains(android.Manifest.permission.WRITE_SETTINGS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity()) && !writeSettingFailed) {
                try {
                    if (activity != null) {
                        activity.startActivityForResult(
                                new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:" + activity.getPackageName())),
                                4444);
                    } else {
                        fragment.startActivityForResult(
                                new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:" + fragment.getActivity().getPackageName())),
                                4444);
                    }
                } catch (ActivityNotFoundException e) {
                    // Handled the same way as the overlay case: the rerun drops WRITE_SETTINGS and
                    // then finishes the pass.
                    writeSettingFailed = true;
                    handleActivityResult(4444);
                }
                return;
            } else {
                this.permissions.remove(android.Manifest.permission.WRITE_SETTINGS);
            }
        }
        // An emptied list reports success. Any other permission left is one this class can't ask
        // for, so the pass ends denied and drops it.
        if (this.permissions.isEmpty()) {
            this.listener.onGranted();
        } else {
            this.permissions.clear();
            this.listener.onDenied();
        }
    }
}
