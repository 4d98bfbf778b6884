/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.sopcmodel.extensions;

public interface IPortRoleDescriptor {
	String getRole();
	/** The name of the active-low form of the role, such as "reset_n" for "reset", or null. */
	String getRoleInverted();
}
