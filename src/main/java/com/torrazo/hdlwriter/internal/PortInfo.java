/*
 * One port of a module's HDL interface, as entity and component declarations write it. makeList
 * gathers the ports as VHDLWriterTool.getPorts does: the element class's superset ports with their
 * width expressions when it has them, else the connection points' ports with their integer widths,
 * then the terminated ports; the first port of each name is kept. ComponentKey compares the lists,
 * so equality covers every field.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.ITerminatedPorts;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PortInfo {
	private final String name;
	private final IPort.Direction direction;
	/**
	 * A number or a width expression, as HDLType.extractTypeFromPort(PortInfo) reads it.
	 */
	private final String width;
	private final IPort.VhdlType vhdlType;
	private final int lowerBound;

	static List<PortInfo> makeList(IModule module)
	{
		Map<String, PortInfo> infos = new LinkedHashMap<String, PortInfo>();

		IModuleClassSuperset supersetExt = module.getElementClass().getExtension(IModuleClassSuperset.class);
		Collection<IPort> superset = supersetExt != null ? supersetExt.getSupersetPorts() : null;
		if (superset != null) {
			for (IPort port : superset)
				add(infos, port, port.getVhdlWidthExpression());
		} else {
			for (IConnectionPoint cp : WriterUtils.nonNull(module.getConnectionPoints()))
				for (IPort port : WriterUtils.nonNull(cp.getPorts()))
					add(infos, port, Integer.toString(port.getWidth()));
		}

		ITerminatedPorts termPortsExt = module.getExtension(ITerminatedPorts.class);
		Map<IPort, BigInteger> termPorts = termPortsExt != null ? termPortsExt.getTerminatedValues() : null;
		if (termPorts != null) {
			for (IPort port : termPorts.keySet())
				add(infos, port, Integer.toString(port.getWidth()));
		}
		return new ArrayList<PortInfo>(infos.values());
	}

	private static void add(Map<String, PortInfo> infos, IPort port, String width)
	{
		if (!infos.containsKey(port.getName()))
			infos.put(port.getName(), new PortInfo(port, width));
	}

	private PortInfo(IPort port, String width) {
		this.name = port.getName();
		this.direction = port.getDirection();
		this.width = width;
		this.vhdlType = port.getVhdlType();
		this.lowerBound = port.getLowerBound();
	}

	public String getName() {
		return name;
	}

	public IPort.Direction getDirection() {
		return direction;
	}

	public String getWidth() {
		return width;
	}

	public IPort.VhdlType getVhdlType() {
		return vhdlType;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = name.hashCode();
		result = prime * result + direction.hashCode();
		result = prime * result + String.valueOf(width).hashCode();
		result = prime * result + vhdlType.hashCode();
		result = prime * result + lowerBound;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PortInfo other = (PortInfo) obj;
		return name.equals(other.name) && direction == other.direction
				&& String.valueOf(width).equals(String.valueOf(other.width))
				&& vhdlType == other.vhdlType && lowerBound == other.lowerBound;
	}
}
