/*
 * Calls onHide after more than 100 pixels of downward scrolling while visible, and onShow after
 * more than 50 pixels of upward scrolling while hidden. Only scrolling toward a change is summed.
 * The threshold is checked before the current dy is added, so the switch happens on the following
 * event.
 */
package app.recorder;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ScrollVisibilityListener extends RecyclerView.OnScrollListener {

    public boolean visible = true;
    public int scrollDistance = 0;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (visible && scrollDistance > 100) {
            onHide();
            scrollDistance = 0;
            visible = false;
        } else if (!visible && scrollDistance < -50) {
            onShow();
            scrollDistance = 0;
            visible = true;
        }

        if (visible && dy > 0 || !visible && dy < 0) {
            scrollDistance += dy;
        }
    }

    public abstract void onShow();
    public abstract void onHide();
}
