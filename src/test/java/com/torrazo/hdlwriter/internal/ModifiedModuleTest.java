/*
 * Checks what ModifiedModule hides from a module and how the writer entry points use these views.
 * The first test builds one module carrying every maskable feature and checks that each Change
 * flag hides only its own part. NO_PARAMS empties the parameters and hides the class superset
 * extension. NO_TERMINATED_PORTS hides terminated ports and port fragments but keeps field lists.
 * NO_1BIT_VECTOR turns a one-bit vector port into std_logic. The other tests write a variation, an
 * inlined module and a top whose child is instantiated without HDL params. They compare which
 * generics and terminated ports reach the outer entity and which reach the inner instance.
 */
package com.torrazo.hdlwriter.internal;

import static com.torrazo.hdlwriter.internal.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.entityinterfaces.moduleext.ITerminatedPorts;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType.VHDLGenericType;
import com.torrazo.entityinterfaces.portext.IPortFieldList;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.hdlwriter.EntityHDLWriter;
import com.torrazo.hdlwriter.EntityHdlOptions;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcElementClass;
import com.torrazo.sopcmodel.SopcModule;
import com.torrazo.sopcmodel.SopcPort;
import com.torrazo.sopcmodel.util.PortFragmentList;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/** (d) ModifiedModule's masking of parameters, terminated ports, fragments and 1-bit vectors. */
class ModifiedModuleTest {

	/** Module "u_c" of class "snk": parameters W (checked) and D, port din, terminated input tie = 5. */
	private static SopcModule child() {
		// The module is not added to any system here; only the last test adds it, as a child of
		// the fixture's top.
		SopcModule c = module("u_c", "snk");
		// getElementClass is cast so the fixture's param helper can add parameters to the class
		// this module uses.
		@SuppressWarnings("unchecked")
		SopcElementClass<IModule> ec = (SopcElementClass<IModule>) c.getElementClass();
		// W affects generated files and D does not. The inlined module later checks W against 6
		// and fixes it, but passes D through as a generic.
		param(ec, "W", Integer.class, 6, VHDLGenericType.NATURAL, null, true);
		param(ec, "D", Integer.class, 3, VHDLGenericType.INTEGER, null, false);
		port(point(c, "in", false), "din", Direction.Input, 1, "data");
		// The tie port belongs to no connection point; it exists only as a key of the terminated
		// map, with value 5. In 3 bits, 5 is written as "101" in VHDL and 3'b101 in Verilog.
		SopcPort tie = new SopcPort(null, "tie", Direction.Input, 3, "tie");
		Map<IPort, BigInteger> terminated = Collections.<IPort, BigInteger>singletonMap(tie, BigInteger.valueOf(5));
		// The extension returns the same single-entry map on every call.
		c.addExtension(ITerminatedPorts.class, () -> terminated);
		return c;
	}

	private static IPort firstPort(IModule m) {
		// Takes the first port of the first connection point in iteration order, which here is
		// "thin".
		return m.getConnectionPoints().get(0).getPorts().iterator().next();
	}

	@Test
	void masksOnlyWhatItsFlagsSay() {
		SopcModule raw = module("m", "cls");
		@SuppressWarnings("unchecked")
		SopcElementClass<IModule> ec = (SopcElementClass<IModule>) raw.getElementClass();
		param(ec, "P", Integer.class, 1, VHDLGenericType.INTEGER, null, false);
		// An empty superset list is enough to have the extension present, so NO_PARAMS can be seen
		// to hide it.
		ec.addExtension(IModuleClassSuperset.class, Collections::emptyList);
		raw.addExtension(ITerminatedPorts.class, Collections::emptyMap);
		SopcConnectionPoint cp = point(raw, "p", false);
		SopcPort thin = port(cp, "thin", Direction.Input, 1, "a");
		// "thin" is one bit wide but declared a vector, so NO_1BIT_VECTOR has something to change;
		// two-bit "pair" must stay a vector.
		thin.setVhdlType(IPort.VhdlType.STD_LOGIC_VECTOR);
		thin.addExtension(IPortFragmentList.class, PortFragmentList.create("thin", 1));
		thin.addExtension(IPortFieldList.class, Collections::emptyList);
		port(cp, "pair", Direction.Input, 2, "b");

		// Only parameters and the superset extension vanish; terminated ports, fragments and the
		// vector type must stay as on the raw module.
		IModule noParams = ModifiedModule.create(raw, EnumSet.of(ModifiedModule.Change.NO_PARAMS));
		assertTrue(noParams.getParameterDescriptors().isEmpty());
		assertTrue(ParamInfo.makeList(noParams).isEmpty());
		assertNull(noParams.getElementClass().getExtension(IModuleClassSuperset.class));
		assertFalse(noParams.getElementClass().hasExtension(IModuleClassSuperset.class));
		assertNotNull(noParams.getExtension(ITerminatedPorts.class));
		assertNotNull(firstPort(noParams).getExtension(IPortFragmentList.class));
		assertEquals(IPort.VhdlType.STD_LOGIC_VECTOR, firstPort(noParams).getVhdlType());

		// Parameters stay, one in this case, while both the terminated ports and the fragment list
		// are hidden; the field list is unaffected.
		IModule noTerm = ModifiedModule.create(raw, EnumSet.of(ModifiedModule.Change.NO_TERMINATED_PORTS));
		assertEquals(1, ParamInfo.makeList(noTerm).size());
		assertNull(noTerm.getExtension(ITerminatedPorts.class));
		assertFalse(noTerm.hasExtension(ITerminatedPorts.class));
		assertNull(firstPort(noTerm).getExtension(IPortFragmentList.class));
		assertFalse(firstPort(noTerm).hasExtension(IPortFragmentList.class));
		assertNotNull(firstPort(noTerm).getExtension(IPortFieldList.class));

		// The ports are copied to a list so the two can be compared by position: "thin" first,
		// then "pair".
		IModule no1Bit = ModifiedModule.create(raw, EnumSet.of(ModifiedModule.Change.NO_1BIT_VECTOR));
		List<IPort> ports = List.copyOf(no1Bit.getConnectionPoints().get(0).getPorts());
		assertEquals(IPort.VhdlType.STD_LOGIC, ports.get(0).getVhdlType());
		assertEquals(IPort.VhdlType.STD_LOGIC_VECTOR, ports.get(1).getVhdlType());
		assertEquals("thin", ports.get(0).getName());
	}

	@Test
	void legacyVariationDropsParametersAndTerminatedPortsFromTheOuterOnly() throws Exception {
		Fixture f = new Fixture();
		// With a null stream, the variation is opened through the callbacks as "var.vhd".
		EntityHDLWriter.writeVariation("var", child(), new EntityHdlOptions(EFilesetPurpose.SYNTH_VHDL), f.callbacks, f.logger, null);
		String vhd = f.file("var.vhd");
		// Only the entity section is searched, since the inner component and instance do contain
		// generics and tie.
		String entity = vhd.substring(vhd.indexOf("entity var is"), vhd.indexOf("end entity var;"));
		assertFalse(entity.contains("generic") || entity.contains("tie"), entity);
		// The outer entity gives din a default of '0', while the component in the last test
		// declares it with 'X'.
		assertLine(vhd, "din : in std_logic := '0' -- in.data");
		assertLine(vhd, "u_c : component snk");
		// The inner instance gets W as the literal 6 and tie as "101", and no W check is
		// generated.
		assertLine(vhd, "W => 6,");
		assertLine(vhd, "tie => \"101\" -- terminated");
		assertNoLine(vhd, "W_check : if W /= 6 generate");
	}

	@Test
	void inlinedModuleKeepsParametersAndPassesThroughTheUncheckedOnes() throws Exception {
		Fixture f = new Fixture();
		// Written as Verilog, so the file is "inl.v" and the outer module keeps its own parameter
		// list.
		EntityHDLWriter.writeInlinedModule("inl", child(), new EntityHdlOptions(EFilesetPurpose.SYNTH_VERILOG), f.callbacks, f.logger, null);
		String v = f.file("inl.v");
		assertLine(v, "module inl #(");
		assertLine(v, "parameter W = 6,");
		assertLine(v, "if (W != 6)");
		assertLine(v, ".W (6),");
		assertLine(v, ".D (D)");
		// The terminated port is still tied inside the inlined module, as a 3-bit literal of 5.
		assertLine(v, ".tie (3'b101) // terminated");
	}

	@Test
	void childWithoutHdlParamsIsDeclaredAndMappedWithoutThem() throws Exception {
		Fixture f = new Fixture();
		f.child(child());
		// These callbacks say not to use HDL params. They also throw on any file open, so output
		// can only reach the stream passed to writeHDL.
		IGenerateCallbacks callbacks = new IGenerateCallbacks() {
			public IInstantiationInfo triggerChildInstantiation(IModule m, FileType language) {
				return new IModuleGenerateFileSets2.IInstantiationInfo2() {
					public String getName() { return "snk_fixed"; }
					public boolean getUseHdlParams() { return false; }
					public String getChildModuleName() { return "unused"; }
				};
			}
			public OutputStream getOutputStream(String leafName, FileType type, FileCategory category) {
				throw new UnsupportedOperationException(leafName);
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a stream given, the main file goes to out instead of through getOutputStream.
		EntityHDLWriter.writeHDL("top", f.top, f.system, new EntityHdlOptions(EFilesetPurpose.SYNTH_VHDL), callbacks, f.logger, out);
		String vhd = out.toString(StandardCharsets.UTF_8);
		assertLine(vhd, "component snk_fixed is");
		assertLine(vhd, "u_c : component snk_fixed");
		assertLine(vhd, "din : in std_logic := 'X' -- data");
		// Neither a generic clause nor the terminated tie port may appear anywhere in the text.
		assertFalse(vhd.contains("generic"), vhd);
		assertFalse(vhd.contains("tie"), vhd);
	}
}
