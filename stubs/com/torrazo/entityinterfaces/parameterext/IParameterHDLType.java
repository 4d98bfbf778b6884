/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.parameterext;

public interface IParameterHDLType {
	enum VHDLGenericType { NATURAL, INTEGER, POSITIVE, BOOLEAN, STD_LOGIC, STD_LOGIC_VECTOR, STRING }

	VHDLGenericType getParameterHDLType();
}
