package com.valdetix.model3.taxon;

import com.valdetix.model3.Discipline;

import java.awt.Color;

/**
 * A grouping of genera within a discipline, known by its mnemonic.
 */
public record Category(int catID, String mnemonic, Discipline discipline, String name, Color colour) {

    /** The category of a genus that has not been assigned one. */
    public static final Category UNASSIGNED = new Category(0, "", null, "Unassigned", Color.GRAY);
}
