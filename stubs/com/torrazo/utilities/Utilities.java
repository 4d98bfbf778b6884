/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.utilities;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Utilities {
	private Utilities() {
	}

	public static String nonNull(String s) {
		return s != null ? s : "";
	}

	public static <T> List<T> nonNull(List<T> list) {
		return list != null ? list : Collections.<T>emptyList();
	}

	public static <T> Collection<T> nonNull(Collection<T> c) {
		return c != null ? c : Collections.<T>emptyList();
	}

	public static <K, V> Map<K, V> nonNull(Map<K, V> map) {
		return map != null ? map : Collections.<K, V>emptyMap();
	}

	/**
	 * Adds offset to a width expression: ("8", -1) gives "7", ("WIDTH", -1) gives "WIDTH-1".
	 */
	public static String simplify(String expr, int offset) {
		if (AltString.stringIsInt(expr))
			return Integer.toString(AltString.stringToInt(expr) + offset);
		if (offset == 0)
			return expr;
		return String.format("%s%+d", expr, offset);
	}
}
