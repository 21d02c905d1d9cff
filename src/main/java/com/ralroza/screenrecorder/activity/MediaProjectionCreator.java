/*
 * Base for short-lived activities that get screen-capture consent before handing work to the
 * recorder service. When the service is idle, onCreate launches the system consent screen and
 * sends its result to onProjectionGranted. When the service is busy, onCreate calls
 * onStartWithoutProjection instead. In both cases the activity finishes without animation right
 * after the subclass hook returns.
 */
package com.ralroza.screenrecorder.activity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.service.ScreenRecorderService;

public abstract class MediaProjectionCreator extends AppCompatActivity {
    /**
     * Bound to the main looper. Callbacks are not removed on finish, so work posted through
     * runDelayed still runs after the activity closes.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Uses the same task flags as MediaActionDialog plus NO_ANIMATION, so the launch shows no
     * transition.
     */
    public static Intent createIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public void runDelayed(Runnable r, long delay) {
        handler.postDelayed(r, delay);
    }

    public final void finishWithResult(boolean ok) {
        setResult(ok ? RESULT_OK : RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    public abstract void onStartWithoutProjection();

    public abstract void onProjectionGranted(int resultCode, Intent data);

    private void onProjectionResult(ActivityResult result) {
        // Only RESULT_CANCELED counts as a refusal. Any other code, along with its data, goes to
        // the subclass.
        if (result.getResultCode() == RESULT_CANCELED) {
            Toast.makeText(MediaProjectionCreator.this, R.string.msg_permission_denied, Toast.LENGTH_SHORT).show();
            finishWithResult(false);
        } else {
            onProjectionGranted(result.getResultCode(), result.getData());
            finishWithResult(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        if (ScreenRecorderService.isIdle()) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (projectionManager != null) {
                ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        this::onProjectionResult
                );
                launcher.launch(projectionManager.createScreenCaptureIntent());
            } else {
                finishWithResult(false);
            }
        } else {
            onStartWithoutProjection();
            finishWithResult(true);
        }
    }
}
