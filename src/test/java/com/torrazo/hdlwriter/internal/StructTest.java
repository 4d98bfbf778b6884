/*
 * Checks that ports carrying a field list get a VHDL record or a SystemVerilog packed struct. Two
 * 8-bit nets, st and st2, run from u_a to u_c, and the structure appears only when both ends list
 * the same fields. Nets with equal lists share one type, named after the first net. Each test
 * builds its own fixture and reads back the single written file.
 */
package com.torrazo.hdlwriter.internal;

import static com.torrazo.hdlwriter.internal.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.portext.IPortFieldList;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcModule;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/** (f) Record (VHDL) and packed struct (SystemVerilog) types for ports with a field list. */
class StructTest {

	/** Fields given least significant first as name, width, name, width... */
	private static IPortFieldList fields(Object... nameWidth) {
		List<IPortFieldList.Field> list = new ArrayList<IPortFieldList.Field>();
		// Arguments alternate name and width, so an odd count fails at nameWidth[i + 1], and a
		// wrong type fails with a ClassCastException.
		for (int i = 0; i < nameWidth.length; i += 2) {
			String name = (String) nameWidth[i];
			int width = (Integer) nameWidth[i + 1];
			list.add(new IPortFieldList.Field() {
				public String getName() { return name; }
				public int getWidth() { return width; }
			});
		}
		// The lambda returns the same captured list on every call.
		return () -> list;
	}

	/** u_a.st.st(8) drives u_c.st.st(8), and u_a.st.st2(8) drives u_c.st.st2(8), with the given field lists. */
	private static Fixture system(IPortFieldList src, IPortFieldList dst, IPortFieldList src2, IPortFieldList dst2) {
		Fixture f = new Fixture();
		SopcModule a = f.child(module("u_a", "src"));
		SopcModule c = f.child(module("u_c", "snk"));
		SopcConnectionPoint as = point(a, "st", true);
		SopcConnectionPoint cs = point(c, "st", false);
		port(as, "st", Direction.Output, 8, "st").addExtension(IPortFieldList.class, src);
		port(cs, "st", Direction.Input, 8, "st").addExtension(IPortFieldList.class, dst);
		f.connect(as, cs);
		SopcConnectionPoint as2 = point(a, "st2", true);
		SopcConnectionPoint cs2 = point(c, "st2", false);
		port(as2, "st2", Direction.Output, 8, "st2").addExtension(IPortFieldList.class, src2);
		port(cs2, "st2", Direction.Input, 8, "st2").addExtension(IPortFieldList.class, dst2);
		f.connect(as2, cs2);
		return f;
	}

	private static Fixture sameFields() {
		// All four lists give lo 3, en 1 and hi 4 from the least significant end, so lo is bits 2
		// to 0, en is bit 3 and hi is bits 7 to 4. These are the slices the port map is checked
		// for.
		return system(fields("lo", 3, "en", 1, "hi", 4), fields("lo", 3, "en", 1, "hi", 4),
				fields("lo", 3, "en", 1, "hi", 4), fields("lo", 3, "en", 1, "hi", 4));
	}

	@Test
	void vhdlRecordTypeAndFieldSlices() throws Exception {
		Fixture f = sameFields();
		String vhd = f.write(EFilesetPurpose.SYNTH_VHDL);
		// Only one file is written, so the record type is declared inside top.vhd.
		assertEquals("[top.vhd]", f.files.keySet().toString());
		assertLine(vhd, "type u_a_st_st_t is record");
		assertLine(vhd, "hi : std_logic_vector(3 downto 0);");
		assertLine(vhd, "en : std_logic;");
		assertLine(vhd, "lo : std_logic_vector(2 downto 0);");
		assertLine(vhd, "end record u_a_st_st_t;");
		// nets with equal field lists share the one type
		assertEquals(1, vhd.split("is record", -1).length - 1, vhd);
		assertLine(vhd, "signal u_a_st_st : u_a_st_st_t; -- u_a:st -> u_c:st");
		// The second net reuses the type named after the first net.
		assertLine(vhd, "signal u_a_st2_st2 : u_a_st_st_t; -- u_a:st2 -> u_c:st2");
		assertLine(vhd, "st(7 downto 4) => u_a_st_st.hi, -- st.st");
		// A one-bit field maps by a single bit index, not by a slice.
		assertLine(vhd, "st(3) => u_a_st_st.en, --");
		assertLine(vhd, "st(2 downto 0) => u_a_st_st.lo, --");
		assertLine(vhd, "st2(2 downto 0) => u_a_st2_st2.lo --");
	}

	@Test
	void systemVerilogPackedStructWithShadowSignal() throws Exception {
		Fixture f = sameFields();
		String sv = f.write(EFilesetPurpose.SIM_VERILOG);
		assertEquals("[top.sv]", f.files.keySet().toString());
		assertLine(sv, "typedef struct packed {");
		assertLine(sv, "bit [3:0] hi;");
		assertLine(sv, "bit en;");
		assertLine(sv, "bit [2:0] lo;");
		assertLine(sv, "} u_a_st_st_t;");
		assertEquals(1, sv.split("typedef struct packed", -1).length - 1, sv);
		// The net stays a plain 8-bit wire and is what the port map uses; the struct-typed _fields
		// signal is only assigned from it.
		assertLine(sv, "wire [7:0] u_a_st_st; // u_a:st -> u_c:st");
		assertLine(sv, "u_a_st_st_t u_a_st_st_fields; // fields of the signal above");
		assertLine(sv, "u_a_st_st_t u_a_st2_st2_fields; // fields of the signal above");
		assertLine(sv, ".st (u_a_st_st), // st.st");
		assertLine(sv, "assign u_a_st_st_fields = u_a_st_st;");
	}

	@Test
	void unequalFieldListsOnOneNetGiveNoStructure() throws Exception {
		// On net st the ends split 8 bits as 4+4 and as 3+5, and on st2 the single 8-bit field has
		// a different name at each end, so neither net gets a struct or record.
		Fixture f = system(fields("lo", 4, "hi", 4), fields("lo", 3, "hi", 5), fields("a", 8), fields("b", 8));
		String v = f.write(EFilesetPurpose.SYNTH_VERILOG);
		assertEquals("[top.v]", f.files.keySet().toString());
		assertFalse(v.contains("typedef"), v);
		assertLine(v, ".st (u_a_st_st), // st.st");

		String vhd = system(fields("lo", 4, "hi", 4), fields("lo", 3, "hi", 5), fields("a", 8), fields("b", 8))
				.write(EFilesetPurpose.SYNTH_VHDL);
		assertFalse(vhd.contains("record"), vhd);
		assertLine(vhd, "signal u_a_st_st : std_logic_vector(7 downto 0); -- u_a:st -> u_c:st");
	}
}
