package model3;

import java.util.ArrayList;
import java.util.List;

import util.SBException;

/** A well's deviation survey: stations in drilled-depth order. */
public class TVDList {
    /** Drilled depths closer than this (metres) are the same station. */
    private static final double TOLERANCE = 0.0001;

    /**
     * Kept in ascending drilled-depth order by add, with neighbouring stations more than TOLERANCE
     * apart. getTVD and interpolate rely on both.
     */
    private final List<TVDepth> stations = new ArrayList<>();

    public TVDList() {
    }

    /** Adds a station in depth order; a station at the same drilled depth is replaced. */
    public void add(TVDepth tvd) {
        int i = 0;
        // Skips past every station that lies more than TOLERANCE above the new depth.
        while (i < stations.size() && stations.get(i).getDDepth() < tvd.getDDepth() - TOLERANCE) {
            i++;
        }
        // Replacing a station within TOLERANCE keeps one station per depth, which ensures
        // interpolate never divides by zero.
        if (i < stations.size() && Math.abs(stations.get(i).getDDepth() - tvd.getDDepth()) <= TOLERANCE) {
            stations.set(i, tvd);
        } else {
            stations.add(i, tvd);
        }
    }

    /**
     * The station at that drilled depth, or one interpolated linearly between the stations above
     * and below it (each value only where both have it). Null outside the survey, or when the
     * stations around the depth lack a TVD.
     */
    public TVDepth getTVD(double drilledDepth) {
        for (int i = 0; i < stations.size(); i++) {
            TVDepth below = stations.get(i);
            // A match within TOLERANCE is returned as is, including at the first or last station.
            if (Math.abs(below.getDDepth() - drilledDepth) <= TOLERANCE) {
                return below;
            }
            if (below.getDDepth() > drilledDepth) {
                // A depth above the first station is outside the survey. A depth past the last
                // station falls out of the loop and also gives null.
                if (i == 0) {
                    return null;
                }
                return interpolate(stations.get(i - 1), below, drilledDepth);
            }
        }
        return null;
    }

    private static TVDepth interpolate(TVDepth a, TVDepth b, double d) {
        if (a.getTVDepth() == null || b.getTVDepth() == null) {
            return null;
        }
        // The fraction of the way from a to b. With stations at 100 and 200 and a depth of 150, f
        // is 0.5.
        double f = (d - a.getDDepth()) / (b.getDDepth() - a.getDDepth());
        Float azimuth = null;
        if (a.getAzimuth() != null && b.getAzimuth() != null) {
            // the short way round the circle: 350 and 10 meet at 0, not at 180
            double diff = b.getAzimuth() - a.getAzimuth();
            // Brings diff into the range -180..180. For a=350 and b=10, diff -340 becomes 20, and
            // at f 0.5 the azimuth is 0.
            diff -= 360 * Math.round(diff / 360);
            // Java's % keeps the sign of the dividend, so adding 360 and taking % again gives a
            // value in 0..360.
            azimuth = (float) (((a.getAzimuth() + f * diff) % 360 + 360) % 360);
        }
        Float incl = a.getInclination() == null || b.getInclination() == null ? null
                : (float) (a.getInclination() + f * (b.getInclination() - a.getInclination()));
        try {
            return new TVDepth(d, lerp(a.getTVDepth(), b.getTVDepth(), f), incl, azimuth,
                    lerp(a.getVS(), b.getVS(), f), lerp(a.getNorth(), b.getNorth(), f), lerp(a.getEast(), b.getEast(), f));
        } catch (SBException e) {
            // Any SBException raised by the TVDepth constructor is rethrown as unchecked, so
            // getTVD declares no exception.
            throw new IllegalStateException("Cannot interpolate survey at " + d, e);
        }
    }

    private static Double lerp(Double a, Double b, double f) {
        return a == null || b == null ? null : a + f * (b - a);
    }
}
