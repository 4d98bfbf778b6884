/* Stand-in for the calling tool's model: a plain in-memory model that a caller fills in. */
package com.torrazo.sopcmodel;

import com.torrazo.entityinterfaces.IParameterDescriptor;

public class SopcParameter<T> extends SopcElement implements IParameterDescriptor<T> {
	private final String name;
	private final Class<T> type;
	private final T defaultValue;

	public SopcParameter(String name, Class<T> type, T defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class<T> getType() {
		return type;
	}

	@Override
	public T getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getDefaultValueString() {
		return defaultValue != null ? defaultValue.toString() : null;
	}
}
