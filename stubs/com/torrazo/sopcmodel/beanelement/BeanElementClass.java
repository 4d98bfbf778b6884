/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.sopcmodel.beanelement;

public final class BeanElementClass {
	private BeanElementClass() {
	}

	/** Makes the bean through its public no-argument constructor. */
	public static <T> T newInstance(Class<T> type) {
		try {
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot make a " + type.getName(), e);
		}
	}
}
