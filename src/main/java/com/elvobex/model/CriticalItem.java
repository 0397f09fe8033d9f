/*
 * Holds one entry of the critical-items map: the group GUID the item belongs to and whether that
 * item is critical.
 */
package com.elvobex.model;

public class CriticalItem {
    public CriticalItem() {
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    private String groupGuid;

    public boolean isCritical() {
        return critical;
    }

    private boolean critical;


    public CriticalItem(String grupoGuid, boolean b) {
        this.groupGuid = grupoGuid;
        this.critical = b;
    }
}
