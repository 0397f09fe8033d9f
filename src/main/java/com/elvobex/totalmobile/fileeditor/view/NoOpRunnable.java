package com.elvobex.totalmobile.fileeditor.view;

/**
 * Runnable that does nothing.
 */
class NoOpRunnable implements Runnable {
    /**
     * Empty body, so passing this wherever a Runnable is needed has no effect.
     */
    @Override
    public void run() {
    }
}
