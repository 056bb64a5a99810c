/*
 * Tests TVDList.getTVD: a stored station returned at its exact depth, linear interpolation between
 * stations, and null outside them.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TVDListTest {

    @Test
    void stationAtItsDepthInterpolatedBetweenNoneOutside() throws Exception {
        TVDList list = new TVDList();
        TVDepth top = new TVDepth(1000, 900.0, 30f, 350f, 400.0, 380.0, -60.0);
        list.add(new TVDepth(2000, 1700.0, 40f, 10f, 1000.0, 950.0, null));
        // The deepest station is added first, so lookups do not depend on insertion order.
        list.add(top);

        assertSame(top, list.getTVD(1000));
        // 1250 is a quarter of the way from 1000 to 2000, giving TVD 900 + 0.25*800 = 1100,
        // inclination 30 + 0.25*10 = 32.5 and north 380 + 0.25*570 = 522.5.
        TVDepth mid = list.getTVD(1250);
        assertEquals(1250, mid.getDDepth());
        assertEquals(1100.0, mid.getTVDepth(), 1e-9);
        assertEquals(32.5f, mid.getInclination(), 1e-4);
        assertEquals(355f, mid.getAzimuth(), 1e-4);       // the short way round north
        assertEquals(550.0, mid.getVS(), 1e-9);
        assertEquals(522.5, mid.getNorth(), 1e-9);
        assertNull(mid.getEast());                        // only where both stations have it
        assertEquals(1700.0, list.getTVD(2000).getTVDepth());
        assertNull(list.getTVD(999));
        assertNull(list.getTVD(2001));
    }
}
