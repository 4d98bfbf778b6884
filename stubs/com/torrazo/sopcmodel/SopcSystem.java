/* Stand-in for the calling tool's model: a plain in-memory model that a caller fills in. */
package com.torrazo.sopcmodel;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The contents of a system module: children, connections and exported points. */
public class SopcSystem implements IModuleSystem2 {
	private final List<IModule> modules = new ArrayList<IModule>();
	private final List<IConnection> connections = new ArrayList<IConnection>();
	private final Map<IConnectionPoint, IConnectionPoint> border = new LinkedHashMap<IConnectionPoint, IConnectionPoint>();

	public void addModule(IModule module) {
		modules.add(module);
	}

	public void addConnection(IConnection connection) {
		connections.add(connection);
	}

	/** Exports a child's point through the system module's border point. */
	public void export(IConnectionPoint childPoint, IConnectionPoint borderPoint) {
		border.put(childPoint, borderPoint);
	}

	@Override
	public Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap() {
		return border;
	}

	@Override
	public Collection<IConnection> getConnections() {
		return connections;
	}

	@Override
	public Collection<IModule> getModules() {
		return modules;
	}
}
