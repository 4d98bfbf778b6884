/* Stand-in for the calling tool's model: a plain in-memory model that a caller fills in. */
package com.torrazo.sopcmodel;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;

import java.util.HashMap;
import java.util.Map;

public class SopcConnection implements IConnection {
	private final String name;
	private final String type;
	private final IConnectionPoint start;
	private final IConnectionPoint end;
	private final Map<String, String> values = new HashMap<String, String>();

	public SopcConnection(String name, String type, IConnectionPoint start, IConnectionPoint end) {
		this.name = name;
		this.type = type;
		this.start = start;
		this.end = end;
	}

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public IConnectionPoint getStart() {
		return start;
	}

	@Override
	public IConnectionPoint getEnd() {
		return end;
	}

	@Override
	public String getValueString(String name) {
		return values.get(name);
	}
}
