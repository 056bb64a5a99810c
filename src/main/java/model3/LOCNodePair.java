/*
 * Pairs an upper and a lower LOCNode and turns them into an accumulation rate: the depth
 * difference divided by the age difference. Depths can first be swapped for true vertical depths,
 * and the rate can be converted to chosen units and given as text.
 */
package model3;

import com.valdetix.model3.wellinterp.LOCNode;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import util.AgeFormat;
import util.SB;

public class LOCNodePair {
	private final LOCNode		topNode;
	private final LOCNode		baseNode;

	public LOCNodePair(LOCNode topNode, LOCNode baseNode) {

		this.topNode = topNode;
		this.baseNode = baseNode;
	}

	/**
	 * Ages closer than 0.001 give positive infinity. A depth is replaced only when the list
	 * returns an entry that holds a value. Example: top 100 at age 10 and base 300 at age 20 give
	 * (100 - 300) / (10 - 20) = 20.
	 */
	public double getAccumRate(TVDList tvdList) {

		if (Math.abs(topNode.getAge() - baseNode.getAge()) < 0.001) {
			return Double.POSITIVE_INFINITY;
		}

		double topDepth = topNode.getDepth();
		double baseDepth = baseNode.getDepth();
		if (tvdList != null) {
			TVDepth topTVD = tvdList.getTVD(topDepth);
			if (topTVD != null && topTVD.getTVDepth() != null) {
				topDepth = topTVD.getTVDepth();
			}
			TVDepth baseTVD = tvdList.getTVD(baseDepth);
			if (baseTVD != null && baseTVD.getTVDepth() != null) {
				baseDepth = baseTVD.getTVDepth();
			}
		}
		return (topDepth - baseDepth) / (topNode.getAge() - baseNode.getAge());
	}

	public double getAccumRate(char units, AgeFormat af, TVDList tvdList) {
		if (Math.abs(topNode.getAge() - baseNode.getAge()) < 0.001) {
			return Double.POSITIVE_INFINITY;
		}

		double topDepth = topNode.getDepth();
		double baseDepth = baseNode.getDepth();
		if (tvdList != null) {
			TVDepth topTVD = tvdList.getTVD(topDepth);
			if (topTVD != null && topTVD.getTVDepth() != null) {
				topDepth = topTVD.getTVDepth();
			}
			TVDepth baseTVD = tvdList.getTVD(baseDepth);
			if (baseTVD != null && baseTVD.getTVDepth() != null) {
				baseDepth = baseTVD.getTVDepth();
			}
		}
		// Each depth is converted from metres before the difference, and the result is divided by
		// the age format multiplier.
		double rate = (DepthUtils.convFromM(topDepth, DepthUnits.getUnits(units)) - DepthUtils.convFromM(baseDepth, DepthUnits.getUnits(units))) / (topNode.getAge() - baseNode.getAge());
		rate /= af.getMultiplyer();
		return rate;
	}

	public String getAccumRateString(char units, AgeFormat af, TVDList tvdList) {
		double rate = getAccumRate(units, af, tvdList);
		String rateString;
		// The near-equal-age case prints as the infinity sign.
		if (Double.isInfinite(rate)) {
			rateString = "\u221e";
		} else {
			rateString = Double.toString(SB.roundToSignificantFigures(rate, 3));
		}
		return rateString + " " + DepthUnits.getUnits(units).getAbr() + "/" + af.getDescr();
	}

	public double getTopDepth() {
		return topNode.getDepth();
	}

	public double getBaseDepth() {
		return baseNode.getDepth();
	}
}
