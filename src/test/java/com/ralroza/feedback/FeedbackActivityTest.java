/*
 * Robolectric tests of the feedback screen. They cover the send menu item following the app bar's
 * collapse, validation that marks the first empty field and clears the mark later, and a full send
 * against a local feedback server that writes each posted field to a properties file. open runs
 * the activity through its whole start-up, and idle runs pending main-looper work so posted UI
 * changes land before the checks.
 */
package com.ralroza.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;
import com.ralroza.screenrecorder.R;
import com.sun.net.httpserver.HttpServer;

import feedbackserver.FeedbackServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    @Test
    public void sendItemShowsOnlyWhileCollapsed() {
        FeedbackActivity activity = open();
        idle();
        assertFalse(activity.sendItem.isVisible());
        AppBarLayout appBar = activity.findViewById(R.id.app_bar);
        // Collapsing without animation lets one idle settle the offset change that toggles the
        // item.
        appBar.setExpanded(false, false);
        idle();
        assertTrue(activity.sendItem.isVisible());
        appBar.setExpanded(true, false);
        idle();
        assertFalse(activity.sendItem.isVisible());
    }

    @Test
    public void emptyFieldsAreMarkedInOrderAndClearedAfterDelay() {
        FeedbackActivity activity = open();
        activity.findViewById(R.id.fab).performClick();
        // With every field empty, feedback is checked first and gets both the error and the focus.
        assertEquals(app.getString(R.string.not_be_empty), activity.feedbackLayout.getError());
        assertTrue(activity.feedbackInput.hasFocus());

        // Blank text counts as empty: the name is marked next, and the email after it.
        activity.feedbackInput.setText("Works well");
        activity.nameInput.setText("   ");
        activity.findViewById(R.id.fab).performClick();
        assertEquals(app.getString(R.string.not_be_empty), activity.nameLayout.getError());
        assertTrue(activity.nameInput.hasFocus());
        activity.nameInput.setText("Ana");
        activity.findViewById(R.id.fab).performClick();
        assertEquals(app.getString(R.string.not_be_empty), activity.emailLayout.getError());
        assertTrue(activity.emailInput.hasFocus());
        // No dialog has appeared, so nothing is sent while a field is empty.
        assertNull(ShadowDialog.getLatestDialog());

        // The error clears 1500 ms after it is set: at 1499 ms the mark remains, and one more
        // millisecond removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(app.getString(R.string.not_be_empty), activity.emailLayout.getError());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(activity.emailLayout.getError());
    }

    @Test
    public void sendPostsAllFieldsAndThankYouClosesScreen() throws Exception {
        File out = new File(tmp.getRoot(), "feedback.properties");
        // The server listens on the port of the app's feedback base URL, so the activity's request
        // reaches it.
        int port = Uri.parse(app.getString(R.string.feedback_base_url)).getPort();
        HttpServer server = FeedbackServer.start(port, out);
        try {
            FeedbackActivity activity = open();
            // Surrounding spaces and an inner newline: the stored value shows the ends trimmed and
            // the newline kept.
            activity.feedbackInput.setText(" Add a pause button\nplease ");
            activity.nameInput.setText("Ana");
            activity.emailInput.setText("ana@example.org");
            shadowOf(activity).clickMenuItem(R.id.action_send_feedback);

            Properties got = new Properties();
            // Polls for up to ten seconds until six properties are read, because the request
            // completes off the main thread and the file may appear or still be written between
            // reads.
            for (long end = System.currentTimeMillis() + 10000; got.size() < 6 && System.currentTimeMillis() < end; ) {
                idle();
                Thread.sleep(50);
                if (out.exists())
                    try (Reader reader = new FileReader(out)) {
                        got.load(reader);
                    }
            }
            assertEquals("Ana", got.getProperty("name"));
            assertEquals("ana@example.org", got.getProperty("email"));
            assertEquals(Build.MODEL, got.getProperty("model"));
            assertEquals(app.getString(R.string.app_name), got.getProperty("app_name"));
            assertEquals("com.ralroza.screenrecorder", got.getProperty("package_name"));
            assertEquals("Add a pause button\nplease", got.getProperty("feedback"));

            // The thank-you dialog leaves the screen open; only its positive button finishes the
            // activity.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertFalse(activity.isFinishing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(activity.isFinishing());
        } finally {
            // Stopping with no delay frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
