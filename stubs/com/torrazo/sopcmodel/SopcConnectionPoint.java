/* Stand-in for the calling tool's model: a plain in-memory model that a caller fills in. */
package com.torrazo.sopcmodel;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An interface of a module; it adds itself to the module. */
public class SopcConnectionPoint extends SopcElement implements IConnectionPoint {
	private final SopcModule module;
	private final String name;
	private final SopcElementClass<IConnectionPoint> elementClass;
	private final boolean start;
	private final List<IPort> ports = new ArrayList<IPort>();

	public SopcConnectionPoint(SopcModule module, String name, SopcElementClass<IConnectionPoint> elementClass, boolean start) {
		this.module = module;
		this.name = name;
		this.elementClass = elementClass;
		this.start = start;
		module.addConnectionPoint(this);
	}

	void addPort(IPort port) {
		ports.add(port);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IModule getModule() {
		return module;
	}

	@Override
	public Collection<IPort> getPorts() {
		return ports;
	}

	@Override
	public boolean isStart() {
		return start;
	}

	@Override
	public IElementClass<IConnectionPoint> getElementClass() {
		return elementClass;
	}
}
