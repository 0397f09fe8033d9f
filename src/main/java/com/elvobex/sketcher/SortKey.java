/*
 * Pairs an area code with its display name for sorting. compareTo orders by name ignoring case,
 * while equals compares both code and name exactly, so "Hall" and "hall" with different codes
 * compare as 0 but are not equal.
 */
package com.elvobex.sketcher;

/**
 * Lookup key for sorting area by name
 */
final class SortKey implements Comparable<SortKey>
{
    private String code;
    private String name;


    SortKey(String code, String name)
    {
        this.code = code;
        this.name = name;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof SortKey)) return false;

        SortKey sortKey = (SortKey)o;

        if (!code.equals(sortKey.code)) return false;
        if (!name.equals(sortKey.name)) return false;

        return true;
    }

    @Override
    public int compareTo(SortKey other)
    {
        // Sort alphabetically by name
        return name.compareToIgnoreCase(other.name);
    }

    String getCode()
    {
        return code;
    }

    String getName()
    {
        return name;
    }
}
