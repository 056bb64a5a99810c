package com.valdetix.model3.external;

/**
 * Kinds of external service; the constant's name is stored in WS_SERVERS.type.
 */
public enum WebServiceType {
    /** A taxonomic name service (checks and imports taxon names and authors). */
    TAXON_NAMES,
    /** A well-data service (well headers, deviation surveys, lithology logs). */
    WELL_DATA
}
