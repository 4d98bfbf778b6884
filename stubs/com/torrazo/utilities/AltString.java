/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.utilities;

public final class AltString {
	private AltString() {
	}

	public static boolean stringIsInt(String s) {
		return s != null && s.trim().matches("[-+]?\\d{1,9}");
	}

	public static int stringToInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}
}
