/*
 * Checks how the writer groups child instances into components. Two children of one class with
 * equal ports share a single component declaration, and only their generic map values differ.
 * Children whose port widths differ each become a variation entity named after top and the
 * instance, written to its own file through the callbacks. The last test builds ComponentKey
 * values directly: equality and hash follow the name, ports and HDL parameters, while a variation
 * name changes only getName.
 */
package com.torrazo.hdlwriter.internal;

import static com.torrazo.hdlwriter.internal.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType.VHDLGenericType;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcElementClass;
import com.torrazo.sopcmodel.SopcModule;
import org.junit.jupiter.api.Test;

/** (a) Component keys and variation names. */
class ComponentVariationTest {

	/** The output point of a new child of the given class with one port of the given width. */
	private static SopcConnectionPoint source(Fixture f, String name, SopcElementClass<IModule> ec, int width) {
		// The point is a start point named "out" on a child already added to the fixture's system,
		// so the writer sees it as an instance of top.
		SopcConnectionPoint out = point(f.child(module(name, ec)), "out", true);
		port(out, "dout", Direction.Output, width, "data");
		return out;
	}

	private static SopcElementClass<IModule> srcClass(String className) {
		SopcElementClass<IModule> ec = new SopcElementClass<IModule>(className);
		// DEPTH defaults to 4 and does not affect generated files, so a child may override it and
		// still keep the same key as its sibling.
		param(ec, "DEPTH", Integer.class, 4, VHDLGenericType.INTEGER, null, false);
		return ec;
	}

	@Test
	void sameNameAndInterfaceShareOneComponentWithOwnGenericValues() throws Exception {
		Fixture f = new Fixture();
		SopcElementClass<IModule> ec = srcClass("src");
		SopcConnectionPoint a = source(f, "u_a", ec, 8);
		SopcConnectionPoint b = source(f, "u_b", ec, 8);
		((SopcModule) b.getModule()).setValue("DEPTH", 16);
		f.export(a, "pa");
		f.export(b, "pb");

		String vhd = f.write(EFilesetPurpose.SYNTH_VHDL);
		// The limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence,
		// including one at the very end of the text; exactly one declaration is expected.
		assertEquals(1, vhd.split("component src is", -1).length - 1, vhd);
		assertLine(vhd, "u_a : component src");
		assertLine(vhd, "u_b : component src");
		assertLine(vhd, "DEPTH => 4");
		assertLine(vhd, "DEPTH => 16");
		// Only the main file may have been opened through the callbacks, so no variation was
		// written.
		assertEquals(1, f.files.size(), "no variation files: " + f.files.keySet());
	}

	@Test
	void sameNameDifferentPortsBecomeVariationsWrittenThroughCallbacks() throws Exception {
		Fixture f = new Fixture();
		SopcElementClass<IModule> ec = srcClass("src");
		SopcConnectionPoint a = source(f, "u_a", ec, 8);
		// Widths 8 and 4 give different port lists, so the two keys differ and each instance gets
		// its own variation.
		SopcConnectionPoint b = source(f, "u_b", ec, 4);
		f.export(a, "pa");
		f.export(b, "pb");

		String vhd = f.write(EFilesetPurpose.SYNTH_VHDL);
		assertNoLine(vhd, "component src is");
		assertLine(vhd, "component top_u_a is");
		assertLine(vhd, "component top_u_b is");
		assertLine(vhd, "u_a : component top_u_a");
		assertLine(vhd, "u_b : component top_u_b");

		// The variation wraps the original class: its entity is top_u_b, it declares component src
		// inside, and its 4-bit port is declared 3 downto 0.
		String varB = f.file("top_u_b.vhd");
		assertNotNull(varB, "variation file missing: " + f.files.keySet());
		assertLine(varB, "entity top_u_b is");
		assertLine(varB, "component src is");
		assertLine(varB, "dout : out std_logic_vector(3 downto 0) -- out.data");
		assertLine(varB, "u_b : component src");
		assertNotNull(f.file("top_u_a.vhd"));
	}

	@Test
	void keyEqualityFollowsNamePortsAndParamsButNotVariationName() {
		SopcElementClass<IModule> ec = srcClass("src");
		Fixture f = new Fixture();
		SopcConnectionPoint a = source(f, "u_a", ec, 8);
		SopcConnectionPoint b = source(f, "u_b", ec, 8);
		ComponentKey ka = ComponentKey.create("src", a.getModule());
		ComponentKey kb = ComponentKey.create("src", b.getModule());
		// The variation name is set only on kb, yet equality and hash must still hold while
		// getName returns the new name.
		kb.setVariationName("top_u_b");
		assertEquals(ka, kb);
		assertEquals(ka.hashCode(), kb.hashCode());
		assertEquals("top_u_b", kb.getName());

		assertNotEquals(ka, ComponentKey.create("other", b.getModule()));

		// Same ports, but the class declares one more HDL parameter.
		SopcElementClass<IModule> ec2 = srcClass("src");
		param(ec2, "MODE", String.class, "fast", VHDLGenericType.STRING, null, false);
		// Same ports and DEPTH, but the extra MODE parameter must make the key differ.
		assertNotEquals(ka, ComponentKey.create("src", source(f, "u_c", ec2, 8).getModule()));

		// Same ports and parameter names, but the parameter's HDL type differs.
		SopcElementClass<IModule> ec3 = new SopcElementClass<IModule>("src");
		param(ec3, "DEPTH", Integer.class, 4, VHDLGenericType.NATURAL, null, false);
		// Only the VHDL generic type differs, NATURAL against INTEGER, and that alone must break
		// equality.
		assertNotEquals(ka, ComponentKey.create("src", source(f, "u_d", ec3, 8).getModule()));
	}
}
