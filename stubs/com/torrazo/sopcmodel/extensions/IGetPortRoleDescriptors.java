/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.sopcmodel.extensions;

import java.util.List;

/** Element class extension of a connection point: the roles its ports may have. */
public interface IGetPortRoleDescriptors {
	List<IPortRoleDescriptor> getPortRoleDescriptors();
}
