/*
 * Wraps one IPort as a node in one of two forms. An exported node is an external pin named after
 * the port and has no instance. An internal node is a signal named from the owning instance and
 * connection point. Width, HDL type, priority, field list and fragment list are all fixed at
 * construction. Equality and hashing use only the instance name and port name, so nodes from the
 * same port match even when their width or type differs.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.sopcmodel.util.PortFragmentList;

/**
 * An HDL signal/port, including width and priority.
 */
class HDLPort implements IHdlNode {
	/**
	 * The port's own name; it is the key that matches uses.
	 */
	private final String hdlname;
	private final int hdlwidth;
	/**
	 * Null for exported nodes, and matches relies on that null.
	 */
	private final String instancename;
	private final String signalPrefix;
	private final String signalSuffix;
	private final HDLType type;
	private final boolean activeLow;
	private final EPortPriority priority;
	private final FieldListInfo fields;
	private final IPortFragmentList fragments;

	/**
	 * @param port The port being wrapped
	 * @param activeLow Whether to invert this port
	 * @return A wrapper for the given port to use as part of a group etc.; this node represents an external pin
	 */
    static HDLPort createForExport(IPort port, boolean activeLow)
    {
        // Export nodes get no role and no preferred edge, so their priority comes from direction
        // alone.
        return new HDLPort(port, null, true, activeLow, false);
    }

    /**
     *
     * @param port The port being wrapped
     * @param role An override of the role to use as a suffix (if known, e.g. for ordinary signals)
     * @param activeLow Whether to invert this port
     * @param hasPreferredEdge Whether this node comes from an input tied directly to an output on another module
     * @return A wrapper for the given port to use as part of a group etc.; this node represents a signal connected to a port
     */
	static HDLPort createInternal(IPort port, String role, boolean activeLow, boolean hasPreferredEdge)
	{
        // A null role falls back to the port's own role, which becomes the signal suffix.
        if (role == null) {
            role = port.getRole();
        }
		return new HDLPort(port, role, false, activeLow, hasPreferredEdge);
	}

	/**
	 * @param port The port being wrapped
	 * @param role An override of the role to use as a suffix (if known, e.g. for ordinary signals)
	 * @param export If true then the resulting node is used to represent an external pin/port (use same name as module port and no instance)
	 * @param activeLow Whether to invert this port
	 * @param hasPreferredEdge Whether this node comes from an input tied directly to an output on another module
	 */
	private HDLPort(IPort port, String role, boolean export, boolean activeLow, boolean hasPreferredEdge) {
	    hdlname = port.getName();
	    // The port's actual integer width is used, never a width expression.
	    hdlwidth = port.getWidth();
	    if (!export)
	    {
    	    // Only internal nodes need a connection point. Export nodes never read it.
    	    IConnectionPoint point = port.getConnectionPoint();
    	    String pointName = point.getName();
    	    // If the point has no module, the point name stands in for the instance name.
    	    String instanceName = point.getModule() != null ? point.getModule().getName() : pointName;

    	    instancename = instanceName;
    	    // For example, instance "cpu" with point "data" gives the prefix "cpu_data", and the
    	    // role is the suffix. A point "clk" with no module gives "clk_clk".
    	    signalPrefix = String.format("%s_%s", instanceName, pointName);
    	    signalSuffix = role;
	    }
	    else
	    {
	        instancename = null;
	        signalPrefix = port.getName();
	        signalSuffix = null;
	    }

	    // Passing false builds a fixed-width type, so HDLType's width checks apply here.
	    type = HDLType.extractTypeFromPort(port, false);

	    this.activeLow = activeLow;

	    // hasPreferredEdge matters only for non-exported inputs, where it gives PREFER_INPUT.
	    priority = EPortPriority.fromDirection(port.getDirection(),export, hasPreferredEdge);

	    fields = FieldListInfo.create(port);
	    
	    // Without the extension, a fragment list is built from the port's name, width and VHDL
	    // type.
	    IPortFragmentList frags = port.getExtension(IPortFragmentList.class);
	    if (frags == null) {
	    	frags = PortFragmentList.create(port.getName(), port.getWidth(), port.getVhdlType());
	    }
	    fragments = frags;
	}

	@Override
    public String getSignalPrefix() {
        return signalPrefix;
    }

    @Override
    public String getSignalSuffix() {
        return signalSuffix;
    }


    @Override
    public HDLType getHdlType() {
        return type;
    }

    @Override
    public boolean isActiveLow() {
        return activeLow;
    }

    /**
     * Stays consistent with equals, which also compares only the instance and port names.
     */
    @Override
	public int hashCode() {
	    // Don't include width or type in the hash as we need to match instance names to ports
		final int prime = 31;
		int result = 1;
		result = hdlname.hashCode();
		result = prime * result + ((instancename == null) ? 0 : instancename.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HDLPort other = (HDLPort) obj;
		return matches(other.instancename, other.hdlname);
	}

	/**
	 * A null instance name matches only a null argument. For example, an export node "clk" matches
	 * ("clk", null) but not ("clk", "cpu").
	 */
	boolean matches(String instanceName, String hdlName)
	{
	    if (!hdlname.equals(hdlName))
	    {
	        return false;
	    }
        if (instancename == null) {
            if (instanceName != null)
                return false;
        } else if (!instancename.equals(instanceName))
            return false;
	    return true;
	}

    @Override
    public String getCommentString() {
        // Internal nodes read like "cpu:readdata", and export nodes show only the port name.
        if (this.instancename != null)
            return this.instancename+":"+this.hdlname;
        else
            return this.hdlname;
    }

    @Override
    public EPortPriority getPriority() {
        return priority;
    }

	@Override
	public String toString() {
		return getCommentString();
	}

	@Override
	public String getComment() {
		return null;
	}

	@Override
	public FieldListInfo getFields() {
		return fields;
	}

	public IPortFragmentList getFragments() {
		return fragments;
	}

	public String getInstanceName() {
		return instancename;
	}

	public String getPortName() {
		return hdlname;
	}

	public int getPortWidth() {
		return hdlwidth;
	}


}
