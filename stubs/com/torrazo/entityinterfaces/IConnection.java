/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

public interface IConnection {
	String getName();
	/** The kind of interface joined, such as "clock" or "primitive". */
	String getType();
	IConnectionPoint getStart();
	IConnectionPoint getEnd();
	String getValueString(String name);
}
