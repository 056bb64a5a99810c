package model3;

import com.valdetix.util.depth.DepthUnits;

import java.util.Objects;

import util.AgeFormat;
import util.DoubleRange;
import util.SB;

/**
 * An interval with a constant age accumulation rate given by a height/age pair.
 */
public class AccumulationRateInterval {

  /** Depth range (in space) of the interval. */
  private final DoubleRange depthRange;
  /** Accumulation rate of the interval. */
  private final double accumulationRate; // Depth units per unit age
  /** Depth units used by this accumulation rate interval. */
  private final char depthUnits;
  /** Age format used by this accumulation rate interval. */
  private final AgeFormat ageFormat;

  /**
   * Construct an accumulation rate interval with a given depth range, accumulation rate, depth and
   * age units.
   *
   * @param depthRange Depth range (in space)
   * @param accumulationRate Accumulation rate in depth units per unit age
   * @param depthUnits Depth units
   * @param ageFormat Age format
   */
  public AccumulationRateInterval(
      DoubleRange depthRange,
      double accumulationRate,
      char depthUnits,
      AgeFormat ageFormat) {
    this.depthRange = depthRange;
    this.accumulationRate = accumulationRate;
    this.depthUnits = depthUnits;
    this.ageFormat = ageFormat;
  }

  /** Get the depth range (in space) of the interval. */
  public DoubleRange getDepthRange() {
    return this.depthRange;
  }

  /**
   * Get the accumulation rate in depth units per unit age.
   */
  public double getAccumulationRate() {
    return this.accumulationRate;
  }

  /** Return the age format used by this interval. */
  public AgeFormat getAgeFormat() {
    return this.ageFormat;
  }

  /** Return the depth units used by this interval. */
  public char getDepthUnits() {
    return this.depthUnits;
  }

  /** Return a string describing the accumulation rate, e.g. "2.0 m/Ma". */
  public String getAccumRateString() {
    String rateString;
    // An infinite rate is shown as the infinity sign; any other rate is rounded to three
    // significant figures, so 2.34567 becomes "2.35".
    if (Double.isInfinite(accumulationRate)) {
      rateString = "\u221E";
    } else {
      rateString = Double.toString(SB.roundToSignificantFigures(accumulationRate, 3));
    }
    // The units part is the depth unit abbreviation over the age format description, giving
    // strings such as "2.35 m/Ma".
    return rateString + " " + DepthUnits.getUnits(depthUnits).getAbr()
        + "/" + ageFormat.getDescr();
  }

  @Override
  public String toString() {
    return "AccumulationRateInterval{" +
        "depthRange=" + this.depthRange +
        ", accumulationRate=" + this.accumulationRate +
        ", depthUnits=" + this.depthUnits +
        ", ageFormat=" + this.ageFormat +
    '}';
  }

  /** Compare this interval with another. All attributes must be equivalent. */
  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AccumulationRateInterval that = (AccumulationRateInterval) o;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so equality keeps
    // to the same rules as hashCode.
    return Double.compare(that.accumulationRate, this.accumulationRate) == 0 &&
        this.depthUnits == that.depthUnits && Objects.equals(this.depthRange, that.depthRange) &&
        this.ageFormat == that.ageFormat;
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal intervals always hash alike.
    return Objects.hash(this.depthRange, this.accumulationRate, this.depthUnits, this.ageFormat);
  }
}
