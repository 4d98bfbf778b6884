/*
 * A named node that is neither a model port nor a constant: a local signal, or the internal copy
 * of an exported output. Its name is both its signal prefix and its comment string.
 */
package com.torrazo.hdlwriter.internal;

class SpecialHDLPort implements IHdlNode {
	private final String name;
	private final HDLType type;
	private final EPortPriority priority;
	private final String comment;

	static IHdlNode create(String name, HDLType type, EPortPriority priority, String comment)
	{
		return new SpecialHDLPort(name, type, priority, comment);
	}

	private SpecialHDLPort(String name, HDLType type, EPortPriority priority, String comment) {
		this.name = name;
		this.type = type;
		this.priority = priority;
		this.comment = comment;
	}

	@Override
	public EPortPriority getPriority() {
		return priority;
	}

	@Override
	public String getSignalPrefix() {
		return name;
	}

	@Override
	public String getSignalSuffix() {
		return null;
	}

	@Override
	public HDLType getHdlType() {
		return type;
	}

	@Override
	public boolean isActiveLow() {
		return false;
	}

	@Override
	public String getCommentString() {
		return name;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public FieldListInfo getFields() {
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
