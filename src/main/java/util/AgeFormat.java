package util;

/**
 * Units in which ages are shown. Ages are stored in Ma; the multiplier is how many of this unit
 * make one Ma, so an age in this unit is ageMa * multiplier and a rate per this unit is
 * ratePerMa / multiplier (1 m/Ma is 0.001 m/ka).
 */
public enum AgeFormat {
    MA("Ma", 1.0),
    /**
     * 2.5 Ma shows as 2500 ka.
     */
    KA("ka", 1000.0);

    private final String descr;
    private final double multiplyer;

    AgeFormat(String descr, double multiplyer) {
        this.descr = descr;
        this.multiplyer = multiplyer;
    }

    public String getDescr() {
        return descr;
    }

    public double getMultiplyer() {
        return multiplyer;
    }
}
