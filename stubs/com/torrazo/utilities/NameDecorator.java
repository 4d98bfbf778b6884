/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.utilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hands out legal HDL identifiers that are unique without regard to case. The same (name, style)
 * request always gets the same answer; a clash is decorated with the style, then with a number.
 */
public class NameDecorator {
	private final Set<String> taken = new HashSet<String>();
	private final Map<String, String> given = new HashMap<String, String>();

	public void avoidName(String name) {
		taken.add(name.toLowerCase());
	}

	public String getSafeName(String name, String style) {
		String key = name + '\u0000' + style;
		String safe = given.get(key);
		if (safe != null)
			return safe;

		String base = legalize(name);
		safe = base;
		if (taken.contains(safe.toLowerCase()) && style != null)
			base = safe = base + "_" + style;
		for (int i = 2; taken.contains(safe.toLowerCase()); i++)
			safe = base + "_" + i;

		taken.add(safe.toLowerCase());
		given.put(key, safe);
		return safe;
	}

	/** Letters, digits and single underscores, starting with a letter and not ending in '_'. */
	private static String legalize(String name) {
		String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_").replaceAll("__+", "_");
		if (s.isEmpty() || !Character.isLetter(s.charAt(0)))
			s = s.startsWith("_") ? "x" + s : "x_" + s;
		while (s.endsWith("_"))
			s = s.substring(0, s.length() - 1);
		return s;
	}
}
