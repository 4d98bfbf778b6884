/*
 * Checks port types and ranges: a lower bound shifts a vector's range, a std_logic port meets a
 * one-bit vector through a single bit, and superset ports keep their width expressions. It also
 * checks that HDLType works out upper bounds and rejects widths its type cannot hold. pair() wires
 * one u_a output to one u_c input on role "data" and returns both ports, output first, for
 * reshaping before writing.
 */
package com.torrazo.hdlwriter.internal;

import static com.torrazo.hdlwriter.internal.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcElementClass;
import com.torrazo.sopcmodel.SopcModule;
import com.torrazo.sopcmodel.SopcPort;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.Collections;

/** (b) HDLType bounds and width checks. */
class TypesTest {

	/** u_a.out.dout drives u_c.in.din; both ports are returned for shaping. */
	private static SopcPort[] pair(Fixture f, int srcWidth, int dstWidth) {
		SopcModule a = f.child(module("u_a", "src"));
		SopcModule c = f.child(module("u_c", "snk"));
		SopcConnectionPoint ao = point(a, "out", true);
		SopcConnectionPoint ci = point(c, "in", false);
		SopcPort[] ports = { port(ao, "dout", Direction.Output, srcWidth, "data"),
				port(ci, "din", Direction.Input, dstWidth, "data") };
		f.connect(ao, ci);
		return ports;
	}

	@Test
	void lowerBoundShiftsTheRangeInBothLanguages() throws Exception {
		// Each purpose gets a fresh fixture. Width 8 from lower bound 4 ends at 4 + 8 - 1 = 11.
		for (EFilesetPurpose purpose : new EFilesetPurpose[] { EFilesetPurpose.SIM_VHDL, EFilesetPurpose.SIM_VERILOG }) {
			Fixture f = new Fixture();
			SopcPort[] p = pair(f, 8, 8);
			p[0].setLowerBound(4);
			p[1].setLowerBound(4);
			String text = f.write(purpose);
			if (purpose == EFilesetPurpose.SIM_VHDL) {
				assertLine(text, "dout : out std_logic_vector(11 downto 4) -- data");
				assertLine(text, "signal u_a_out_data : std_logic_vector(11 downto 4); -- u_a:dout -> u_c:din");
			} else {
				assertLine(text, "wire [11:4] u_a_out_data; // u_a:dout -> u_c:din");
			}
		}
	}

	@Test
	void stdLogicMeetsOneBitVectorThroughItsLowerBoundBit() throws Exception {
		Fixture f = new Fixture();
		SopcPort[] p = pair(f, 1, 1);
		p[0].setVhdlType(IPort.VhdlType.STD_LOGIC_VECTOR);
		// The source becomes a one-bit vector at bit 2, so its range is 2 downto 2, and the
		// std_logic sink reads bit 2 of the net.
		p[0].setLowerBound(2);
		String vhd = f.write(EFilesetPurpose.SYNTH_VHDL);
		assertLine(vhd, "dout : out std_logic_vector(2 downto 2) -- data");
		assertLine(vhd, "din : in std_logic := 'X' -- data");
		assertLine(vhd, "din => u_a_out_data(2) -- in.data");
		assertLine(vhd, "dout => u_a_out_data -- out.data");

		Fixture g = new Fixture();
		// Here only the sink is a vector; with no lower bound set, its bit 0 takes the whole
		// std_logic net.
		pair(g, 1, 1)[1].setVhdlType(IPort.VhdlType.STD_LOGIC_VECTOR);
		vhd = g.write(EFilesetPurpose.SYNTH_VHDL);
		assertLine(vhd, "din(0) => u_a_out_data -- in.data");

		Fixture h = new Fixture();
		pair(h, 1, 1)[0].setVhdlType(IPort.VhdlType.STD_LOGIC_VECTOR);
		String v = h.write(EFilesetPurpose.SYNTH_VERILOG);
		assertLine(v, "wire [0:0] u_a_out_data; // u_a:dout -> u_c:din");
	}

	@Test
	void supersetPortsKeepTheirWidthExpression() throws Exception {
		Fixture f = new Fixture();
		SopcPort[] p = pair(f, 8, 8);
		// These superset ports belong to no connection point; u_c's declaration takes their width
		// expressions and bounds.
		SopcPort wide = new SopcPort(null, "din", Direction.Input, 8, "data");
		wide.setVhdlWidthExpression("DATA_W");
		SopcPort low = new SopcPort(null, "addr", Direction.Input, 4, "addr");
		low.setVhdlWidthExpression("ADDR_W");
		low.setLowerBound(2);
		Collection<IPort> superset = java.util.Arrays.<IPort>asList(wide, low);
		((SopcElementClass<?>) p[1].getConnectionPoint().getModule().getElementClass())
				.addExtension(IModuleClassSuperset.class, () -> superset);
		String vhd = f.write(EFilesetPurpose.SYNTH_VHDL);
		assertLine(vhd, "din : in std_logic_vector(DATA_W-1 downto 0) := (others => 'X'); -- data");
		// ADDR_W with lower bound 2 ends at ADDR_W + 2 - 1, which is written ADDR_W+1.
		assertLine(vhd, "addr : in std_logic_vector(ADDR_W+1 downto 2) := (others => 'X') -- addr");
	}

	@Test
	void upperBoundOfExpressionsAndNumbers() {
		SopcPort port = new SopcPort(null, "d", Direction.Input, 8, "d");
		port.setVhdlWidthExpression("N");
		// With true the expression is used, so N gives N-1, and with lower bound 1 it gives N.
		// With false the number 8 gives 8 + 1 - 1 = 8, and the numeric expression 16 is worked out
		// to 15.
		assertEquals("N-1", HDLType.extractTypeFromPort(port, true).getUpperBound());
		port.setLowerBound(1);
		assertEquals("N", HDLType.extractTypeFromPort(port, true).getUpperBound());
		assertEquals("8", HDLType.extractTypeFromPort(port, false).getUpperBound());
		port.setVhdlWidthExpression("16");
		port.setLowerBound(0);
		assertEquals("15", HDLType.extractTypeFromPort(port, true).getUpperBound());
		// The second argument is the width: a width-1 std_logic_vector is a thin vector, while a
		// std_logic is not.
		assertTrue(new HDLType(IPort.VhdlType.STD_LOGIC_VECTOR, 1, 0).isThinVector());
		assertFalse(new HDLType(IPort.VhdlType.STD_LOGIC, 1, 0).isThinVector());
	}

	@Test
	void impossibleTypesAreRejected() {
		// A vector of width 0 and a std_logic of width 4 are refused at construction.
		assertThrows(EntityWritingError.class, () -> new HDLType(IPort.VhdlType.STD_LOGIC_VECTOR, 0, 0));
		assertThrows(EntityWritingError.class, () -> new HDLType(IPort.VhdlType.STD_LOGIC, 4, 0));

		Fixture f = new Fixture();
		// Forcing the 4-bit sink to std_logic fails only on write, and the message names the port
		// as module.point.port/role.
		pair(f, 4, 4)[1].setVhdlType(IPort.VhdlType.STD_LOGIC);
		EntityWritingError e = assertThrows(EntityWritingError.class, () -> f.write(EFilesetPurpose.SYNTH_VHDL));
		assertTrue(e.getMessage().contains("u_c.in.din/data") && e.getMessage().contains("must be width 1"), e.getMessage());
	}
}
