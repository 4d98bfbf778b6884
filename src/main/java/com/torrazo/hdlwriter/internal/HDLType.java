/*
 * Describes the HDL type of a port or group. It holds the VHDL type, either a fixed width or a
 * width expression, a lower bound, and optionally a group name and field list. Fixed-width types
 * are checked on construction, while expression types are not. getUpperBound turns the width and
 * lower bound into the bound text written in the HDL.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IPort;

/**
 * Utility class to represent the HDL type of a port or group node
 */
class HDLType {
    private final IPort.VhdlType type;
    /**
     * Set to -1 for expression types. Not final because getUpperBound stores the parsed value when
     * the expression is a plain number.
     */
    private int width;
    private final String widthExpr;
    private final int lowerbound;
    private final String name; // May be null unless a group
    private final FieldListInfo fieldList;

    /**
     * useSuperset chooses the port's width expression over its integer width.
     */
    static HDLType extractTypeFromPort(IPort port, boolean useSuperset) {
        HDLType result = null;
        if (useSuperset) {
            result = new HDLType(port.getVhdlType(), port.getVhdlWidthExpression(), port.getLowerBound());
        } else {
            result = new HDLType(port.getVhdlType(), port.getWidth(), port.getLowerBound());
        }
        return result;
    }


    /**
     * A numeric width string such as "8" gives a checked fixed width of 8. Any other string is
     * kept as an expression.
     */
    static HDLType extractTypeFromPort(PortInfo info)
    {
        String width = info.getWidth();

        try {
            int w = Integer.parseInt(width);
            return new HDLType(info.getVhdlType(), w, info.getLowerBound());
        } catch (NumberFormatException e) {
            return new HDLType(info.getVhdlType(), width, info.getLowerBound());
        }

    }

    public static HDLType createGroupType(HDLType orig, String name, FieldListInfo fl)
    {
        // The original's integer width goes through the same positive-width check as a fixed-width
        // type.
        return new HDLType(orig.getVHDLType(), orig.getWidth(), orig.getLowerBound(), name, fl);
    }

    public HDLType(IPort.VhdlType type, int width, int lowerbound) {
        this(type, width, lowerbound, null, null);
    }

    private HDLType(IPort.VhdlType type, int width, int lowerbound, String name, FieldListInfo fl) {
        // For example, width 0, or a STD_LOGIC of width 4, throws EntityWritingError.
        if (width <= 0) {
            throw new EntityWritingError(type+": Zero or negative width types not supported, it was "+width);
        }
        if (type == IPort.VhdlType.STD_LOGIC && width != 1) {
            throw new EntityWritingError(type+": std_logic ports/signals must be width 1 but was "+width);
        }

        this.type = type;
        this.width = width;
        widthExpr = null;
        this.lowerbound = lowerbound;
        this.name = name;
        this.fieldList = fl;
    }

    /**
     * No width checks, since the expression cannot be evaluated here.
     */
    private HDLType(IPort.VhdlType type,  String widthExpr, int lowerbound) {
        this.type = type;
        width = -1;
        this.widthExpr = widthExpr;
        this.lowerbound = lowerbound;
        this.name = null;
        this.fieldList = null;
    }

    public IPort.VhdlType getVHDLType() {
        return type;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * True for a one-bit STD_LOGIC_VECTOR; a one-bit STD_LOGIC is not thin.
     */
    public boolean isThinVector() {
        return getVHDLType() == IPort.VhdlType.STD_LOGIC_VECTOR && getWidth() == 1;
    }

    public int getLowerBound() {
        return lowerbound;
    }

    /**
     * For width 8 and lower bound 0, this gives "7". For expression "N", lower bound 0 gives
     * "N-1", 1 gives "N", and 2 gives "N+1". An expression of "8" is parsed and then treated as
     * width 8.
     */
    public String getUpperBound() {
        if (widthExpr != null) {
            try {
                width = Integer.parseInt(widthExpr);
            } catch (NumberFormatException ex) {
                if (this.lowerbound == 1) {
                    return widthExpr;
                }
                return String.format("%s%+d", widthExpr, lowerbound-1);
            }
        }

        return Integer.toString(width + this.lowerbound - 1);
    }

    public String getName() {
        return name;
    }

    public FieldListInfo getFieldList() {
        return fieldList;
    }
}
