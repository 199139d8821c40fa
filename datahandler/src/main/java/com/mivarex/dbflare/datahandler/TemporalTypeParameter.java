/*
 * Pairs a java.util.Date with a JPA TemporalType, so a date parameter also carries whether it is a
 * date, time or timestamp.
 */
package com.mivarex.dbflare.datahandler;

import java.util.Date;

import javax.persistence.TemporalType;

public class TemporalTypeParameter {
    private Date temporalTypeValue;
    private TemporalType temporalType;

    /**
     * Stores both values as given, without null checks, and the setters can replace either one
     * later.
     */
    public TemporalTypeParameter(Date temporalTypeValue, TemporalType temporalType) {
        this.temporalTypeValue = temporalTypeValue;
        this.temporalType = temporalType;
    }

    public Date getTemporalTypeValue() {
        return temporalTypeValue;
    }

    public void setTemporalTypeValue(Date temporalTypeValue) {
        this.temporalTypeValue = temporalTypeValue;
    }

    public TemporalType getTemporalType() {
        return temporalType;
    }

    public void setTemporalType(TemporalType temporalType) {
        this.temporalType = temporalType;
    }
}
