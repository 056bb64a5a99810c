/*
 * Checks that DepthUtils.parseDepthString returns metres: a bare number or a metre unit is taken
 * as metres, while "ft", "'" and "Feet." convert at 0.3048 m a foot. An unknown unit, two units, a
 * thousands comma, empty text or null throws DepthParseException.
 */
package com.valdetix.util.depth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DepthUtilsTest {

    @Test
    void parsesDepthsWithAndWithoutUnitsIntoMetres() throws Exception {
        assertEquals(1200.5, DepthUtils.parseDepthString(" 1200.5 "));
        assertEquals(12.5, DepthUtils.parseDepthString("12.5m"));
        assertEquals(12.5, DepthUtils.parseDepthString("12.5 metres"));
        assertEquals(304.8, DepthUtils.parseDepthString("1000 ft"), 1e-9);
        assertEquals(30.48, DepthUtils.parseDepthString("100'"), 1e-9);
        assertEquals(30.48, DepthUtils.parseDepthString("100 Feet."), 1e-9);
        assertEquals(1000.0, DepthUtils.convFromM(304.8, DepthUnits.F), 1e-9);
        for (String bad : new String[] {"abc", "12 km", "", "1,200", "12 m ft", null}) {
            assertThrows(DepthParseException.class, () -> DepthUtils.parseDepthString(bad), bad);
        }
    }
}
