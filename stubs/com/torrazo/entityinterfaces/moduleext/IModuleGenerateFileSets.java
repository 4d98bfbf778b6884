/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.moduleext;

public interface IModuleGenerateFileSets {
	enum EFilesetPurpose { SYNTH_VHDL, SIM_VHDL, SYNTH_VERILOG, SIM_VERILOG }
}
