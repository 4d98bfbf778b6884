/*
 * The texts of the writer's messages and comments. Each text is a format for the arguments its
 * callers pass, and toString gives it.
 */
package com.torrazo.hdlwriter.internal;

enum Msgs {
	/** Port, role */
	NO_PORT_WITH_ROLE("Port %s with role %s has no port of the same role on the other end of its connection"),
	/** Exported point name */
	BORDER_POINT_NOT_ON_BORDER("Exported connection point %s is not on the system's border"),
	/** Connection point, role */
	MULTI_PORT_SAME_ROLE("Connection point %s has more than one port with role %s"),
	SHADOW_SIGNAL("fields of the signal above"),
	TERMINATED("terminated");

	private final String text;

	private Msgs(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
