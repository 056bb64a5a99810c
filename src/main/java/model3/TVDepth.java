/*
 * Holds one well-path survey station: a drilled depth plus optional true vertical depth,
 * inclination, azimuth, vertical section and north and east offsets, where null means absent.
 * Stations are built from values, copied from another station or read from an XML element. Only
 * the seven-argument constructor limits TVD to the drilled depth. Comparison treats two stations
 * as equal when the same optional values are present and each pair differs by at most 0.0029. The
 * drilled depth is left out of the comparison.
 */
package model3;

import com.valdetix.util.depth.DepthParseException;
import com.valdetix.util.depth.DepthUtils;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

import util.SBException;

public class TVDepth {
    /**
     * The drilled depth is a primitive and always has a value, defaulting to 0 when built from XML
     * without a DrilledDepth child.
     */
    private double dDepth;
    private Double tvDepth;
    private Float inclination;
    private Float azimuth;
    private Double verticalSection;
    private Double north;
    private Double east;

    private static final Logger LOGGER = Logger.getLogger(TVDepth.class.getName());

    /**
     * Takes the TVD as given, without checking it against the drilled depth.
     */
    public TVDepth(double dDepth, double tvDepth) {
        this.dDepth = dDepth;
        this.tvDepth = tvDepth;
    }

    public TVDepth(double dDepth, Double tvDepth, Float inclination, Float azimuth, Double verticalSection, Double north, Double east) throws SBException {

        this.dDepth = dDepth;
        this.tvDepth = tvDepth;
        this.inclination = inclination;
        this.azimuth = azimuth;
        this.verticalSection = verticalSection;
        this.north = north;
        this.east = east;

        // With a drilled depth of 1000, a TVD of 1000.01 logs a warning and becomes 1000, while
        // 1000.002 is lowered to 1000 silently by the branch below.
        if((tvDepth - dDepth) > 0.0029f){     //TVD deeper than drilled depth beyond tolerance - warn and clamp
            LOGGER.log(Level.WARNING, "TVD depth (" + tvDepth + ") is greater than drilled depth (" + dDepth + ")");
            this.tvDepth = dDepth;
        }
        else if(tvDepth > dDepth){
            this.tvDepth = dDepth;
        }
    }

    /**
     * Copies every field, including the optional ones, so the copy compares equal to the original.
     */
    TVDepth(TVDepth rhs) {
        this.dDepth = rhs.dDepth;
        this.tvDepth = rhs.tvDepth;
        this.inclination = rhs.inclination;
        this.azimuth = rhs.azimuth;
        this.verticalSection = rhs.verticalSection;
        this.north = rhs.north;
        this.east = rhs.east;

    }

    /**
     * Every child element is optional, and a missing one leaves its field at its default. Depth
     * values go through DepthUtils, and a parse failure is wrapped in SBException. Inclination and
     * azimuth use Float.parseFloat, so a bad number throws an unwrapped NumberFormatException. No
     * TVD clamping is done here.
     */
    TVDepth(Element xml) throws SBException {
        try {
            String string;
            if ((string = xml.getChildTextNormalize("DrilledDepth")) != null) {
                this.dDepth = DepthUtils.parseDepthString(string);
            }
            if ((string = xml.getChildTextNormalize("TVDepth")) != null) {
                this.tvDepth = DepthUtils.parseDepthString(string);
            }
            if ((string = xml.getChildTextNormalize("VerticalSection")) != null) {
                this.verticalSection = DepthUtils.parseDepthString(string);
            }
            if ((string = xml.getChildTextNormalize("North")) != null) {
                this.north = DepthUtils.parseDepthString(string);
            }
            if ((string = xml.getChildTextNormalize("East")) != null) {
                this.east = DepthUtils.parseDepthString(string);
            }
            if ((string = xml.getChildTextNormalize("Inclination")) != null) {
                this.inclination = Float.parseFloat(string);
            }
            if ((string = xml.getChildTextNormalize("Azimuth")) != null) {
                this.azimuth = Float.parseFloat(string);
            }

        } catch (DepthParseException e) {
            throw new SBException("Error parsing depth string" + e);
        }

    }

    /**
     * Each optional value must be present in both stations or in neither, and values present in
     * both must lie within 0.0029 of each other. For example, TVDs of 812.500 and 812.502 match,
     * and 812.500 against 812.504 does not.
     */
    public boolean equals(TVDepth rhs){
        //Is this depth the same as rhs? Drilled depth is not compared
        if( (this.tvDepth != null && rhs.tvDepth == null) || (this.tvDepth == null && rhs.tvDepth != null) ){               //Compare actual depth values
            return false;
        }
        if((this.tvDepth != null && rhs.tvDepth != null) && Math.abs(this.tvDepth - rhs.tvDepth) > 0.0029f){               //Compare actual depth values
            return false;
        }
        if( (this.verticalSection != null && rhs.verticalSection == null) || (this.verticalSection == null && rhs.verticalSection != null) ){               //Compare actual depth values
            return false;
        }
        if ((this.verticalSection != null && rhs.verticalSection != null) && Math.abs(this.verticalSection - rhs.verticalSection) > 0.0029f) {
            return false;
        }
        if( (this.north != null && rhs.north == null) || (this.north == null && rhs.north != null) ){               //Compare actual depth values
            return false;
        }
        if ((this.north != null && rhs.north != null) && Math.abs(this.north - rhs.north) > 0.0029f) {
            return false;
        }
        if( (this.east != null && rhs.east == null) || (this.east == null && rhs.east != null) ){               //Compare actual depth values
            return false;
        }
        if ((this.east != null && rhs.east != null) && Math.abs(this.east - rhs.east) > 0.0029f) {
            return false;
        }
        if ((this.inclination != null && rhs.inclination == null) || (this.inclination == null && rhs.inclination != null)) {
            return false;
        }
        if ((this.inclination != null && rhs.inclination != null) && Math.abs(this.inclination - rhs.inclination) > 0.0029f) {
            return false;
        }
        if ((this.azimuth != null && rhs.azimuth == null) || (this.azimuth == null && rhs.azimuth != null)) {
            return false;
        }
        else if ((this.azimuth != null && rhs.azimuth != null) && Math.abs(this.azimuth - rhs.azimuth) > 0.0029f) {
            return false;
        }
        return true;
    }

    public double getDDepth() { return this.dDepth;}

    public Double getTVDepth() { return this.tvDepth;}

    public Double getVS() { return this.verticalSection;}

    public Float getInclination() { return this.inclination;}

    public Float getAzimuth() { return this.azimuth;}

    public Double getNorth() { return this.north;}

    public Double getEast() { return this.east;}

    /**
     * equals ignores dDepth and allows tolerance, so hashCode below hashes only which optional
     * values are present, and stations that are equal here have the same hash.
     */
    @Override
    public boolean equals(Object obj) {
        // Only exact TVDepth class matches reach the field-by-field overload below.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TVDepth other = (TVDepth) obj;
        return this.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes only the pattern of present and absent values. For example, every station with
        // just a TVD set gets the same hash, whatever its depths, so hashed collections put them
        // all in one bucket.
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.tvDepth == null);
        hash = 79 * hash + Objects.hashCode(this.inclination == null);
        hash = 79 * hash + Objects.hashCode(this.azimuth == null);
        hash = 79 * hash + Objects.hashCode(this.verticalSection == null);
        hash = 79 * hash + Objects.hashCode(this.north == null);
        hash = 79 * hash + Objects.hashCode(this.east == null);
        return hash;
    }

}
