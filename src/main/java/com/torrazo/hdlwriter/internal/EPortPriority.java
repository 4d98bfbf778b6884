/*
 * Ranks the kinds of node that can be connected and classifies them. fromDirection derives a rank
 * from a port's direction and whether it is exported, isExternal picks out the exported kinds, and
 * isDriver picks out the kinds that supply a value.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IPort;

/**
 * How important this port is relative to others; determines what we map
 */
enum EPortPriority {
	LOCAL,          // A local signal
	CONSTANT,       // A non-port connection to a constant
	EXT_OUTPUT_COPY, // A port exported directly out from an output
	EXT_INPUT,
	EXT_OUTPUT,
	EXT_BIDIR,
	EXT_OTHER,
	PREFER_INPUT,   // An input that should be preferred for bridging to local signals
	OUTPUT,
	INPUT,
	OTHER;          // i.e. conduits and other e.g. for inout pins

	/**
	 * Export chooses an EXT_ constant and ignores prefer. Otherwise prefer affects only inputs.
	 * For example, (Input, false, true) gives PREFER_INPUT, while (Output, false, true) gives
	 * OUTPUT.
	 */
	static EPortPriority fromDirection(IPort.Direction dir, boolean export, boolean prefer)
	{
	    if (export) {
	        switch (dir) {
                case Output: return EXT_OUTPUT;
                case Input:  return EXT_INPUT;
                case Bidir:  return EXT_BIDIR;
                default: return EXT_OTHER;
	        }
	    } else {
	        switch (dir) {
	            case Output: return OUTPUT;
	            case Input: return prefer ? PREFER_INPUT : INPUT;
	            default: return OTHER;
	        }
	    }
	}

	/**
	 * EXT_OUTPUT_COPY is not in this list, so it counts as not external.
	 */
	boolean isExternal()
	{
	    switch (this) {
    	    case EXT_INPUT:
            case EXT_OUTPUT:
            case EXT_BIDIR:
            case EXT_OTHER:
                return true;
            default:
                return false;
	    }
	}
	/**
	 * Seen from inside the design, an exported input, a module output and a constant all supply a
	 * value. Exported outputs and module inputs do not.
	 */
	boolean isDriver()
	{
		switch (this) {
            case EXT_INPUT:
            case OUTPUT:
            case CONSTANT:
                return true;
            default:
                return false;
        }
	}
}
