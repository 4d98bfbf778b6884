/*
 * Checks every public entry point against regular expressions over the text it writes: writeHDL in
 * VHDL, Verilog and SystemVerilog, conflicting components turned into variations, and simplified
 * children. It also covers writeVariation, writeInlinedModule, both wrapper forms, sample
 * instantiation and bad input. System tests call build to get a fresh system and logger, then
 * write, which returns the top file from the stream passed in. Other files arrive through the
 * links callbacks and are kept in files by leaf name. The remaining tests work on a standalone
 * module from leaf.
 */
package com.torrazo.hdlwriter;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.etcprivate.IModuleGenerateInline;
import com.torrazo.entityinterfaces.etcprivate.IModuleGetDirectConstants;
import com.torrazo.entityinterfaces.etcprivate.moduleext.simulation.IModuleGetDirectPaths;
import com.torrazo.entityinterfaces.message.IMessageLogger.Level;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL.HDLLanguage;
import com.torrazo.entityinterfaces.moduleext.ITerminatedPorts;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.portext.IPortFieldList;
import com.torrazo.hdlwriter.utilities.HdlWriterUtilities;
import com.torrazo.sopcmodel.SopcConnection;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcElementClass;
import com.torrazo.sopcmodel.SopcModule;
import com.torrazo.sopcmodel.SopcParameter;
import com.torrazo.sopcmodel.SopcPort;
import com.torrazo.sopcmodel.SopcSystem;
import com.torrazo.sopcmodel.extensions.IGetPortRoleDescriptors;
import com.torrazo.sopcmodel.extensions.IPortRoleDescriptor;
import com.torrazo.sopcmodel.util.MessageLogger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Tests of the public entry points, each on the stubs' plain model. */
class EntryPointsTest {
	/**
	 * The record's accessor methods implement the interface directly; exists and affects are
	 * returned as given.
	 */
	private record Presence(boolean exists, boolean affects) implements IParameterHDLPresence {
		public boolean isExistsOnChildHdl() { return exists; }
		public boolean isAffectsGeneratedFiles() { return affects; }
	}
	/**
	 * The component names are chosen so that the generated accessors getRole and getRoleInverted
	 * are the interface methods. Field below works the same way.
	 */
	private record Role(String getRole, String getRoleInverted) implements IPortRoleDescriptor {}
	private record Field(String getName, int getWidth) implements IPortFieldList.Field {}

	/**
	 * Kept in request order. A leaf name requested twice replaces its earlier buffer.
	 */
	private final Map<String, ByteArrayOutputStream> files = new LinkedHashMap<>();
	/** Names each child by its element class and hands out in-memory files. */
	private final IGenerateCallbacks links = new IGenerateCallbacks() {
		// Each child is named by its element class, which is why the expected HDL names components
		// "producer" and "consumer".
		public IInstantiationInfo triggerChildInstantiation(IModule child, FileType language) {
			return () -> child.getElementClass().getName();
		}
		public OutputStream getOutputStream(String leafName, FileType type, FileCategory category) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			files.put(leafName, out);
			return out;
		}
	};
	/**
	 * build replaces the logger, so each build within one test starts with no messages. badInput
	 * relies on this across its three cases.
	 */
	private MessageLogger log = new MessageLogger();
	private SopcSystem sys;
	private SopcModule top, src, snk;
	private SopcConnectionPoint srcOut, snkIn;
	private SopcPort dout, din;

	/**
	 * An integer generic present on the child's HDL. For example, param("LAT", 1, true) yields
	 * default 1, affecting generated files.
	 */
	private static SopcParameter<Integer> param(String name, int def, boolean affects) {
		SopcParameter<Integer> p = new SopcParameter<>(name, Integer.class, def);
		p.addExtension(IParameterHDLPresence.class, new Presence(true, affects));
		p.addExtension(IParameterHDLType.class, () -> IParameterHDLType.VHDLGenericType.INTEGER);
		return p;
	}

	/**
	 * A new element class is made on each call. Two modules of class "producer" therefore get
	 * separate class objects that share one name.
	 */
	private static SopcModule module(String name, String cls, SopcParameter<?>... params) {
		SopcElementClass<IModule> ec = new SopcElementClass<>(cls);
		for (SopcParameter<?> p : params)
			ec.addParameter(p);
		return new SopcModule(name, ec);
	}

	/**
	 * Adds the module to sys, so sys must already be set, as build does first.
	 */
	private SopcModule child(String name, String cls, SopcParameter<?>... params) {
		SopcModule m = module(name, cls, params);
		sys.addModule(m);
		return m;
	}

	/**
	 * Every point from here is a conduit; only the reset points in build use another class.
	 */
	private static SopcConnectionPoint cp(SopcModule m, String name, boolean start) {
		return new SopcConnectionPoint(m, name, new SopcElementClass<IConnectionPoint>("conduit"), start);
	}

	private static SopcPort port(SopcConnectionPoint cp, String name, Direction dir, int width, String role) {
		return new SopcPort(cp, name, dir, width, role);
	}

	private void connect(SopcConnectionPoint a, SopcConnectionPoint b) {
		// The connection is named after its source, for example "src0.o".
		sys.addConnection(new SopcConnection(a.getModule().getName() + "." + a.getName(), "conduit", a, b));
	}

	/** A producer feeding a consumer, with a clock in, a result out, an active-low reset and a top generic. */
	private void build(boolean simplify) {
		// A fresh system and logger each time, so a test may call build again to start over.
		sys = new SopcSystem();
		log = new MessageLogger();
		// The class default of DEPTH is 1. Setting 16 makes the written generic default 16, and
		// the VHDL test expects a check that fails for any other value.
		top = module("top", "top_sys", param("DEPTH", 1, true));
		top.setValue("DEPTH", 16);
		SopcConnectionPoint topClk = cp(top, "clk", false);
		port(topClk, "clk", Direction.Input, 1, "clk");
		SopcConnectionPoint topRes = cp(top, "result", true);
		port(topRes, "res", Direction.Output, 8, "data");

		// Default 4 raised to 8, so the expected generic map reads WIDTH => 8.
		src = child("src0", "producer", param("WIDTH", 4, false));
		src.setValue("WIDTH", 8);
		srcOut = cp(src, "o", true);
		dout = port(srcOut, "dout", Direction.Output, 8, "data");
		SopcConnectionPoint srcClk = cp(src, "clk", false);
		port(srcClk, "clk_in", Direction.Input, 1, "clk");
		// This feedback input is fed by snk0's r, which is also exported as res. The VHDL test
		// therefore expects res to be driven from the net signal snk0_r_data.
		SopcConnectionPoint fb = cp(src, "fb", false);
		port(fb, "fb_in", Direction.Input, 8, "data");

		snk = child("snk0", "consumer");
		snkIn = cp(snk, "i", false);
		din = port(snkIn, "din", Direction.Input, 8, "data");
		SopcConnectionPoint snkR = cp(snk, "r", true);
		port(snkR, "q", Direction.Output, 8, "data");

		// The source drives role "reset" and the sink takes "reset_n". The tests expect an
		// inversion between them: ~src0_rso_reset in the Verilog port map, and a separate "not"
		// assignment in VHDL once simplified.
		SopcElementClass<IConnectionPoint> resetClass = new SopcElementClass<>("reset");
		resetClass.addExtension(IGetPortRoleDescriptors.class, () -> List.of(new Role("reset", "reset_n")));
		SopcConnectionPoint rso = new SopcConnectionPoint(src, "rso", resetClass, true);
		port(rso, "rst_out", Direction.Output, 1, "reset");
		SopcConnectionPoint rsi = new SopcConnectionPoint(snk, "rsi", resetClass, false);
		port(rsi, "rst_n", Direction.Input, 1, "reset_n");

		// Exported points reach the border directly, which is why clk_in is expected to map to
		// clk.
		sys.export(srcClk, topClk);
		sys.export(snkR, topRes);
		connect(snkR, fb);
		connect(rso, rsi);
		// Without simplification, src0 feeds snk0 directly and the extra children below are not
		// built.
		if (!simplify) {
			connect(srcOut, snkIn);
			return;
		}
		// pass0 passes pin straight through to pout. The test expects pass0 to vanish and din to
		// read src0_o_data.
		SopcModule pass = child("pass0", "pass");
		SopcConnectionPoint pa = cp(pass, "a", false);
		port(pa, "pin", Direction.Input, 8, "data");
		SopcConnectionPoint pb = cp(pass, "b", true);
		port(pb, "pout", Direction.Output, 8, "data");
		pass.addExtension(IModuleGetDirectPaths.class, () -> List.<Collection<String>>of(List.of("pin", "pout")));
		connect(srcOut, pa);
		connect(pb, snkIn);

		// The constant 5 on a 4-bit port is expected in the port map as "0101".
		SopcModule tie = child("tie0", "const_src");
		SopcConnectionPoint to = cp(tie, "o", true);
		port(to, "val", Direction.Output, 4, "data");
		tie.addExtension(IModuleGetDirectConstants.class, () -> Map.of("val", BigInteger.valueOf(5)));
		SopcConnectionPoint snkC = cp(snk, "c", false);
		port(snkC, "cin", Direction.Input, 4, "data");
		connect(to, snkC);

		SopcModule glue = child("glue0", "glue");
		SopcConnectionPoint g = cp(glue, "g", false);
		SopcPort gin = port(g, "gin", Direction.Input, 8, "data");
		// The inline writer prints a comment naming the signal on gin. srcOut now fans out to both
		// pa and g, so the expected signal is src0_o_data.
		glue.addExtension(IModuleGenerateInline.class, (out, type, helper) -> {
			out.println("\t-- glue0 reads " + helper.getSignalForPort(gin).getName());
			return true;
		});
		connect(srcOut, g);
	}

	/** A standalone module with a generic, a terminated port and, when given, a fixed HDL name. */
	private static SopcModule leaf(String fixedName) {
		// Not added to any system. WIDTH becomes 8 and does not affect files; LAT becomes 3 and
		// does.
		SopcModule m = module("src0", "producer", param("WIDTH", 4, false), param("LAT", 1, true));
		m.setValue("WIDTH", 8);
		m.setValue("LAT", 3);
		port(cp(m, "o", true), "dout", Direction.Output, 8, "data");
		// A port with no connection point, known only through ITerminatedPorts. The value 3 on 2
		// bits is expected as "11".
		SopcPort mode = port(null, "mode", Direction.Input, 2, "mode");
		m.addExtension(ITerminatedPorts.class, () -> Map.of(mode, BigInteger.valueOf(3)));
		if (fixedName != null)
			m.addExtension(IGetFixedHdlName.class, () -> fixedName);
		return m;
	}

	private String write(EFilesetPurpose purpose) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The top file comes back through out; any variation files go through links into files.
		EntityHDLWriter.writeHDL("top", top, sys, new EntityHdlOptions(purpose), links, log, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static String file(ByteArrayOutputStream out) {
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void has(String text, String regex) {
		// find matches anywhere in the text. "^" anchors at the text's start unless a pattern
		// turns on (?m).
		assertTrue(Pattern.compile(regex).matcher(text).find(), () -> "no /" + regex + "/ in:\n" + text);
	}

	private static void lacks(String text, String regex) {
		assertFalse(Pattern.compile(regex).matcher(text).find(), () -> "unexpected /" + regex + "/ in:\n" + text);
	}

	@Test
	void vhdlTopFile() throws Exception {
		build(false);
		String vhd = write(EFilesetPurpose.SIM_VHDL);
		has(vhd, "^-- top\\.vhd");
		// Any other use clauses may sit between the library line and std_logic_1164.
		has(vhd, "(?m)^library IEEE;\\R(use .*;\\R)*use IEEE\\.std_logic_1164\\.all;");
		has(vhd, "entity top is\\s+generic \\(\\s+DEPTH\\s*: integer := 16");
		has(vhd, "\\bclk\\s+: in\\s+std_logic\\b");
		has(vhd, "\\bres\\s+: out\\s+std_logic_vector\\(7 downto 0\\)");
		has(vhd, "\\tcomponent producer is");
		has(vhd, "\\tcomponent consumer is");
		has(vhd, "signal src0_o_data\\s*: std_logic_vector\\(7 downto 0\\);");
		has(vhd, "\\tsrc0 : component producer\\s+generic map \\(\\s+WIDTH => 8\\s+\\)\\s+port map \\(");
		has(vhd, "\\tsnk0 : component consumer\\s+port map \\(");
		has(vhd, "\\bdout\\s+=> src0_o_data,");
		has(vhd, "\\bdin\\s+=> src0_o_data\\b");
		has(vhd, "\\bclk_in\\s+=> clk\\b");
		has(vhd, "\\tres <= snk0_r_data;");
		// The check exists because DEPTH affects generated files and the file was written for 16.
		has(vhd, "DEPTH_check : if DEPTH /= 16 generate");
		has(vhd, "end architecture rtl; -- of top");
	}

	@Test
	void verilogTopFile() throws Exception {
		build(false);
		String v = write(EFilesetPurpose.SYNTH_VERILOG);
		has(v, "^// top\\.v\\R");
		has(v, "module top #\\(\\s+parameter\\s*DEPTH = 16\\s+\\) \\(");
		has(v, "input\\s+wire\\s+clk\\b");
		has(v, "output wire \\[7:0\\] res\\b");
		has(v, "wire\\s+\\[7:0\\] src0_o_data;");
		has(v, "\\tproducer #\\(\\s+\\.WIDTH \\(8\\)\\s+\\) src0 \\(");
		has(v, "\\.din\\s+\\(src0_o_data\\)");
		has(v, "\\.rst_n\\s+\\(~src0_rso_reset\\)");
		has(v, "\\.q\\s+\\(res\\)");
		has(v, "if \\(DEPTH != 16\\)");
		has(v, "endmodule");

		// Fields are given least significant first. The expected struct lists them most
		// significant first: hi as [4:0], then lo as [2:0]. Both ends carry the same list, so the
		// net shares one type.
		List<IPortFieldList.Field> fields = List.of(new Field("lo", 3), new Field("hi", 5));
		dout.addExtension(IPortFieldList.class, () -> fields);
		din.addExtension(IPortFieldList.class, () -> fields);
		String sv = write(EFilesetPurpose.SIM_VERILOG);
		// SIM_VERILOG writes a .sv file where the synthesis purpose wrote .v.
		has(sv, "^// top\\.sv\\R");
		has(sv, "typedef struct packed \\{\\s+bit \\[4:0\\] hi;\\s+bit \\[2:0\\] lo;\\s+\\} (src0_o_data_t);");
		has(sv, "src0_o_data_t\\s+(\\w+);");
		has(sv, "\\tassign \\w+ = src0_o_data;");
	}

	@Test
	void conflictingComponentsBecomeVariations() throws Exception {
		build(false);
		// A second producer with a 16-bit dout conflicts with src0's ports. Both instances are
		// then expected as variations named top_<instance>, each in its own file.
		SopcModule other = child("src1", "producer", param("WIDTH", 4, false));
		port(cp(other, "o", true), "dout", Direction.Output, 16, "data");
		String vhd = write(EFilesetPurpose.SYNTH_VHDL);
		has(vhd, "\\tcomponent top_src0 is");
		has(vhd, "\\tcomponent top_src1 is");
		lacks(vhd, "component producer");
		has(vhd, "\\tsrc0 : component top_src0\\b");
		has(vhd, "\\tsrc1 : component top_src1\\b");
		assertEquals(List.of("top_src0.vhd", "top_src1.vhd"), files.keySet().stream().sorted().toList());
		// The variation file wraps component producer and passes dout straight through.
		String var1 = file(files.get("top_src1.vhd"));
		has(var1, "entity top_src1 is");
		has(var1, "\\bdout\\s+: out\\s+std_logic_vector\\(15 downto 0\\)");
		has(var1, "\\tsrc1 : component producer\\b");
		has(var1, "\\bdout\\s+=> dout\\b");
	}

	@Test
	void childrenAreSimplified() throws Exception {
		build(true);
		String vhd = write(EFilesetPurpose.SYNTH_VHDL);
		// The pass-through, the constant, the inline glue and the inverter component must all be
		// gone from the text.
		lacks(vhd, "pass0|tie0|component glue|port_inverter");
		has(vhd, "\\bdin\\s+=> src0_o_data\\b");
		has(vhd, "\\bcin\\s+=> \"0101\"");
		has(vhd, "\\t-- glue0 reads src0_o_data\\R");
		// The inverter's signal name is taken from the assignment, then checked as rst_n's actual
		// and as a declared std_logic.
		Matcher inv = Pattern.compile("\\t(\\w+) <= not src0_rso_reset;").matcher(vhd);
		assertTrue(inv.find(), vhd);
		has(vhd, "\\brst_n\\s+=> " + inv.group(1) + "\\b");
		has(vhd, "signal " + inv.group(1) + "\\s*: std_logic;");
	}

	@Test
	void legacyVariation() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EntityHDLWriter.writeVariation("legacy_top", leaf(null), new EntityHdlOptions(EFilesetPurpose.SYNTH_VHDL), links, log, out);
		String vhd = file(out);
		// The non-greedy group holds only the entity's own text, so the later generic map does not
		// defeat the lacks check.
		Matcher entity = Pattern.compile("(?s)entity legacy_top is(.*?)end entity legacy_top;").matcher(vhd);
		assertTrue(entity.find(), vhd);
		has(entity.group(1), "\\bdout\\s+: out\\s+std_logic_vector\\(7 downto 0\\)");
		// The legacy entity is expected to have no generics and no terminated port; the values go
		// straight into the generic map instead.
		lacks(entity.group(1), "generic|WIDTH|mode");
		lacks(vhd, "_check");
		has(vhd, "\\tsrc0 : component producer\\s+generic map \\(\\s+WIDTH => 8,\\s+LAT\\s+=> 3\\s+\\)");
		has(vhd, "\\bmode\\s+=> \"11\"");
		has(vhd, "\\bdout\\s+=> dout\\b");
	}

	@Test
	void inlinedModuleKeepsParameters() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EntityHDLWriter.writeInlinedModule("inl_top", leaf(null), new EntityHdlOptions(EFilesetPurpose.SYNTH_VERILOG), links, log, out);
		String v = file(out);
		// WIDTH is expected to be passed as the parameter itself, while LAT is passed as the
		// literal 3.
		has(v, "module inl_top #\\(\\s+parameter\\s*WIDTH = 8,\\s+parameter\\s*LAT\\s*= 3\\s+\\)");
		has(v, "\\tproducer #\\(\\s+\\.WIDTH \\(WIDTH\\),\\s+\\.LAT\\s+\\(3\\)\\s+\\) src0 \\(");
		has(v, "\\.dout\\s+\\(dout\\)");
	}

	@Test
	void wrapperAroundFixedName() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a fixed name the wrapper instantiates fixed_core and logs no error.
		assertTrue(WrapperGenerator.generateWrapper(out, leaf("fixed_core"), "wrap_top", EFilesetPurpose.SYNTH_VERILOG, null, log));
		String v = file(out);
		has(v, "module wrap_top \\(");
		has(v, "\\tfixed_core #\\([^;]*\\) src0 \\(");
		assertTrue(log.getMessages(Level.ERROR).isEmpty());

		ByteArrayOutputStream none = new ByteArrayOutputStream();
		assertFalse(WrapperGenerator.generateWrapper(none, leaf(null), "wrap_top", EFilesetPurpose.SYNTH_VERILOG, null, log));
		// The logger is shared across both calls, so this single error comes from the second call,
		// which writes nothing.
		assertEquals(1, log.getMessages(Level.ERROR).size());
		assertEquals(0, none.size());
	}

	@Test
	void wrapperWithGivenWrappeeName() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(WrapperGenerator.generateWrapper(out, leaf(null), "wrap", "my_core", EFilesetPurpose.SYNTH_VHDL, "Made by the tool", log));
		String vhd = file(out);
		// Expected order: the file-name line, a blank line, then the given comment.
		has(vhd, "^-- wrap\\.vhd\\R\\R-- Made by the tool\\R");
		has(vhd, "entity wrap is");
		has(vhd, "\\tcomponent my_core is");
		has(vhd, "\\tsrc0 : component my_core\\b");
	}

	@Test
	void sampleInstantiation() {
		SopcModule m = leaf(null);
		String v = HdlWriterUtilities.getSampleInstantiation(m, HDLLanguage.VERILOG);
		// Parameters get VALUE_FOR_<name> placeholders and ports get <connected-to-<port>>. The
		// instance is u0.
		has(v, "^\\tproducer #\\(\\s+\\.WIDTH \\(\\w*VALUE_FOR_WIDTH\\),\\s+\\.LAT\\s+\\(\\w*VALUE_FOR_LAT\\)\\s+\\) u0 \\(");
		has(v, "\\.dout \\(<connected-to-dout>\\)");

		String vhd = HdlWriterUtilities.getSampleInstantiation("my_comp", m, HDLLanguage.VHDL);
		has(vhd, "^\\tcomponent my_comp is[\\s\\S]*\\tend component my_comp;[\\s\\S]*\\tu0 : component my_comp\\b");
		has(vhd, "\\bWIDTH => \\w*VALUE_FOR_WIDTH\\b");
		// VHDL port placeholders take the form CONNECTED_TO_<port>.
		has(vhd, "\\bdout\\s+=> CONNECTED_TO_dout\\b");

		// With no class name the module name is used; with neither, "a_component".
		has(HdlWriterUtilities.getSampleInstantiation(module("solo", null), HDLLanguage.VERILOG), "^\\tsolo u0\\b");
		has(HdlWriterUtilities.getSampleInstantiation(module(null, null), HDLLanguage.VERILOG), "^\\ta_component u0\\b");
	}

	@Test
	void badInput() throws Exception {
		build(false);
		// A connection with a null end must throw, and the message must name both the connection
		// and point src0:o.
		sys.addConnection(new SopcConnection("dangling_conn", "conduit", srcOut, null));
		EntityWritingException e = assertThrows(EntityWritingException.class, () -> write(EFilesetPurpose.SYNTH_VHDL));
		assertTrue(e.getMessage().contains("dangling_conn") && e.getMessage().contains("src0:o"), e.getMessage());

		build(false);
		SopcConnectionPoint x = cp(snk, "x", false);
		// The only role here, valid, has no match on src0's data-only point. Warnings are expected
		// for both ends, with no error.
		port(x, "xin", Direction.Input, 1, "valid");
		connect(srcOut, x);
		write(EFilesetPurpose.SYNTH_VERILOG);
		List<String> warnings = log.getMessages(Level.WARNING);
		assertTrue(warnings.stream().anyMatch(w -> w.contains("src0:o:dout") && w.contains("data")), warnings::toString);
		assertTrue(warnings.stream().anyMatch(w -> w.contains("snk0:x:xin") && w.contains("valid")), warnings::toString);
		assertTrue(log.getMessages(Level.ERROR).isEmpty());

		build(false);
		// A second data port on one point is expected to log an error naming src0:o and the role.
		port(srcOut, "dout2", Direction.Output, 8, "data");
		write(EFilesetPurpose.SYNTH_VERILOG);
		List<String> errors = log.getMessages(Level.ERROR);
		assertTrue(errors.stream().anyMatch(m -> m.contains("src0:o") && m.contains("data")), errors::toString);
	}
}
