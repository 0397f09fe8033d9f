/*
 * Photo grid preference whose two values each carry a display label.
 */
package com.elvobex.totalmobile.preferences;

public enum PhotoGridTypePref {

    All("Grid"),
    ByForm("By Form");

    private final String _text;

    PhotoGridTypePref(String text) {
        _text = text;
    }
}
