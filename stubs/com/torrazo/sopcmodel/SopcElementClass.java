/* Stand-in for the calling tool's model: a plain in-memory model that a caller fills in. */
package com.torrazo.sopcmodel;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IParameterStatics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The class of modules or connection points; a module class declares the parameters. */
public class SopcElementClass<T> extends SopcElement implements IElementClass<T> {
	private final String name;
	private final List<SopcParameter<?>> parameters = new ArrayList<SopcParameter<?>>();

	public SopcElementClass(String name) {
		this.name = name;
	}

	public void addParameter(SopcParameter<?> parameter) {
		parameters.add(parameter);
	}

	List<SopcParameter<?>> getParameters() {
		return parameters;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Collection<IParameterStatics> getParameterStatics() {
		return new ArrayList<IParameterStatics>(parameters);
	}
}
