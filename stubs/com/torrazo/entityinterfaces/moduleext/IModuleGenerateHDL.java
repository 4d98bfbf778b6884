/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.moduleext;

public interface IModuleGenerateHDL {
	enum HDLLanguage { VHDL, VERILOG }
}
