/*
 * Checks how one child's parameter values become HDL literals. The VHDL component declaration
 * shows each parameter's default, while the VHDL generic map and the Verilog override carry the
 * module's own values, so system() moves values off their defaults to tell the two apart. The last
 * test calls both writer tools' literal helpers directly.
 */
package com.torrazo.hdlwriter.internal;

import static com.torrazo.hdlwriter.internal.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType.VHDLGenericType;
import com.torrazo.sopcmodel.SopcElementClass;
import com.torrazo.sopcmodel.SopcModule;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;

/** (c) Constant literals and quoting of parameter values, in both languages. */
class ParamLiteralTest {

	/** One child "u_c" of class "snk" with one parameter of each kind, its values set off default. */
	private static Fixture system() {
		Fixture f = new Fixture();
		SopcModule c = f.child(module("u_c", "snk"));
		@SuppressWarnings("unchecked")
		SopcElementClass<IModule> ec = (SopcElementClass<IModule>) c.getElementClass();
		// INIT takes its width from the expression "W", yet its literals are 5 bits ("01001" for
		// 9), matching W's module value 5 rather than its default 6.
		param(ec, "W", Integer.class, 6, VHDLGenericType.NATURAL, null, false);
		param(ec, "INIT", Long.class, 9L, VHDLGenericType.STD_LOGIC_VECTOR, "W", false);
		// 19 is 10011 in binary; a fixed width of 4 keeps only the low bits, 0011.
		param(ec, "MASK", Integer.class, 19, VHDLGenericType.STD_LOGIC_VECTOR, "4", false);
		param(ec, "EN", Integer.class, 0, VHDLGenericType.STD_LOGIC, null, false);
		param(ec, "FAST", Boolean.class, false, VHDLGenericType.BOOLEAN, null, false);
		param(ec, "NAME", String.class, "a", VHDLGenericType.STRING, null, false);
		// Without a VHDL type, UNTYPED is written as the quoted string "7" in both languages.
		param(ec, "UNTYPED", Integer.class, 7, null, null, false);
		c.setValue("W", 5);
		c.setValue("EN", 1);
		// A BigInteger one on a Boolean parameter comes out as true in VHDL and 1 in Verilog.
		c.setValue("FAST", BigInteger.ONE);
		// VHDL doubles the quotes and leaves the backslash as is, while Verilog puts a backslash
		// before each quote and each backslash.
		c.setValue("NAME", "say \"hi\" \\o/");
		port(point(c, "x", false), "clk", Direction.Input, 1, "clk");
		return f;
	}

	@Test
	void vhdlDeclaresDefaultsAndMapsActualValues() throws Exception {
		String vhd = system().write(EFilesetPurpose.SYNTH_VHDL);
		// component declaration: defaults
		assertLine(vhd, "W : natural := 6;");
		assertLine(vhd, "INIT : std_logic_vector(W-1 downto 0) := \"01001\";");
		assertLine(vhd, "MASK : std_logic_vector(3 downto 0) := \"0011\";");
		assertLine(vhd, "EN : std_logic := '0';");
		assertLine(vhd, "FAST : boolean := false;");
		assertLine(vhd, "NAME : string := \"a\";");
		assertLine(vhd, "UNTYPED : string := \"7\"");
		// generic map: the module's values
		assertLine(vhd, "W => 5,");
		assertLine(vhd, "INIT => \"01001\",");
		assertLine(vhd, "EN => '1',");
		assertLine(vhd, "FAST => true,");
		assertLine(vhd, "NAME => \"say \"\"hi\"\" \\o/\",");
		assertLine(vhd, "UNTYPED => \"7\"");
	}

	@Test
	void verilogOverridesWithSizedLiteralsAndEscapedStrings() throws Exception {
		String v = system().write(EFilesetPurpose.SYNTH_VERILOG);
		assertLine(v, "snk #(");
		assertLine(v, ".W (5),");
		assertLine(v, ".INIT (5'b01001),");
		assertLine(v, ".MASK (4'b0011),");
		assertLine(v, ".EN (1),");
		assertLine(v, ".FAST (1),");
		assertLine(v, ".NAME (\"say \\\"hi\\\" \\\\o/\"),");
		assertLine(v, ".UNTYPED (\"7\")");
		assertLine(v, ") u_c (");
	}

	@Test
	void constantLiteralsPadAndTruncate() {
		// 5 is 101 in binary: 4 bits pad it to 0101, 2 bits keep only 01, and 6 bits pad it to
		// 000101. A null string quotes to an empty VHDL string.
		assertEquals("\"0101\"", VHDLWriterTool.constantValue(BigInteger.valueOf(5), IPort.VhdlType.STD_LOGIC_VECTOR, 4));
		assertEquals("'1'", VHDLWriterTool.constantValue(BigInteger.ONE, IPort.VhdlType.STD_LOGIC, 1));
		assertEquals("\"\"", VHDLWriterTool.quoteString(null));
		assertEquals("2'b01", VerilogWriterTool.constantValue(BigInteger.valueOf(5), 2));
		assertEquals("6'b000101", VerilogWriterTool.constantValue(BigInteger.valueOf(5), 6));
	}
}
