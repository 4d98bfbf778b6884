/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.moduleext;

/** Module extension: the module is written in HDL under this fixed name. */
public interface IGetFixedHdlName {
	String getFixedHdlName();
}
