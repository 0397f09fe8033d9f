/*
 * Pairs a message's bundled HTML text with an optional URL, from which the dialog first tries to
 * fetch newer HTML.
 */
package com.elvobex.totalmobile.features;

public class FeatureMessage {
    private String url;
    private String text;

    public FeatureMessage(String url, String text) {
        this.url = url;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
