/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

import java.util.Collection;

/** The class an element (module or connection point) is made from. */
public interface IElementClass<T> {
	String getName();
	@SuppressWarnings("rawtypes")
	Collection<IParameterStatics> getParameterStatics();
	<E> E getExtension(Class<E> type);
	boolean hasExtension(Class<?> type);
}
