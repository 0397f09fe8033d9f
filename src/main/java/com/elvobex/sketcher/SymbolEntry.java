/*
 * A symbol record (name, UUID, category, label, extras bundle and source) that can travel through
 * Android Parcels. writeToParcel and the private Parcel constructor, reached through CREATOR, must
 * keep the same field order.
 */
package com.elvobex.sketcher;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

class SymbolEntry implements Parcelable {

    private String name;
    private UUID uuid;
    private String category;
    private String label;
    private Bundle extras;
    private String source;

    public String getName() {
        return this.name;
    }
    public UUID getUuid() {
        return this.uuid;
    }
    public String getLabel() {
        return this.label;
    }
    public Bundle getExtras() {
        return this.extras;
    }
    public String getCategory() {
        return this.category;
    }
    public String getSource() {
        return this.source;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. UUID.fromString throws
     * IllegalArgumentException on a malformed string.
     */
    private SymbolEntry(Parcel in) {
        this.name = in.readString();
        this.uuid = UUID.fromString(in.readString());
        this.category = in.readString();
        this.label = in.readString();
        this.extras = in.readBundle();
        this.source = in.readString();
    }

    public SymbolEntry(String name, UUID uuid, String category, String label, Bundle extras, String source) {
        this.name = name;
        this.uuid = uuid;
        this.category = category;
        this.label = label;
        this.extras = extras;
        this.source = source;
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(this.name);
        // The uuid goes in as its string form, so it must not be null here.
        out.writeString(this.uuid.toString());
        out.writeString(this.category);
        out.writeString(this.label);
        out.writeBundle(this.extras);
        out.writeString(this.source);
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild entries and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SymbolEntry> CREATOR = new Parcelable.Creator<SymbolEntry>() {
        @Override
        public SymbolEntry createFromParcel(Parcel source) {
            return new SymbolEntry(source);
        }

        @Override
        public SymbolEntry[] newArray(int size) {
            return new SymbolEntry[size];
        }
    };
}
