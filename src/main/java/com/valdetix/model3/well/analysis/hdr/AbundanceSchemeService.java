package com.valdetix.model3.well.analysis.hdr;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The abundance schemes of a workspace by id, in the order added.
 */
public class AbundanceSchemeService {

    private final Map<Integer, AbundanceScheme> schemes = new LinkedHashMap<>();

    public Collection<AbundanceScheme> getAllAbundanceSchemes() {
        // A read-only live view, so schemes added later show through it.
        return Collections.unmodifiableCollection(schemes.values());
    }

    public void addAbundanceScheme(AbundanceScheme scheme) {
        // Keyed by getAbnSchID(). A scheme with an existing ID replaces the old one but keeps the
        // old one's place in the order.
        schemes.put(scheme.getAbnSchID(), scheme);
    }
}
