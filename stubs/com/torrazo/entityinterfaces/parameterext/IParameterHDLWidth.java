/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.parameterext;

public interface IParameterHDLWidth {
	/** A number or the name of the parameter that holds the width. */
	String getParameterHDLWidthExpr();
}
