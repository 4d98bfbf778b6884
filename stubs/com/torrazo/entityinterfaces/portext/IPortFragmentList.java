/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.portext;

import com.torrazo.entityinterfaces.IPort;

import java.util.List;

/** Port extension: the port's bits split into named pieces, most significant piece first. */
public interface IPortFragmentList {
	interface IFragment {
		/** The name of the HDL port or signal that the piece belongs to. */
		String getName();
		int getWidth();
		/** The piece's lowest bit within that named port or signal. */
		int getLsb();
		IPort.VhdlType getVhdlType();
	}

	List<IFragment> getFragmentList();
}
