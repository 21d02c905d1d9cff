/*
 * The callback pair that both permission requesters use to report the final outcome of a request.
 */
package app.permission;

public interface PermissionListener {
    void onGranted();

    void onDenied();
}
