/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterface.moduleext;

import java.util.Collection;

/** Module extension: VHDL libraries and packages its HDL needs. */
public interface IModuleVhdlIncludes {
	Collection<String> getRequiredPackages();
	Collection<String> getRequiredLibraries();
}
