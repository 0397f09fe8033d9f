/*
 * Callbacks for document load, rename, save request, close and refresh events.
 */
package com.elvobex.sketcher;

import java.util.EventListener;

/**
 * Interface for dvDocument events
 */
public interface DocumentListener extends EventListener {
    public void onDocumentLoaded();

    public void onNameChanged(String newName);

    public void onSaveRequested();

    public void onDocumentClosed();

    public void onRefresh();
}
