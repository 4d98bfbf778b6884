/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

import java.util.List;

public interface IModule {
	String getName();
	IElementClass<IModule> getElementClass();
	List<IConnectionPoint> getConnectionPoints();
	List<IParameterDescriptor<?>> getParameterDescriptors();
	Object getValue(String parameterName, Class<?> type);
	String getValueString(String parameterName);
	<E> E getExtension(Class<E> type);
	boolean hasExtension(Class<?> type);
}
