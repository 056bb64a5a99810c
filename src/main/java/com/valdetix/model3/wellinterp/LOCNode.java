package com.valdetix.model3.wellinterp;

/** A point of a line of correlation: a depth (metres) and its age (Ma). */
public class LOCNode {
    /**
     * Both fields are final, so a moved node is a new LOCNode.
     */
    private final double depth;
    private final double age;

    public LOCNode(double depth, double age) {
        this.depth = depth;
        this.age = age;
    }

    public double getDepth() {
        return depth;
    }

    public double getAge() {
        return age;
    }
}
