/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

import java.util.Map;

/** Extension of a connection point that gives its ports roles other than their own. */
public interface IConnectionPointUniqueRoles {
	Map<IPort, String> getUniqueRoleForPorts();
}
