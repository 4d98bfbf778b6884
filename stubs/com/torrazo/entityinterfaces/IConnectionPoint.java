/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

import java.util.Collection;

public interface IConnectionPoint {
	String getName();
	IModule getModule();
	Collection<IPort> getPorts();
	/** True for the point that starts its connections (a master or source). */
	boolean isStart();
	IElementClass<IConnectionPoint> getElementClass();
	<E> E getExtension(Class<E> type);
	boolean hasExtension(Class<?> type);
}
