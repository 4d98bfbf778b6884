/* Stand-in for the calling tool's model: a plain in-memory model that a caller fills in. */
package com.torrazo.sopcmodel;

import java.util.HashMap;
import java.util.Map;

/** A model element that holds extensions by the interface they implement. */
public abstract class SopcElement {
	private final Map<Class<?>, Object> extensions = new HashMap<Class<?>, Object>();

	public <E> void addExtension(Class<E> type, E extension) {
		extensions.put(type, extension);
	}

	public <E> E getExtension(Class<E> type) {
		return type.cast(extensions.get(type));
	}

	public boolean hasExtension(Class<?> type) {
		return extensions.containsKey(type);
	}
}
