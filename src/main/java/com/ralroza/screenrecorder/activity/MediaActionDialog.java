/*
 * Shows one media item on a dialog-styled screen with share, delete and open actions. onCreate
 * reads the item from the intent built by createIntent and wires the buttons. Opening first goes
 * through a reward ad, and deleting asks for confirmation before it removes the item and closes
 * the screen. The preference listener is active only between onStart and onStop.
 */
package com.ralroza.screenrecorder.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.model.MediaDetail;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ads.RewardAds;

import billing.BillingHelper;

import app.recorder.PrefsManager;
import app.recorder.MediaUtils;

public class MediaActionDialog extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public RewardAds rewardAds;

    /**
     * NEW_TASK lets callers outside an activity start this screen, and together with CLEAR_TASK it
     * clears any existing task, so this screen stands alone.
     */
    public static Intent createIntent(Context context, MediaDetail mediaDetail) {
        Intent intent = new Intent(context, MediaActionDialog.class);
        intent.putExtra("extra_media", mediaDetail);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public final void share(MediaDetail mediaDetail, View view) {
        MediaUtils.shareMedia(MediaActionDialog.this, mediaDetail);
    }

    public final void onDeleteConfirmed(MediaDetail mediaDetail, DialogInterface dialog, int which) {
        // From Android 10 the item is removed through its content Uri; older versions use delete.
        // The dialog closes after either.
        if (MediaUtils.isAndroidQOrLater())
            mediaDetail.deleteUri(this);
        else
            mediaDetail.delete(this);
        finish();
    }

    public final void onDeleteClicked(MediaDetail mediaDetail, View view) {
        new MaterialAlertDialogBuilder(MediaActionDialog.this)
                .setTitle(R.string.confirm)
                .setMessage(mediaDetail.isVideo() ? R.string.msg_confirm_delete_video : R.string.msg_confirm_delete_screenshot)
                .setPositiveButton(R.string.ok, (dialog, which) -> onDeleteConfirmed(mediaDetail, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Opens the item whatever the ad reports, so a failed or skipped ad does not block viewing.
     */
    public final void openMediaAfterAd(MediaDetail mediaDetail, boolean success) {
        MediaUtils.openMedia(MediaActionDialog.this, mediaDetail);
    }

    public final void onThumbnailClicked(MediaDetail mediaDetail, View view) {
        rewardAds.showAd(false, success -> openMediaAfterAd(mediaDetail, success));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rewardAds = new RewardAds(this);
        // ACTION_CLOSE_SYSTEM_DIALOGS is sent only below Android 12, where apps may still send it.
        // It closes open system windows such as the notification shade.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        MediaDetail mediaDetail = getIntent().getParcelableExtra("extra_media");
        // Without the extra, the screen closes before any layout is set.
        if (mediaDetail == null) {
            finish();
            return;
        }
        setContentView(R.layout.dialog_media_action);
        // The play badge appears only for videos. The badge and the thumbnail share openListener,
        // so either one opens the item.
        findViewById(R.id.iv_video_play).setVisibility(mediaDetail.isVideo() ? View.VISIBLE : View.GONE);
        ImageView ivThumbnail = findViewById(R.id.iv_thumbnail);
        Glide.with(this)
                .load(mediaDetail.getUri())
                .centerCrop()
                .into(ivThumbnail);
        findViewById(R.id.iv_share).setOnClickListener(v -> {
            share(mediaDetail, v);
        });
        findViewById(R.id.iv_delete).setOnClickListener(v -> {
            onDeleteClicked(mediaDetail, v);
        });
        View.OnClickListener openListener = v -> {
            onThumbnailClicked(mediaDetail, v);
        };
        findViewById(R.id.iv_thumbnail).setOnClickListener(openListener);
        findViewById(R.id.iv_video_play).setOnClickListener(openListener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("is_pro_version_purchased".equals(key)) {
            // On a purchase change, ads are paused only when the user is not premium and no reward
            // ad is loaded; in every other case the change is ignored.
            if (BillingHelper.isPremium(this) || rewardAds.isAdLoaded()) return;
            rewardAds.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PrefsManager.getInstance(this).registerPreferenceListener(this);
    }

    @Override
    public void onStop() {
        PrefsManager.getInstance(this).unregisterPreferenceListener(this);
        super.onStop();
    }
}
