/*
 * Acts as a node that supplies a fixed BigInteger value instead of a named signal. It always
 * reports CONSTANT priority, is never active low, and has no signal prefix, suffix, comment or
 * field list. Its text form is the value in hex.
 */
package com.torrazo.hdlwriter.internal;

import java.math.BigInteger;

/**
 * A node that stands for a constant value used in place of a port.
 */
public class ConstantHDLPort implements IHdlNode {

    /**
     * Never null: the constructor rejects null.
     */
    private BigInteger constant;
    private HDLType type;

    /**
     * Construct a node based on a constant and type
     */
    static IHdlNode create(BigInteger constant, HDLType type)
    {
        return new ConstantHDLPort(constant, type);
    }

    /**
     * @param constant The constant value, must not be null
     * @param type The HDL type of the node
     */
    private ConstantHDLPort(BigInteger constant, HDLType type) {
        // Checked here because getCommentString calls toString(16) on the value.
        if (constant == null) {
            throw new NullPointerException();
        }
        this.constant = constant;
        this.type = type;
    }

    @Override
    public EPortPriority getPriority() {
        // CONSTANT is one of the three priorities that EPortPriority.isDriver treats as a driver.
        return EPortPriority.CONSTANT;
    }

    @Override
    public String getSignalPrefix() {
        // Returns null because the node has no signal name to build.
        return null;
    }


    @Override
    public String getSignalSuffix() {
        return null;
    }

    @Override
    public HDLType getHdlType() {
        return type;
    }

    @Override
    public boolean isActiveLow() {
        return false;
    }
    
    public BigInteger getConstant()
    {
        return constant;
    }

    @Override
    public String getCommentString() {
        // For example, a constant of 255 gives "0xff".
        return "0x"+constant.toString(16);
    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public String toString() {
        return getCommentString();
    }

    @Override
    public FieldListInfo getFields() {
        // A constant has no field structure, so this is null.
        return null;
    }

}
