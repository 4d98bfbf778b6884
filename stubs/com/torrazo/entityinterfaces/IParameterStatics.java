/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

/** A parameter as its element class declares it. */
public interface IParameterStatics<T> {
	String getName();
	Class<T> getType();
	T getDefaultValue();
	String getDefaultValueString();
	<E> E getExtension(Class<E> type);
	boolean hasExtension(Class<?> type);
}
