/*
 * Periodic sync step: fetches the playlist if a refresh is due, then reposts itself on the
 * manager's handler to run again five minutes later.
 */
package com.dordarex.vidix.player;

class SyncRunnable implements Runnable {
    final PlaylistManager manager;

    SyncRunnable(PlaylistManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.refreshIfDue();
        manager.handler.postDelayed(manager.syncRunnable, 300000L);
    }
}
