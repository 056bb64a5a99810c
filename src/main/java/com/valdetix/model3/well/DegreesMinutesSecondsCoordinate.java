package com.valdetix.model3.well;

/** A latitude or longitude in degrees, minutes and seconds with its hemisphere letter (N, S, E or W). */
public record DegreesMinutesSecondsCoordinate(short deg, short min, float sec, char hemisphere) {

    /** Decimal degrees; southern and western coordinates are negative. */
    public double getDecimalDegrees() {
        // Dividing by 60.0 and 3600.0 keeps the sum in double. Example: 51° 30' 36" is 51 + 0.5 +
        // 0.01 = 51.51; with 'S' it becomes -51.51.
        double value = deg + min / 60.0 + sec / 3600.0;
        char h = Character.toUpperCase(hemisphere);
        return (h == 'S' || h == 'W') ? -value : value;
    }
}
