/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

public interface IPort {
	enum Direction { Input, Output, Bidir }
	enum VhdlType { STD_LOGIC, STD_LOGIC_VECTOR }

	String getName();
	int getWidth();
	/** The width as written in the class's HDL, such as "DATA_WIDTH"; the integer width when none. */
	String getVhdlWidthExpression();
	int getLowerBound();
	Direction getDirection();
	String getRole();
	VhdlType getVhdlType();
	IConnectionPoint getConnectionPoint();
	<E> E getExtension(Class<E> type);
	boolean hasExtension(Class<?> type);
}
