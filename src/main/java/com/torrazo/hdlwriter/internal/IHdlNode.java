/*
 * A node that a net holds: a port, a constant or a named special signal. Its priority ranks it as
 * origin and driver, and its prefix and suffix make up the net's name.
 */
package com.torrazo.hdlwriter.internal;

interface IHdlNode {
	EPortPriority getPriority();
	String getSignalPrefix();
	/** Null when the name is the prefix alone. */
	String getSignalSuffix();
	HDLType getHdlType();
	boolean isActiveLow();
	/** The text naming this node in a net's comment. */
	String getCommentString();
	/** A comment of the node's own, or null. */
	String getComment();
	/** Null when the node has no field structure. */
	FieldListInfo getFields();
}
