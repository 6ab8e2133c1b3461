package com.dordarex.vidix.player.ui;

/**
 * Told by {@link PlayerController} when the player's controls should show or hide.
 */
public interface ControlsListener {
    void setControlsVisible(boolean visible);
}
