/* Stand-in for the calling tool's model: a plain in-memory model that a caller fills in. */
package com.torrazo.sopcmodel;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A module: its parameters are those of its class, with values set here or left at default. */
public class SopcModule extends SopcElement implements IModule {
	private String name;
	private final SopcElementClass<IModule> elementClass;
	private final List<IConnectionPoint> points = new ArrayList<IConnectionPoint>();
	private final Map<String, Object> values = new HashMap<String, Object>();

	public SopcModule(String name, SopcElementClass<IModule> elementClass) {
		this.name = name;
		this.elementClass = elementClass;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String parameterName, Object value) {
		values.put(parameterName, value);
	}

	void addConnectionPoint(IConnectionPoint point) {
		points.add(point);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IElementClass<IModule> getElementClass() {
		return elementClass;
	}

	@Override
	public List<IConnectionPoint> getConnectionPoints() {
		return points;
	}

	@Override
	public List<IParameterDescriptor<?>> getParameterDescriptors() {
		return new ArrayList<IParameterDescriptor<?>>(elementClass.getParameters());
	}

	/** The value set on this module, else the parameter's default; the type is not converted. */
	@Override
	public Object getValue(String parameterName, Class<?> type) {
		if (values.containsKey(parameterName))
			return values.get(parameterName);
		for (SopcParameter<?> parameter : elementClass.getParameters())
			if (parameter.getName().equals(parameterName))
				return parameter.getDefaultValue();
		return null;
	}

	@Override
	public String getValueString(String parameterName) {
		Object value = getValue(parameterName, Object.class);
		return value != null ? value.toString() : null;
	}
}
