package model3;

import java.util.ArrayList;
import java.util.List;

/** A well's casing points, kept in depth order. */
public class Casing {
    private final List<CasingPoint> points = new ArrayList<>();

    public Casing() {
    }

    /** Inserts the point after any point at the same or a shallower depth. */
    public void add(CasingPoint point) {
        // Scanning back from the end keeps points of equal depth in insertion order, and a deeper
        // point is simply appended.
        int i = points.size();
        while (i > 0 && points.get(i - 1).getDepth() > point.getDepth()) {
            i--;
        }
        points.add(i, point);
    }

    public int getSize() {
        return points.size();
    }

    public CasingPoint getCasingPoint(int index) {
        return points.get(index);
    }
}
