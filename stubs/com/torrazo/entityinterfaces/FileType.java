/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

public enum FileType {
	VHDL,
	VERILOG,
	SYSTEM_VERILOG
}
