/*
 * A mutable holder of well header values, with a getter and setter for each field. Latitude,
 * longitude and the dates are objects, so an unset value stays null rather than 0, while terminal
 * depth is a primitive and reads 0 until it is set.
 */
package com.valdetix.model3.well;

import com.valdetix.util.depth.DepthUnits;

import java.time.LocalDate;

/** A plain copy of a well's header fields, filled by readers and written back to a workspace well. */
public class WellHeader {

    private String wellName, wellCode, country, operator, field, ocs;
    private Double lat_dec, long_dec;
    private LocalDate spudDate, completionDate;
    /**
     * Units default to metres, so a header that is never given units reports M.
     */
    private DepthUnits units = DepthUnits.M;
    private double terminalDepth;

    public WellHeader() {
    }

    /**
     * Copies each field; all of them are primitives or immutable types (String, Double, LocalDate,
     * enum), so the copy and the source share nothing that one could change under the other.
     */
    public WellHeader(WellHeader h) {
        wellName = h.wellName;
        wellCode = h.wellCode;
        country = h.country;
        operator = h.operator;
        field = h.field;
        ocs = h.ocs;
        lat_dec = h.lat_dec;
        long_dec = h.long_dec;
        spudDate = h.spudDate;
        completionDate = h.completionDate;
        units = h.units;
        terminalDepth = h.terminalDepth;
    }

    public String getWellName() {
        return wellName;
    }

    public void setWellName(String wellName) {
        this.wellName = wellName;
    }

    public String getWellCode() {
        return wellCode;
    }

    public void setWellCode(String wellCode) {
        this.wellCode = wellCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOcs() {
        return ocs;
    }

    public void setOcs(String ocs) {
        this.ocs = ocs;
    }

    public Double getLat_dec() {
        return lat_dec;
    }

    public void setLat_dec(Double lat_dec) {
        this.lat_dec = lat_dec;
    }

    public Double getLong_dec() {
        return long_dec;
    }

    public void setLong_dec(Double long_dec) {
        this.long_dec = long_dec;
    }

    public LocalDate getSpudDate() {
        return spudDate;
    }

    public void setSpudDate(LocalDate spudDate) {
        this.spudDate = spudDate;
    }

    public LocalDate getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(LocalDate completionDate) {
        this.completionDate = completionDate;
    }

    public DepthUnits getUnits() {
        return units;
    }

    /**
     * Units only record how the well was measured; terminal depth stays in metres, so changing
     * units converts nothing.
     */
    public void setUnits(DepthUnits units) {
        this.units = units;
    }

    /** Terminal depth in metres. */
    public double getTerminalDepth() {
        return terminalDepth;
    }

    /**
     * Callers convert to metres first; for example, DepthUtils.convToM(10000, DepthUnits.F) gives
     * 3048.
     */
    public void setTerminalDepth(double terminalDepth) {
        this.terminalDepth = terminalDepth;
    }
}
