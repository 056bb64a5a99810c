/*
 * An abundance scheme held in memory, whose entries keep the order they were added in; that order
 * gives each entry its index, and the name serves as the display text.
 */
package com.valdetix.model3.well.analysis.hdr;

import java.util.ArrayList;
import java.util.List;

public class AbundanceSchemeImpl implements AbundanceScheme {

    private final int abnSchID;
    private String name = "";
    private final List<AbundanceSchemeEntry> entries = new ArrayList<>();

    public AbundanceSchemeImpl(int abnSchID) {
        this.abnSchID = abnSchID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addEntry(AbundanceSchemeEntry entry) {
        entries.add(entry);
    }

    @Override
    public int getIndex(String abr) {
        // Scans in insertion order, so when two entries share an abbreviation, the earlier one's
        // index is returned.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).abr().equals(abr)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getAbnSchID() {
        return abnSchID;
    }

    @Override
    public String toString() {
        return name;
    }
}
