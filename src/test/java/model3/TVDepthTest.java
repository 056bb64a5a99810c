/*
 * Tests how TVDepth clamps true vertical depth to the drilled depth, how its equals and hashCode
 * tolerate small differences, and how it is built from an XML element with unit suffixes.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

import util.SBException;

class TVDepthTest {

    static TVDepth tvd(double dd, Double tvd, Float incl) throws SBException {
        return new TVDepth(dd, tvd, incl, 45f, 10.0, null, null);
    }

    @Test
    void tvdDeeperThanDrilledDepthIsClamped() throws Exception {
        // A TVD deeper than the drilled depth, by 0.5 or by only 0.002, is cut to 100; a shallower
        // one is kept.
        assertEquals(100.0, tvd(100, 100.5, null).getTVDepth());
        assertEquals(100.0, tvd(100, 100.002, null).getTVDepth());
        assertEquals(99.0, tvd(100, 99.0, null).getTVDepth());
    }

    @Test
    void equalsComparesOptionalValuesWithinTolerance() throws Exception {
        TVDepth a = tvd(100, 90.0, 12f);
        // Differences of 0.0028 and 0.002 still match while 0.004 does not, and a value never
        // matches null.
        assertEquals(a, tvd(250, 90.0028, 12.002f));   // drilled depth aside
        assertEquals(a.hashCode(), tvd(250, 90.0028, 12.002f).hashCode());
        assertNotEquals(a, tvd(100, 90.004, 12f));
        assertNotEquals(a, tvd(100, 90.0, 12.004f));
        assertNotEquals(a, tvd(100, 90.0, null));
    }

    @Test
    void readsStationFromXmlWithDepthUnits() throws Exception {
        Element xml = new Element("TVDepth");
        for (String[] kv : new String[][] {{"DrilledDepth", "1000 ft"}, {"TVDepth", "900 ft"}, {"North", "3.5 m"},
                {"East", "-2"}, {"Inclination", "12.5"}, {"Azimuth", "45"}}) {
            xml.addContent(new Element(kv[0]).setText(kv[1]));
        }
        // Feet are converted to metres (1000 ft is 304.8 m), m values and bare numbers are kept,
        // and the missing VS stays null.
        TVDepth t = new TVDepth(xml);
        assertEquals(304.8, t.getDDepth(), 1e-9);
        assertEquals(274.32, t.getTVDepth(), 1e-9);
        assertEquals(3.5, t.getNorth());
        assertEquals(-2.0, t.getEast());
        assertNull(t.getVS());
        assertEquals(12.5f, t.getInclination());
        // An unknown unit such as km fails the whole station.
        xml.getChild("North").setText("3.5 km");
        assertThrows(SBException.class, () -> new TVDepth(xml));
    }
}
