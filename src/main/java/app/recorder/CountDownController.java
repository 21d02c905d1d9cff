/*
 * Runs a countdown on a main-thread handler. start() copies count into remaining and posts tick,
 * which shows the number, decrements it and reposts itself every second until it reaches zero.
 */
package app.recorder;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Shows count, count - 1, ..., 1 in the text view, one second apart, then runs onFinished.
 */
public class CountDownController {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView textView;
    private final Runnable onFinished;
    private int count = 3;
    private int remaining;

    public CountDownController(TextView textView, Runnable onFinished) {
        this.textView = textView;
        this.onFinished = onFinished;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void start() {
        // The copy leaves count unchanged for later runs. For example, count 3 shows 3, 2, 1, and
        // onFinished runs one second after 1 appears; a count of 0 or less runs onFinished on the
        // next loop pass.
        remaining = count;
        handler.post(this::tick);
    }

    public void cancel() {
        // Removes every pending tick, so neither the next number nor onFinished runs. A later
        // start() begins again from count.
        handler.removeCallbacksAndMessages(null);
    }

    private void tick() {
        if (remaining <= 0) {
            onFinished.run();
            return;
        }
        textView.setText(String.valueOf(remaining--));
        handler.postDelayed(this::tick, 1000);
    }
}
