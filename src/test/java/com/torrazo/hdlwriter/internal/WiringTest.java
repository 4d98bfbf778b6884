package com.torrazo.hdlwriter.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.etcprivate.IModuleGenerateInline;
import com.torrazo.entityinterfaces.etcprivate.IModuleGetDirectConstants;
import com.torrazo.entityinterfaces.etcprivate.moduleext.simulation.IModuleGetDirectPaths;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.hdlwriter.EntityHDLWriter;
import com.torrazo.hdlwriter.EntityHdlOptions;
import com.torrazo.sopcmodel.SopcConnection;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcElementClass;
import com.torrazo.sopcmodel.SopcModule;
import com.torrazo.sopcmodel.SopcPort;
import com.torrazo.sopcmodel.SopcSystem;
import com.torrazo.sopcmodel.extensions.IGetPortRoleDescriptors;
import com.torrazo.sopcmodel.extensions.IPortRoleDescriptor;
import com.torrazo.sopcmodel.util.MessageLogger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Nets through EntityHDLWriter.writeHDL: driver, origin and name (a), active-low roles and
 * inversion (b), children reduced to constants or wires (c).
 */
class WiringTest {
	private final SopcSystem sys = new SopcSystem();
	private final SopcModule top = module("top");
	/** A point class whose descriptor declares reset_n the inverted role of reset. */
	private final SopcElementClass<IConnectionPoint> reset = new SopcElementClass<IConnectionPoint>("reset");

	WiringTest() {
		IPortRoleDescriptor desc = new IPortRoleDescriptor() {
			public String getRole() { return "reset"; }
			public String getRoleInverted() { return "reset_n"; }
		};
		reset.addExtension(IGetPortRoleDescriptors.class, () -> List.of(desc));
	}

	// ---------------------------------------------------------------- model helpers

	private static SopcModule module(String name) {
		return new SopcModule(name, new SopcElementClass<IModule>(name + "_cls"));
	}

	private SopcModule child(String name) {
		SopcModule m = module(name);
		sys.addModule(m);
		return m;
	}

	private static SopcConnectionPoint point(SopcModule m, String name, SopcElementClass<IConnectionPoint> cls, boolean start) {
		return new SopcConnectionPoint(m, name, cls != null ? cls : new SopcElementClass<IConnectionPoint>("conduit"), start);
	}

	private static SopcConnectionPoint point(SopcModule m, String name, String port, Direction dir, int width, String role,
			SopcElementClass<IConnectionPoint> cls, boolean start) {
		SopcConnectionPoint p = point(m, name, cls, start);
		new SopcPort(p, port, dir, width, role);
		return p;
	}

	private void connect(IConnectionPoint start, IConnectionPoint end) {
		sys.addConnection(new SopcConnection(start.getName() + "_to_" + end.getName(), "conduit", start, end));
	}

	private static void constants(SopcModule m, Map<String, BigInteger> values) {
		m.addExtension(IModuleGetDirectConstants.class, () -> values);
	}

	private static void paths(SopcModule m, List<String> group) {
		m.addExtension(IModuleGetDirectPaths.class, () -> List.<Collection<String>>of(group));
	}

	private String write(EFilesetPurpose purpose) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IGenerateCallbacks link = new IGenerateCallbacks() {
			public IInstantiationInfo triggerChildInstantiation(IModule m, FileType type) {
				return () -> m.getElementClass().getName();
			}
			public OutputStream getOutputStream(String leaf, FileType type, FileCategory category) {
				return new ByteArrayOutputStream();
			}
		};
		EntityHDLWriter.writeHDL("top", top, sys, new EntityHdlOptions(purpose), link, new MessageLogger(), out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- text helpers

	/** Lines trimmed, with runs of white space made one space, so that column alignment does not matter. */
	private static List<String> lines(String text) {
		List<String> result = new ArrayList<String>();
		for (String line : text.split("\n"))
			result.add(line.trim().replaceAll("\\s+", " "));
		return result;
	}

	private static void assertLine(String text, String start) {
		for (String line : lines(text))
			if (line.startsWith(start))
				return;
		throw new AssertionError("No line starting with <" + start + "> in:\n" + text);
	}

	private static void assertNoLine(String text, String start) {
		for (String line : lines(text))
			assertFalse(line.startsWith(start), "Unexpected line <" + line + "> in:\n" + text);
	}

	/** The signal a VHDL port map or a Verilog port map gives a port. */
	private static String mapped(String text, String port) {
		Pattern p = Pattern.compile("^(?:" + port + " => |\\." + port + " \\()([^,) ]+)");
		for (String line : lines(text)) {
			Matcher m = p.matcher(line);
			if (m.find())
				return m.group(1);
		}
		throw new AssertionError("Port " + port + " is not mapped in:\n" + text);
	}

	// ---------------------------------------------------------------- (a) driver, origin, name

	/**
	 * An exported output of a child that another child also reads: the border port names the net.
	 * Verilog reads the output port itself; VHDL, which cannot read outputs, gets an internal copy
	 * that outranks the border port as origin and is assigned to it.
	 */
	@Test
	void exportedBorderPortNamesTheNetOverTheChildPort() throws Exception {
		SopcConnectionPoint led = point(top, "led", "led_o", Direction.Output, 4, "export", null, false);
		SopcConnectionPoint ext = point(child("cpu"), "ext", "ext_o", Direction.Output, 4, "export", null, true);
		SopcConnectionPoint in = point(child("mon"), "in", "m_i", Direction.Input, 4, "export", null, false);
		sys.export(ext, led);
		connect(ext, in);

		String v = write(EFilesetPurpose.SYNTH_VERILOG);
		assertEquals("led_o", mapped(v, "ext_o"));
		assertEquals("led_o", mapped(v, "m_i"));
		assertNoLine(v, "wire [3:0] led_o;");
		assertNoLine(v, "assign led_o");

		String vhd = write(EFilesetPurpose.SIM_VHDL);
		String copy = mapped(vhd, "ext_o");
		assertEquals("cpu_ext_export", copy);
		assertEquals(copy, mapped(vhd, "m_i"));
		assertLine(vhd, "signal cpu_ext_export : std_logic_vector(3 downto 0);");
		assertLine(vhd, "led_o <= cpu_ext_export;");
	}

	/**
	 * A master's input starts a primitive connection and gives the net its prefix (prefer-input
	 * origin) while the slave's output drives it and gives the suffix (its role); the name clashes
	 * with an exported port and is made unique, and a child name that is no legal identifier gives
	 * a legal net name.
	 */
	@Test
	void outputDrivesTheNetAndNetNamesAreUniqueAndLegal() throws Exception {
		SopcConnectionPoint out = point(top, "out", "m_dm_rdata", Direction.Output, 8, "export", null, false);
		SopcModule m = child("m");
		SopcConnectionPoint dm = point(m, "dm", "readdata", Direction.Input, 8, "readdata", null, true);
		SopcConnectionPoint x = point(m, "x", "xo", Direction.Output, 8, "export", null, false);
		SopcConnectionPoint s1 = point(child("s"), "s1", "rd", Direction.Output, 8, "rdata", null, false);
		sys.export(x, out);
		SopcConnection prim = new SopcConnection("p", EntityWriter.PRIMITIVE_NAME, dm, s1);
		prim.setValue(EntityWriter.PRIMITIVE_STARTROLE, "readdata");
		prim.setValue(EntityWriter.PRIMITIVE_ENDROLE, "rdata");
		sys.addConnection(prim);
		SopcConnectionPoint src = point(child("my.src"), "o", "q", Direction.Output, 1, "d", null, true);
		connect(src, point(child("snk"), "i", "d", Direction.Input, 1, "d", null, false));

		String v = write(EFilesetPurpose.SYNTH_VERILOG);
		assertEquals("m_dm_rdata", mapped(v, "xo"));
		assertEquals("m_dm_rdata_signal", mapped(v, "readdata"));
		assertEquals("m_dm_rdata_signal", mapped(v, "rd"));
		assertLine(v, "wire [7:0] m_dm_rdata_signal; // s:rd -> m:readdata");
		assertEquals("my_src_o_d", mapped(v, "q"));
		assertEquals("my_src_o_d", mapped(v, "d"));
	}

	// ---------------------------------------------------------------- (b) active-low roles

	/**
	 * gen drives an active-high reset into cpu's reset_n; rg drives an active-low reset into hi
	 * (active-high) and lo_n (active-low); an active-low border input feeds an active-high sink;
	 * an active-high child output is exported through an active-low border output.
	 */
	private void buildResets() {
		SopcConnectionPoint genRst = point(child("gen"), "rst_out", "rst_o", Direction.Output, 1, "reset", reset, true);
		connect(genRst, point(child("cpu"), "rst", "rst_n_i", Direction.Input, 1, "reset_n", reset, false));
		SopcConnectionPoint rg = point(child("rg"), "r", "rst_n", Direction.Output, 1, "reset_n", reset, true);
		connect(rg, point(child("c"), "r", "hi", Direction.Input, 1, "reset", reset, false));
		connect(rg, point(child("d"), "r", "lo_n", Direction.Input, 1, "reset_n", reset, false));
		SopcConnectionPoint tr = point(top, "rin", "rin_reset_n", Direction.Input, 1, "reset_n", reset, false);
		sys.export(point(child("e"), "r", "er", Direction.Input, 1, "reset", reset, false), tr);
		SopcConnectionPoint to = point(top, "rout", "rout_reset_n", Direction.Output, 1, "reset_n", reset, true);
		sys.export(point(child("f"), "r", "fr", Direction.Output, 1, "reset", reset, true), to);
	}

	@Test
	void verilogInvertsActiveLowMismatchInThePortMap() throws Exception {
		buildResets();
		String v = write(EFilesetPurpose.SIM_VERILOG);
		assertEquals("gen_rst_out_reset", mapped(v, "rst_o"));
		assertEquals("~gen_rst_out_reset", mapped(v, "rst_n_i"));
		assertEquals("rg_r_reset", mapped(v, "rst_n"));
		assertEquals("~rg_r_reset", mapped(v, "hi"));
		assertEquals("rg_r_reset", mapped(v, "lo_n"));
		assertEquals("~rin_reset_n", mapped(v, "er"));
		// A border output can't be inverted in a port map: an inverter is written inline
		assertEquals("f_r_reset", mapped(v, "fr"));
		assertLine(v, "assign rout_reset_n = ~f_r_reset;");
		assertNoLine(v, "port_inverter");
	}

	@Test
	void vhdlWritesAnInverterInlineForEachActiveLowMismatch() throws Exception {
		buildResets();
		String vhd = write(EFilesetPurpose.SYNTH_VHDL);
		Pattern not = Pattern.compile("^(\\w+) <= not (\\w+);$");
		Map<String, String> inverted = new HashMap<String, String>();
		for (String line : lines(vhd)) {
			Matcher m = not.matcher(line);
			if (m.matches())
				inverted.put(m.group(2), m.group(1));
		}
		assertEquals(4, inverted.size(), vhd);
		String genNet = mapped(vhd, "rst_o");
		assertEquals("gen_rst_out_reset", genNet);
		assertEquals(inverted.get(genNet), mapped(vhd, "rst_n_i"));
		assertEquals(inverted.get("rg_r_reset"), mapped(vhd, "hi"));
		assertEquals("rg_r_reset", mapped(vhd, "rst_n"));
		assertEquals("rg_r_reset", mapped(vhd, "lo_n"));
		assertEquals(inverted.get("rin_reset_n"), mapped(vhd, "er"));
		assertEquals("rout_reset_n", inverted.get(mapped(vhd, "fr")));
		for (String line : lines(vhd))
			assertFalse(line.contains("=> not") || line.contains("port_inverter"), line);
	}

	@Test
	void roleOfAnInvertedPortIsKnownAfterAPortWithoutRole() throws Exception {
		SopcConnectionPoint gen = point(child("gen"), "rst_out", reset, true);
		new SopcPort(gen, "spare", Direction.Output, 1, null);
		new SopcPort(gen, "rst_o", Direction.Output, 1, "reset");
		connect(gen, point(child("cpu"), "rst", "rst_n_i", Direction.Input, 1, "reset_n", reset, false));
		assertEquals("~gen_rst_out_reset", mapped(write(EFilesetPurpose.SIM_VERILOG), "rst_n_i"));
	}

	// ---------------------------------------------------------------- (c) reduced children

	/**
	 * k gives constants on v (to u.x), one (to an active-low sink, so it arrives inverted) and w (to
	 * a border output), and a direct path a -> b that u loops through; p is a plain wire from a
	 * border input to a border output. Neither k nor p is instantiated.
	 */
	private void buildReducible() {
		SopcModule k = child("k");
		SopcConnectionPoint kv = point(k, "o", "v", Direction.Output, 4, "val", null, true);
		SopcConnectionPoint ka = point(k, "i", "a", Direction.Input, 4, "val", null, false);
		SopcConnectionPoint kb = point(k, "o2", "b", Direction.Output, 4, "val", null, true);
		SopcConnectionPoint kr = point(k, "r", "one", Direction.Output, 1, "reset", reset, true);
		SopcConnectionPoint kw = point(k, "w", "w", Direction.Output, 4, "export", null, true);
		constants(k, Map.of("v", BigInteger.valueOf(5), "one", BigInteger.ONE, "w", BigInteger.valueOf(10)));
		paths(k, List.of("a", "b"));
		SopcModule u = child("u");
		connect(kv, point(u, "i", "x", Direction.Input, 4, "val", null, false));
		connect(point(u, "o", "z", Direction.Output, 4, "val", null, true), ka);
		connect(kb, point(u, "i2", "y", Direction.Input, 4, "val", null, false));
		connect(kr, point(child("c"), "r", "rn", Direction.Input, 1, "reset_n", reset, false));
		sys.export(kw, point(top, "led", "led_o", Direction.Output, 4, "export", null, false));

		SopcModule p = child("p");
		sys.export(point(p, "a", "pa", Direction.Input, 4, "export", null, false),
				point(top, "sw", "sw_i", Direction.Input, 4, "export", null, false));
		sys.export(point(p, "b", "pb", Direction.Output, 4, "export", null, true),
				point(top, "pass", "pass_o", Direction.Output, 4, "export", null, false));
		paths(p, List.of("pa", "pb"));
	}

	@Test
	void verilogReplacesChildWithConstantsAndWires() throws Exception {
		buildReducible();
		String v = write(EFilesetPurpose.SYNTH_VERILOG);
		assertNoLine(v, "k_cls");
		assertNoLine(v, "p_cls");
		assertEquals("4'b0101", mapped(v, "x"));
		assertEquals("u_o_val", mapped(v, "z"));
		assertEquals("u_o_val", mapped(v, "y"));
		assertEquals("1'b0", mapped(v, "rn"));
		assertLine(v, "assign led_o = 4'b1010;");
		assertLine(v, "assign pass_o = sw_i;");
	}

	@Test
	void vhdlReplacesChildWithConstantsAndWires() throws Exception {
		buildReducible();
		String vhd = write(EFilesetPurpose.SYNTH_VHDL);
		assertNoLine(vhd, "k : component");
		assertNoLine(vhd, "p : component");
		assertNoLine(vhd, "component k_cls");
		assertEquals("\"0101\"", mapped(vhd, "x"));
		assertEquals("u_o_val", mapped(vhd, "z"));
		assertEquals("u_o_val", mapped(vhd, "y"));
		assertEquals("'0'", mapped(vhd, "rn"));
		assertLine(vhd, "led_o <= \"1010\";");
		assertLine(vhd, "pass_o <= sw_i;");
	}

	/** Inline code that reads a constant net gets it under the constant child's output name. */
	@Test
	void constantReadByInlineCodeIsDeclaredAndAssigned() throws Exception {
		SopcModule k = child("k");
		SopcConnectionPoint kv = point(k, "v", "one", Direction.Output, 1, "d", null, true);
		constants(k, Map.of("one", BigInteger.ONE));
		SopcModule g = child("g");
		SopcPort gi = new SopcPort(point(g, "a", null, false), "i", Direction.Input, 1, "d");
		SopcPort go = new SopcPort(point(g, "b", null, true), "o", Direction.Output, 1, "d");
		g.addExtension(IModuleGenerateInline.class, (PrintWriter out, FileType type, IModuleGenerateInline.WriterHelper h) -> {
			out.println("\tINLINE " + h.getSignalForPort(go).getName() + " := " + h.getSignalForPort(gi).getName() + ";");
			return true;
		});
		connect(kv, gi.getConnectionPoint());
		connect(go.getConnectionPoint(), point(child("s"), "i", "x", Direction.Input, 1, "d", null, false));

		String vhd = write(EFilesetPurpose.SYNTH_VHDL);
		assertLine(vhd, "INLINE g_b_d := k_v_d;");
		assertLine(vhd, "signal k_v_d : std_logic;");
		assertLine(vhd, "k_v_d <= '1';");
		assertNoLine(vhd, "k : component");
	}

	/**
	 * An output both constant and on a direct path, or an output neither, keeps the child
	 * instantiated with its outputs on ordinary nets.
	 */
	@Test
	void childStaysInstantiatedWhenAnOutputIsBothOrNeither() throws Exception {
		SopcModule both = child("both");
		SopcConnectionPoint bq = point(both, "o", "q", Direction.Output, 1, "d", null, true);
		point(both, "i", "a", Direction.Input, 1, "d", null, false);
		constants(both, Map.of("q", BigInteger.ONE));
		paths(both, List.of("a", "q"));
		SopcModule nei = child("nei");
		SopcConnectionPoint no = point(nei, "o", "q2", Direction.Output, 1, "d", null, true);
		new SopcPort(no, "r2", Direction.Output, 1, "e");
		constants(nei, Map.of("q2", BigInteger.ONE));
		SopcModule c = child("c");
		connect(bq, point(c, "i", "d1", Direction.Input, 1, "d", null, false));
		SopcConnectionPoint cj = point(c, "j", "d2", Direction.Input, 1, "d", null, false);
		new SopcPort(cj, "e2", Direction.Input, 1, "e");
		connect(no, cj);

		String vhd = write(EFilesetPurpose.SYNTH_VHDL);
		assertLine(vhd, "both : component both_cls");
		assertLine(vhd, "nei : component nei_cls");
		assertEquals("both_o_d", mapped(vhd, "q"));
		assertEquals("both_o_d", mapped(vhd, "d1"));
		assertEquals("nei_o_d", mapped(vhd, "q2"));
		assertEquals("nei_o_d", mapped(vhd, "d2"));
		assertEquals("nei_o_e", mapped(vhd, "e2"));
		assertNoLine(vhd, "d1 => '1'");
	}
}
