/*
 * Maps AppBarLayout offset callbacks onto three states and calls onStateChanged only when the
 * state differs from the last one reported.
 */
package support;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Reports the app bar's state when it changes: 0 expanded, 1 collapsed, 2 in between.
 */
public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {
    /**
     * -1 matches no real state, so the first callback always reports.
     */
    private int state = -1;

    public abstract void onStateChanged(AppBarLayout appBarLayout, int state);

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int newState;
        if (verticalOffset == 0) {
            newState = 0;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            newState = 1;
        } else {
            newState = 2;
        }
        if (newState != state) {
            state = newState;
            onStateChanged(appBarLayout, newState);
        }
    }
}
