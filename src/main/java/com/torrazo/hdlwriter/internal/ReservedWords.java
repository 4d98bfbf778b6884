/*
 * The reserved words of VHDL and of SystemVerilog (which holds Verilog's), lower case. The name
 * decorator avoids them, and it compares names without case.
 */
package com.torrazo.hdlwriter.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Both sets are built once, when the class is initialised, and shared by the whole package. They
 * hold lower-case words only, so a mixed-case name matches only after the caller lower-cases it.
 */
class ReservedWords {
	/**
	 * The pieces are joined with no separator, so each must end with a space. Without it, the last
	 * word of one piece and the first of the next would fuse into a single entry, for example
	 * "cover" and "default" into "coverdefault". The words are separated by single spaces: a
	 * double space would add an empty string to the set.
	 */
	static final Set<String> vhdlReservedWords = words(
		"abs access after alias all and architecture array assert assume assume_guarantee attribute "
		+ "begin block body buffer bus case component configuration constant context cover default "
		+ "disconnect downto else elsif end entity exit fairness file for force function generate "
		+ "generic group guarded if impure in inertial inout is label library linkage literal loop "
		+ "map mod nand new next nor not null of on open or others out package parameter port "
		+ "postponed procedure process property protected pure range record register reject release "
		+ "rem report restrict restrict_guarantee return rol ror select sequence severity shared "
		+ "signal sla sll sra srl strong subtype then to transport type unaffected units until use "
		+ "variable vmode vprop vunit wait when while with xnor xor");

	/**
	 * Kept apart from the VHDL set even though words such as "and", "begin" and "case" appear in
	 * both, so each language checks only its own list. The same single-space and trailing-space
	 * rules hold here.
	 */
	static final Set<String> systemVerilogReservedWords = words(
		"accept_on alias always always_comb always_ff always_latch and assert assign assume "
		+ "automatic before begin bind bins binsof bit break buf bufif0 bufif1 byte case casex casez "
		+ "cell chandle checker class clocking cmos config const constraint context continue cover "
		+ "covergroup coverpoint cross deassign default defparam design disable dist do edge else end "
		+ "endcase endchecker endclass endclocking endconfig endfunction endgenerate endgroup "
		+ "endinterface endmodule endpackage endprimitive endprogram endproperty endspecify "
		+ "endsequence endtable endtask enum event eventually expect export extends extern final "
		+ "first_match for force foreach forever fork forkjoin function generate genvar global "
		+ "highz0 highz1 if iff ifnone ignore_bins illegal_bins implements implies import incdir "
		+ "include initial inout input inside instance int integer interconnect interface intersect "
		+ "join join_any join_none large let liblist library local localparam logic longint "
		+ "macromodule matches medium modport module nand negedge nettype new nexttime nmos nor "
		+ "noshowcancelled not notif0 notif1 null or output package packed parameter pmos posedge "
		+ "primitive priority program property protected pull0 pull1 pulldown pullup "
		+ "pulsestyle_ondetect pulsestyle_onevent pure rand randc randcase randsequence rcmos real "
		+ "realtime ref reg reject_on release repeat restrict return rnmos rpmos rtran rtranif0 "
		+ "rtranif1 s_always s_eventually s_nexttime s_until s_until_with scalared sequence shortint "
		+ "shortreal showcancelled signed small soft solve specify specparam static string strong "
		+ "strong0 strong1 struct super supply0 supply1 sync_accept_on sync_reject_on table tagged "
		+ "task this throughout time timeprecision timeunit tran tranif0 tranif1 tri tri0 tri1 triand "
		+ "trior trireg type typedef union unique unique0 unsigned until until_with untyped use uwire "
		+ "var vectored virtual void wait wait_order wand weak weak0 weak1 while wildcard wire with "
		+ "within wor xnor xor");

	/**
	 * Splits on single spaces and lets the HashSet drop any duplicates. The unmodifiable view
	 * makes add or remove on these shared static sets throw UnsupportedOperationException.
	 */
	private static Set<String> words(String list) {
		return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(list.split(" "))));
	}
}
