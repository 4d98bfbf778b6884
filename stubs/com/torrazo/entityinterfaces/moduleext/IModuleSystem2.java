/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;

import java.util.Collection;
import java.util.Map;

/** The contents of a system: its children, their connections and its exported points. */
public interface IModuleSystem2 {
	/** Maps a child's point to the system's border point that exports it. */
	Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap();
	Collection<IConnection> getConnections();
	Collection<IModule> getModules();
}
