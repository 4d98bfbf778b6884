/* Stand-in for the calling tool's model: a plain in-memory model that a caller fills in. */
package com.torrazo.sopcmodel;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;

/**
 * A port of a connection point; it adds itself to the point. A 1-bit port is std_logic and a wider
 * one a vector from bit 0, and its width expression is its width, until set otherwise.
 */
public class SopcPort extends SopcElement implements IPort {
	private final SopcConnectionPoint point;
	private final String name;
	private final Direction direction;
	private final int width;
	private final String role;
	private VhdlType vhdlType;
	private String widthExpression;
	private int lowerBound = 0;

	public SopcPort(SopcConnectionPoint point, String name, Direction direction, int width, String role) {
		this.point = point;
		this.name = name;
		this.direction = direction;
		this.width = width;
		this.role = role;
		this.vhdlType = width == 1 ? VhdlType.STD_LOGIC : VhdlType.STD_LOGIC_VECTOR;
		this.widthExpression = Integer.toString(width);
		if (point != null)
			point.addPort(this);
	}

	public void setVhdlType(VhdlType vhdlType) {
		this.vhdlType = vhdlType;
	}

	public void setVhdlWidthExpression(String widthExpression) {
		this.widthExpression = widthExpression;
	}

	public void setLowerBound(int lowerBound) {
		this.lowerBound = lowerBound;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public String getVhdlWidthExpression() {
		return widthExpression;
	}

	@Override
	public int getLowerBound() {
		return lowerBound;
	}

	@Override
	public Direction getDirection() {
		return direction;
	}

	@Override
	public String getRole() {
		return role;
	}

	@Override
	public VhdlType getVhdlType() {
		return vhdlType;
	}

	@Override
	public IConnectionPoint getConnectionPoint() {
		return point;
	}
}
