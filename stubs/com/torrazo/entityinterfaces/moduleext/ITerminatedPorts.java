/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.IPort;

import java.math.BigInteger;
import java.util.Map;

/** Module extension: ports left out of the interface, each tied to a value (null leaves it open). */
public interface ITerminatedPorts {
	Map<IPort, BigInteger> getTerminatedValues();
}
