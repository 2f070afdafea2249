package com.mibetia.dict.data;

/**
 * A run of words sharing a first letter in one language's word list, for the fast-scroll index.
 */
public class Section {

    /**
     * 1-based, e.g. words 1 to 3 starting with "a" give start 1, size 3.
     */
    private final int start;
    private final int size;
    private final String label;

    /** start is 1-based: the first word of the list is 1. */
    public Section(int start, int size, String label) {
        this.start = start;
        this.size = size;
        this.label = label;
    }

    public int getStart() {
        return start;
    }

    public int getSize() {
        return size;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
