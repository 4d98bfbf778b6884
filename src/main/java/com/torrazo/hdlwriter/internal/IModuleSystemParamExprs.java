/*
 * Implemented by a system that writes some child parameters as expressions rather than values.
 */
package com.torrazo.hdlwriter.internal;

import java.util.Map;

interface IModuleSystemParamExprs {
	/**
	 * Parameter name to the HDL expression passed to it, for the named child.
	 */
	Map<String, String> getParameterExpressions(String moduleName);
}
