/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.etcprivate.moduleext.simulation;

import java.util.Collection;

/** Module extension: groups of port names that are plain wires through the module. */
public interface IModuleGetDirectPaths {
	Collection<Collection<String>> getDirectPaths();
}
