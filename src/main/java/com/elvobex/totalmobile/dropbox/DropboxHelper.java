package com.elvobex.totalmobile.dropbox;

/**
 * Messages queued for sending through Dropbox.
 */
public class DropboxHelper {

    /**
     * Removes messages that were queued but never sent. This build queues none, so there is
     * nothing to remove.
     */
    public static void clearUnsentMessages() {
    }
}
