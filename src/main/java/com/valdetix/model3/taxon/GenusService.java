package com.valdetix.model3.taxon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The genera of a workspace, held in memory.
 */
public class GenusService {

    private final Map<Integer, Genus> genera = new LinkedHashMap<>();

    public Optional<Genus> findGenus(int genID) {
        return Optional.ofNullable(genera.get(genID));
    }

    /** The genus of that name, added with the next free id when there is none. */
    public Genus getAddGenus(String name) {
        // Linear search by exact, case-sensitive name.
        for (Genus g : genera.values()) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        // The new ID is one more than the largest in use, so gaps are not refilled. With IDs 1, 2
        // and 5 the new genus gets 6; an empty map gives 1.
        int genID = genera.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        Genus genus = new Genus(genID, name, null);
        genera.put(genID, genus);
        return genus;
    }

    public void updateGenus(int genID, Genus genus) {
        // Replaces any genus held under that ID. The key is the genID argument, not
        // genus.getGenID().
        genera.put(genID, genus);
    }
}
