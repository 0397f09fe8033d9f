/*
 * Plain holder for one voice note's description, file name and full path; each setter stores its
 * value as given and the matching getter returns it.
 */
package com.elvobex.model;

/**
 * One voice note of a report: its description and its audio file in the report's folder.
 */
public class VoiceNote {
    private String description;
    private String filename;
    private String fullPath;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Returns the value stored by setFullPath; no setter carries this getter's name.
     */
    public String getFilePath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }
}
