/*
 * Checks accumulation rates between two LOC nodes, with and without a deviation survey, in metres
 * or feet per Ma or ka, and the infinite rate given for nearly equal ages.
 */
package model3;

import static org.junit.jupiter.api.Assertions.*;

import com.valdetix.model3.wellinterp.LOCNode;

import org.junit.jupiter.api.Test;

import util.AgeFormat;

class LOCNodePairTest {

    /**
     * Three survey stations, measured depth against TVD, for the deviated well.
     */
    static TVDList survey() throws Exception {
        TVDList list = new TVDList();
        list.add(new TVDepth(0, 0.0, 0f, 0f, null, null, null));
        list.add(new TVDepth(1000, 900.0, 30f, 90f, null, null, null));
        list.add(new TVDepth(2000, 1700.0, 40f, 90f, null, null, null));
        return list;
    }

    @Test
    void rateBetweenTwoNodesOfADeviatedWellInFeetPerKa() throws Exception {
        // 500 m and 1500 m drilled are 450 m and 1300 m TVD: 850 m in 2 Ma
        LOCNodePair pair = new LOCNodePair(new LOCNode(500, 5), new LOCNode(1500, 7));
        TVDList tvd = survey();
        assertEquals(425.0, pair.getAccumRate(tvd), 1e-9);
        // With no survey the drilled depths are used: 1000 m in 2 Ma gives 500.
        assertEquals(500.0, pair.getAccumRate(null), 1e-9);
        // 425 m/Ma is 0.425 m/ka, and 0.425 / 0.3048 ≈ 1.394 ft/ka, shown to two decimals.
        assertEquals(0.425 / 0.3048, pair.getAccumRate('F', AgeFormat.KA, tvd), 1e-9);
        assertEquals(0.425, pair.getAccumRate('M', AgeFormat.KA, tvd), 1e-9);
        assertEquals("1.39 ft/ka", pair.getAccumRateString('F', AgeFormat.KA, tvd));
        assertEquals("425.0 m/Ma", pair.getAccumRateString('M', AgeFormat.MA, tvd));
    }

    @Test
    void agesWithinAThousandthGiveAnInfiniteRate() {
        LOCNodePair pair = new LOCNodePair(new LOCNode(100, 5), new LOCNode(200, 5.0009));
        assertEquals(Double.POSITIVE_INFINITY, pair.getAccumRate(null));
        assertEquals("\u221e m/Ma", pair.getAccumRateString('M', AgeFormat.MA, null));
        // At an age gap of 0.0011 the rate is finite: (100 - 200) / (5 - 5.0011), about 90909.
        assertEquals(-100 / -0.0011, new LOCNodePair(new LOCNode(100, 5), new LOCNode(200, 5.0011)).getAccumRate(null), 1e-6);
    }
}
