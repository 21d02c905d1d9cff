/*
 * Collects feedback, name and email from three text fields, checking them in that order and
 * stopping at the first blank one. It then sends them, with the device model, app label and
 * package name, through FeedbackService. Sending can start from the floating button or from the
 * toolbar send item, which is visible only while the app bar listener reports state 1. The
 * thank-you dialog is shown as soon as the request is queued, without waiting for a response, and
 * dismissing it finishes the activity.
 */
package com.ralroza.feedback;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralroza.screenrecorder.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Main-thread handler used only to post the delayed clearing of field errors.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public EditText feedbackInput;
    public EditText nameInput;
    public EditText emailInput;
    public TextInputLayout feedbackLayout;
    public TextInputLayout nameLayout;
    public TextInputLayout emailLayout;
    /**
     * Set once the options menu is inflated and null until then, which is why the app bar listener
     * checks it before use.
     */
    public MenuItem sendItem;

    public static void clearError(TextInputLayout textInputLayout) {
        textInputLayout.setError(null);
    }

    /**
     * labelRes is 0 when the manifest label is a literal string, so nonLocalizedLabel is used;
     * otherwise the label resource is resolved for the current locale.
     */
    public final String getAppName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    /**
     * Returns the trimmed text, or null when it is blank. For example "  " trims to empty, so the
     * layout shows the not-empty error, the field takes focus and the error is cleared after 1500
     * ms.
     */
    public final String validateField(EditText editText, TextInputLayout textInputLayout) {
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            textInputLayout.setError(getString(R.string.not_be_empty));
            // Drops every pending clear on this handler before posting the new one, so only the
            // most recent error has a timer.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> clearError(textInputLayout), 1500);
            editText.requestFocus();
            return null;
        }
        return text;
    }

    /**
     * view is never read, so the menu path can pass null.
     */
    @Override
    public void onClick(View view) {
        // Extract feedback
        String feedback = validateField(feedbackInput, feedbackLayout);
        if (TextUtils.isEmpty(feedback))
            return;
        // Extract name
        String name = validateField(nameInput, nameLayout);
        if (TextUtils.isEmpty(name))
            return;
        // Extract email
        String email = validateField(emailInput, emailLayout);
        if (TextUtils.isEmpty(email))
            return;

        // Relies on FeedbackService.init, which onCreate calls before any click can arrive.
        FeedbackService.getApi().sendFeedback(
                name,
                email,
                Build.MODEL,
                getAppName(),
                getPackageName(),
                feedback
        ).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }

        });

        // Not cancelable, so the only way out is the OK button, and its dismissal finishes the
        // activity.
        new MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .setMessage(R.string.thank_you_for_your_feedback)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(d -> finish())
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedbackService.init(this);
        setContentView(R.layout.activity_feedback);
        setSupportActionBar(findViewById(R.id.toolbar));

        findViewById(R.id.fab).setOnClickListener(this);
        feedbackInput = findViewById(R.id.et_feedback);
        nameInput = findViewById(R.id.et_name);
        emailInput = findViewById(R.id.et_email);
        feedbackLayout = findViewById(R.id.til_feedback);
        nameLayout = findViewById(R.id.til_name);
        emailLayout = findViewById(R.id.til_email);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new support.AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, int state) {
                // State 1 from the listener shows the send item; any other state hides it.
                if (sendItem != null)
                    sendItem.setVisible(state == 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        sendItem = menu.findItem(R.id.action_send_feedback);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send_feedback) {
            // The menu item runs the same validation and send as the floating button.
            onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
