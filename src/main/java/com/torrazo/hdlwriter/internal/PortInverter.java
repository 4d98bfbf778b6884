/*
 * A child module that the wiring adds where an active-low port meets an active-high driver and the
 * language cannot invert in a port map. It has one connection point with an input IN and an output
 * OUT of the set width, and writes itself inline: OUT takes the inversion of IN.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.etcprivate.IModuleGenerateInline;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcElementClass;
import com.torrazo.sopcmodel.SopcModule;
import com.torrazo.sopcmodel.SopcPort;

import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.Map;

public class PortInverter extends SopcModule implements IModuleGenerateInline {
	public enum Role { IN, OUT }

	private final SopcConnectionPoint point;
	/**
	 * Made on the first getPort, after the width and out role have been set.
	 */
	private final Map<Role, IPort> ports = new EnumMap<Role, IPort>(Role.class);
	private int width = 1;
	private String outRole = "out";

	public PortInverter() {
		super("inverter", new SopcElementClass<IModule>("port_inverter"));
		point = new SopcConnectionPoint(this, "inv", new SopcElementClass<IConnectionPoint>("conduit"), false);
		addExtension(IModuleGenerateInline.class, this);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setOutRole(String outRole) {
		this.outRole = outRole;
	}

	public IPort getPort(Role role) {
		if (ports.isEmpty()) {
			ports.put(Role.IN, new SopcPort(point, "data_in", IPort.Direction.Input, width, "in"));
			ports.put(Role.OUT, new SopcPort(point, "data_out", IPort.Direction.Output, width, outRole));
		}
		return ports.get(role);
	}

	/**
	 * Declines, and so is instantiated instead, when either port has no signal.
	 */
	@Override
	public boolean writeInlineHDL(PrintWriter out, FileType type, WriterHelper helper) {
		ISignal in = helper.getSignalForPort(getPort(Role.IN));
		ISignal inverted = helper.getSignalForPort(getPort(Role.OUT));
		if (in == null || inverted == null)
			return false;
		if (type == FileType.VHDL)
			out.println(String.format("\t%s <= not %s;", inverted.getName(), in.getName()));
		else
			out.println(String.format("\tassign %s = ~%s;", inverted.getName(), in.getName()));
		return true;
	}
}
