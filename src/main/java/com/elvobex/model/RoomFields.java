/*
 * Gives the name of the room field that holds a room's label text; the result is the same whatever
 * room number is passed.
 */
package com.elvobex.model;

/**
 * Names of the room record fields that the file editor follows.
 */
public class RoomFields {

    /**
     * The field whose text a room's sketch label shows (the sketcher writes the label text there
     * when a label is placed).
     */
    public static String labelFieldName(int roomNumber) {
        return "ROOM_NAME";
    }
}
