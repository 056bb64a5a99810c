/*
 * Pairs a drilled depth with a two-way time value, both fixed at construction. From XML, both the
 * DrilledDepth and TWT children are required.
 */
package model3;

import com.valdetix.util.depth.DepthParseException;
import com.valdetix.util.depth.DepthUtils;

import org.jdom2.Element;

import util.SBException;

public class TWTDepth {
    private final double dDepth;      //Drilled depth
    private final double twt;

    public TWTDepth(double dDepth, double twt) {
        this.dDepth = dDepth;
        this.twt = twt;
    }

    TWTDepth(TWTDepth rhs) {
        this.dDepth = rhs.dDepth;
        this.twt = rhs.twt;
    }

    /**
     * The depth goes through DepthUtils, and a parse failure is wrapped in SBException. The TWT
     * value uses Double.parseDouble, so a malformed TWT throws an unwrapped NumberFormatException.
     */
    TWTDepth(Element xml) throws SBException {
        try {
            String string;
            if ((string = xml.getChildTextNormalize("DrilledDepth")) != null) {
                this.dDepth = DepthUtils.parseDepthString(string);
            }
            else{
                throw new SBException("Depth missing from TWT XML element");
            }
            if ((string = xml.getChildTextNormalize("TWT")) != null) {
                this.twt = Double.parseDouble(string);
            }
            else{
                throw new SBException("TWT value missing from TWT XML element");
            }
        } catch (DepthParseException e) {
            throw new SBException("Error parsing depth string" + e);
        }

    }


    public double getDepth() { return this.dDepth;}

    public double getTWT() { return this.twt;}

}
