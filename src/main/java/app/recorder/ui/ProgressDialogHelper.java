/*
 * Wraps a Material alert dialog that shows a progress bar, a percent label and an elapsed/total
 * time label. The caller sets the total with setMaxDuration, then feeds progress as a raw value or
 * as a fraction of the max, and each update rewrites both labels. The only button cancels the
 * dialog, which reaches any listener set through setOnCancelListener.
 */
package app.recorder.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.ralroza.screenrecorder.R;
import com.ralroza.screenrecorder.widget.CustomProgressBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.recorder.MediaUtils;

public class ProgressDialogHelper {
    public final TextView timeText;
    public final TextView percentText;
    public final CustomProgressBar progressBar;
    public AlertDialog dialog;
    /**
     * Format code passed to formatDurationStyled; setMaxDuration sets it to 2 for totals of an
     * hour or more and to 1 otherwise.
     */
    public int timeFormat = 1;

    public ProgressDialogHelper(@NonNull Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress_bar, null, false);
        progressBar = view.findViewById(R.id.custom_progress_bar);
        percentText = view.findViewById(R.id.tv_percent);
        timeText = view.findViewById(R.id.tv_time);
        dialog = new MaterialAlertDialogBuilder(context)
                .setView(view)
                .setNegativeButton(R.string.cancel, (d, w) -> onCancelClick(d, w))
                .create();
    }

    public void setTitle(int resId) {
        dialog.setTitle(resId);
    }

    public void setProgressFraction(double fraction) {
        // Scales a 0..1 fraction to progress units, truncating: a fraction of 0.25 with a max of
        // 60000 gives 15000.
        updateProgress((long) (fraction * progressBar.getMax()));
    }

    public void setMaxDuration(long duration) {
        progressBar.setMax(duration);
        timeFormat = duration >= DateUtils.HOUR_IN_MILLIS ? 2 : 1;
        // Resets the label to zero over the new total, so it reads correctly before the first
        // update.
        timeText.setText(String.format("%s%s%s",
                MediaUtils.formatDurationStyled(0, timeFormat),
                "/",
                MediaUtils.formatDurationStyled(duration, timeFormat)));
    }

    public void updateProgress(long progress) {
        progressBar.setProgress(progress);
        // Whole-number percent, truncated: progress 15000 of a max of 60000 gives 25%. This
        // division relies on the max already set by setMaxDuration.
        percentText.setText(100 * progress / progressBar.getMax() + "%");
        timeText.setText(String.format("%s%s%s",
                MediaUtils.formatDurationStyled(progress, timeFormat),
                "/",
                MediaUtils.formatDurationStyled(progressBar.getMax(), timeFormat)));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void cancel() {
        dialog.cancel();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        dialog.setOnShowListener(listener);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Bound to the negative button; it cancels the helper's own dialog field, which fires the
     * cancel listener set here.
     */
    public final void onCancelClick(DialogInterface dialog, int which) {
        this.dialog.cancel();
    }
}
