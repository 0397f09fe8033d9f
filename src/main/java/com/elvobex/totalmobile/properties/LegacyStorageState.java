package com.elvobex.totalmobile.properties;

/**
 * Saved by name in AppPropertiesStore, so renaming a constant breaks valueOf on stored values.
 */
public enum LegacyStorageState {
    No_Action,          // Migration hasn't occurred
    Successful,         // Migration successful
    Failed,             // Migration failed
    Failed_And_Notified // Migration failed - user has been notified
}
