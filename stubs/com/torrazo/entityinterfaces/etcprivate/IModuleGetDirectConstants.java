/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.etcprivate;

import java.math.BigInteger;
import java.util.Map;

/** Module extension: outputs, by port name, that always carry a constant. */
public interface IModuleGetDirectConstants {
	Map<String, BigInteger> getDirectConstants();
}
