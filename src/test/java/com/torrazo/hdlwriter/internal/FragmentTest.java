package com.torrazo.hdlwriter.internal;

import static com.torrazo.hdlwriter.internal.Fixture.*;

import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.IPort.VhdlType;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcModule;
import com.torrazo.sopcmodel.util.PortFragmentList;
import org.junit.jupiter.api.Test;

/** (e) Port fragments in the VHDL and Verilog port maps. */
class FragmentTest {

	/**
	 * u_a.out has dout(8) split into q_hi(3..0) & q_lo(3..0) and dout2(4) as q_hi(7..4); u_c.in has din(8) split into d_hi(3..0) & d_lo(5..2) and a plain std_logic bit fed
	 * from the one-bit vector fragment s(0).
	 */
	private static Fixture system() {
		Fixture f = new Fixture();
		SopcModule a = f.child(module("u_a", "src"));
		SopcModule c = f.child(module("u_c", "snk"));
		SopcConnectionPoint ao = point(a, "out", true);
		port(ao, "dout", Direction.Output, 8, "data").addExtension(IPortFragmentList.class, new PortFragmentList()
				.add("q_hi", 4, 0, VhdlType.STD_LOGIC_VECTOR).add("q_lo", 4, 0, VhdlType.STD_LOGIC_VECTOR));
		port(ao, "dout2", Direction.Output, 4, "more").addExtension(IPortFragmentList.class,
				new PortFragmentList().add("q_hi", 4, 4, VhdlType.STD_LOGIC_VECTOR));
		port(ao, "flag", Direction.Output, 1, "bit");
		SopcConnectionPoint ci = point(c, "in", false);
		port(ci, "din", Direction.Input, 8, "data").addExtension(IPortFragmentList.class, new PortFragmentList()
				.add("d_hi", 4, 0, VhdlType.STD_LOGIC_VECTOR).add("d_lo", 4, 2, VhdlType.STD_LOGIC_VECTOR));
		port(ci, "more", Direction.Input, 4, "more");
		port(ci, "b", Direction.Input, 1, "bit").addExtension(IPortFragmentList.class,
				PortFragmentList.create("s", 1, VhdlType.STD_LOGIC_VECTOR));
		f.connect(ao, ci);
		return f;
	}

	@Test
	void vhdlPortMapUsesFragmentNamesAndSlices() throws Exception {
		String vhd = system().write(EFilesetPurpose.SYNTH_VHDL);
		// component ports are the fragments, sized by width plus lsb
		assertLine(vhd, "d_lo : in std_logic_vector(5 downto 0) := (others => 'X'); -- data");
		assertLine(vhd, "q_hi : out std_logic_vector(7 downto 0); -- more");
		// outputs: one local signal per fragment name, as wide as its widest use, mapped once,
		// and each port reassembled msb first
		assertLine(vhd, "signal u_a_q_hi : std_logic_vector(7 downto 0); -- port fragment");
		assertLine(vhd, "q_hi => u_a_q_hi, -- out.data");
		assertLine(vhd, "q_lo => u_a_q_lo, -- out.data");
		assertLine(vhd, "u_a_out_data <= u_a_q_hi(3 downto 0) & u_a_q_lo(3 downto 0);");
		assertLine(vhd, "u_a_out_more <= u_a_q_hi(7 downto 4);");
		// inputs: slices of the connected signal at each fragment's lsb
		assertLine(vhd, "d_hi(3 downto 0) => u_a_out_data(7 downto 4), -- in.data");
		assertLine(vhd, "d_lo(5 downto 2) => u_a_out_data(3 downto 0), -- in.data");
		assertLine(vhd, "s(0) => u_a_out_bit -- .bit");
	}

	@Test
	void verilogPortMapUsesFragmentNamesAndConcatenations() throws Exception {
		String v = system().write(EFilesetPurpose.SYNTH_VERILOG);
		assertLine(v, "wire [7:0] u_a_q_hi; // port fragment");
		assertLine(v, ".q_hi (u_a_q_hi), // out.data");
		assertLine(v, ".q_lo (u_a_q_lo), // out.data");
		assertLine(v, "assign u_a_out_data = { u_a_q_hi[3:0], u_a_q_lo[3:0] };");
		assertLine(v, "assign u_a_out_more = { u_a_q_hi[7:4] };");
		assertLine(v, ".d_hi ({u_a_out_data[7:4]}), // in.data");
		assertLine(v, ".d_lo ({u_a_out_data[3:0]}), // in.data");
		assertLine(v, ".s ({u_a_out_bit}) // .bit");
	}
}
