/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.etcprivate;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IPort;

import java.io.PrintWriter;

/** Module extension: the module writes its own HDL into the parent's body. */
public interface IModuleGenerateInline {
	interface ISignal {
		String getName();
		int getLowerBound();
		IPort.VhdlType getVHDLType();
	}

	interface WriterHelper {
		ISignal createLocalSignal(String name, IPort.VhdlType type, int width, String comment);
		/** The signal the port is wired to, or null. */
		ISignal getSignalForPort(IPort port);
	}

	/** Returns false when the module cannot be written inline. */
	boolean writeInlineHDL(PrintWriter out, FileType type, WriterHelper helper);
}
