/*
 * Wraps android.util.Log so that camera classes log errors through a LogTag object, whose toString
 * supplies the tag string passed to Log.e together with the message and throwable.
 */
package com.elvobex.ex.camera2.portability.p;

import android.util.Log;

/**
 * Logging for the camera portability classes, by tag.
 */
public class PortLogger {

    /**
     * A log tag for one class of the camera layer.
     */
    public static final class LogTag {
        private final String name;

        public LogTag(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static void error(LogTag tag, String message, Throwable t) {
        Log.e(tag.toString(), message, t);
    }
}
