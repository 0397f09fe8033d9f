/*
 * Posted by BackupRunnable to the main looper; deletes its item locally through its fragment.
 */
package com.elvobex.totalmobile.landing;

class UiDeleteRunnable implements Runnable {

    final BackupRunnable backup;

    UiDeleteRunnable(BackupRunnable runable) {
        backup = runable;
    }

    @Override
    public void run() {
        backup.fragment.deleteLocal(backup.item);
    }
}
