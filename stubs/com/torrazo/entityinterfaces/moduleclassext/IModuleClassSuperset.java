/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.moduleclassext;

import com.torrazo.entityinterfaces.IPort;

import java.util.Collection;

/** Element class extension: every port the class's HDL has, whatever the parameters. */
public interface IModuleClassSuperset {
	Collection<IPort> getSupersetPorts();
}
