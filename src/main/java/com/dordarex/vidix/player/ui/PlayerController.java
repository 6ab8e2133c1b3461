/*
 * Keeps the anchor view's system bars in step with a visible flag and passes each change on to one
 * listener. It builds the bits for setSystemUiVisibility from the flags given at creation. setup
 * applies the shown bits and leaves the flag and the listener alone. show and hide apply their
 * bits, store the new state and then notify the listener, and toggle picks between them.
 */
package com.dordarex.vidix.player.ui;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the player full screen: hides the system bars that its flags name on the
 * anchor view, brings them back on demand, and tells its listener when the
 * controls should follow.
 */
public class PlayerController {
    /** Hides the status bar. */
    public static final int FLAG_FULLSCREEN = 2;
    /** Hides the navigation bar. */
    public static final int FLAG_HIDE_NAVIGATION = 4;

    private final View anchorView;
    private final int flags;
    private ControlsListener listener;
    /**
     * Starts true because setup applies the shown bits, and setup neither changes this field nor
     * notifies the listener.
     */
    private boolean visible = true;

    private PlayerController(View anchorView, int flags) {
        this.anchorView = anchorView;
        this.flags = flags;
    }

    public static PlayerController create(Activity activity, View anchorView, int flags) {
        return new PlayerController(anchorView, flags);
    }

    public void setup() {
        anchorView.setSystemUiVisibility(systemUiFlags(false));
    }

    public void setVisibilityListener(ControlsListener listener) {
        this.listener = listener;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        anchorView.setSystemUiVisibility(systemUiFlags(false));
        visible = true;
        notifyListener();
    }

    public void hide() {
        anchorView.setSystemUiVisibility(systemUiFlags(true));
        visible = false;
        notifyListener();
    }

    public void toggle() {
        if (visible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * A null listener is skipped. Callers set visible first, so the listener gets the new state.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.setControlsVisible(visible);
        }
    }

    /**
     * The layout bits stay set in both states, so content keeps its place behind the bars, and
     * only the hide bits vary. For example, flags 6 (both) with hidden true gives LAYOUT_STABLE,
     * LAYOUT_FULLSCREEN, FULLSCREEN, LAYOUT_HIDE_NAVIGATION and HIDE_NAVIGATION. With hidden false
     * it gives the three layout bits only.
     */
    private int systemUiFlags(boolean hidden) {
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Bits other than 2 and 4 are ignored, so flags 0 yields LAYOUT_STABLE alone.
        if ((flags & FLAG_FULLSCREEN) != 0) {
            ui |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | (hidden ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
        }
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            ui |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | (hidden ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
        }
        return ui;
    }
}
