/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.portext;

import java.util.List;

/** Port extension: the port's bits as named fields, least significant field first. */
public interface IPortFieldList {
	interface Field {
		String getName();
		int getWidth();
	}

	List<Field> getFieldList();
}
