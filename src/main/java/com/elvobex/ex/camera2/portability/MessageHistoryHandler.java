package com.elvobex.ex.camera2.portability;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;

/**
 * Records the history of message IDs received by this handler, so that the
 * history for a particular reference can be inspected later.
 */
class MessageHistoryHandler extends Handler {

    // My Members ================================================================================

    /**
     * Stores the last message IDs received by this instance, up to 400 of them.
     */
    final LinkedList<Integer> history = new LinkedList<>();

    // Constructor ===============================================================================

    /**
     * @param looper The looper this handler runs on.
     */
    MessageHistoryHandler(Looper looper) {
        super(looper);

        // Seed the history so that peekLastId() returns -1 before any message arrives.
        history.offerLast(-1);
    }

    // My Functionality ==========================================================================

    /**
     * Given an Id, the message history is returned in a well-formatted string.
     *
     * @param forId The Camera Id for key generation.
     * @return A string value of IDs in the history FIFO queue.
     */
    String buildKey(int forId) {
        // Example: forId 2 with history [-1, 5, 7] gives "HIST_ID2_-1_5_7_HEND".
        String msg = new String("HIST") + "_ID" + forId;

        // Entries come out oldest first, so the key lists IDs in arrival order. The seeded -1
        // stays at the front until 400 real IDs have pushed it out.
        for (Integer value : history) {
            msg += ("_" + value.toString());
        }

        msg += "_HEND";
        return msg;
    }

    /**
     * Provides the last element of the FIFO stack storing message IDs.
     *
     * @return The Integer at the back of the array.
     * -1 if no message has been received yet (it is placed in this class when the
     * handler is constructed)
     */
    Integer peekLastId() {
        // Never null: the constructor seeds one entry, and trimming never goes below 400.
        return history.peekLast();
    }

    // Abstract Class Implementors ===============================================================

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        // Cache the message.
        final int maxSize = 400;
        history.offerLast(msg.what);

        // Trim any extra.
        while (history.size() > maxSize) {
            // Drops the oldest entries so that size never exceeds 400.
            history.pollFirst();
        }
    }
}
