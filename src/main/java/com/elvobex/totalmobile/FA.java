package com.elvobex.totalmobile;

/**
 * Analytics values shared by the screens.
 */
public class FA {

    /** Which copies a files delete removed: local and cloud, local only, or cloud only. */
    public enum FilesDeleteType { Both, Local, Remote }
}
