/*
 * Builds a small system around a fixed "top" module, runs EntityHDLWriter on it and keeps every
 * output in memory. Static helpers create modules, conduit points, ports and HDL parameters.
 * Instance helpers add children, connections and exports to the one system each fixture owns. The
 * callbacks name each child's component after its element class and store every opened stream by
 * leaf name in opening order. So write returns the first stream opened, and file looks up any
 * other stream by name. assertLine and assertNoLine compare lines after trimming and collapsing
 * blank runs.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLWidth;
import com.torrazo.hdlwriter.EntityHDLWriter;
import com.torrazo.hdlwriter.EntityHdlOptions;
import com.torrazo.sopcmodel.SopcConnection;
import com.torrazo.sopcmodel.SopcConnectionPoint;
import com.torrazo.sopcmodel.SopcElementClass;
import com.torrazo.sopcmodel.SopcModule;
import com.torrazo.sopcmodel.SopcParameter;
import com.torrazo.sopcmodel.SopcPort;
import com.torrazo.sopcmodel.SopcSystem;
import com.torrazo.sopcmodel.util.MessageLogger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Builds small models and runs the writer on them; not a test itself. */
final class Fixture {
	/**
	 * Every point made here uses this one shared class, so exported border points and child points
	 * always share a shape.
	 */
	static final SopcElementClass<IConnectionPoint> CONDUIT = new SopcElementClass<IConnectionPoint>("conduit");

	/** Leaf name to text of every file written through the callbacks. */
	final Map<String, ByteArrayOutputStream> files = new LinkedHashMap<String, ByteArrayOutputStream>();
	final MessageLogger logger = new MessageLogger();
	final SopcSystem system = new SopcSystem();
	final SopcModule top = new SopcModule("top", new SopcElementClass<IModule>("top"));

	static SopcModule module(String name, String className) {
		return new SopcModule(name, new SopcElementClass<IModule>(className));
	}

	static SopcModule module(String name, SopcElementClass<IModule> ec) {
		return new SopcModule(name, ec);
	}

	static SopcConnectionPoint point(SopcModule m, String name, boolean start) {
		return new SopcConnectionPoint(m, name, CONDUIT, start);
	}

	static SopcPort port(SopcConnectionPoint p, String name, IPort.Direction dir, int width, String role) {
		return new SopcPort(p, name, dir, width, role);
	}

	static <T> SopcParameter<T> param(SopcElementClass<IModule> ec, String name, Class<T> type, T def,
			IParameterHDLType.VHDLGenericType hdlType, String widthExpr, boolean affects) {
		// The presence extension always reports the parameter as existing on the child HDL; only
		// the affects flag comes from the caller.
		SopcParameter<T> p = new SopcParameter<T>(name, type, def);
		p.addExtension(IParameterHDLPresence.class, new IParameterHDLPresence() {
			public boolean isExistsOnChildHdl() { return true; }
			public boolean isAffectsGeneratedFiles() { return affects; }
		});
		// The type and width extensions are added only when given, so a null argument leaves the
		// parameter without that extension at all.
		if (hdlType != null)
			p.addExtension(IParameterHDLType.class, () -> hdlType);
		if (widthExpr != null)
			p.addExtension(IParameterHDLWidth.class, () -> widthExpr);
		ec.addParameter(p);
		return p;
	}

	SopcModule child(SopcModule m) {
		system.addModule(m);
		return m;
	}

	void connect(IConnectionPoint start, IConnectionPoint end) {
		// The connection is named after its start point plus "_c", e.g. "out_c".
		system.addConnection(new SopcConnection(start.getName() + "_c", "conduit", start, end));
	}

	/** Exports a child's point through a new border point of the same shape on top. */
	void export(SopcConnectionPoint childPoint, String borderName) {
		// The border keeps the child's start flag, and each port is copied with a prefixed name.
		// For example, child port dout exported as "pa" becomes "pa_dout" with the same direction,
		// width and role.
		SopcConnectionPoint border = point(top, borderName, childPoint.isStart());
		for (IPort p : childPoint.getPorts())
			port(border, borderName + "_" + p.getName(), p.getDirection(), p.getWidth(), p.getRole());
		system.export(childPoint, border);
	}

	final IGenerateCallbacks callbacks = new IGenerateCallbacks() {
		// The component name is the child's element class name, e.g. "src" for u_a and u_b in the
		// variation tests.
		public IInstantiationInfo triggerChildInstantiation(IModule submodule, FileType language) {
			String name = submodule.getElementClass().getName();
			return () -> name;
		}

		// A later open of the same leaf name replaces the stream, but the LinkedHashMap keeps the
		// key's first position.
		public OutputStream getOutputStream(String leafName, FileType type, FileCategory category) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			files.put(leafName, out);
			return out;
		}
	};

	/** Writes the system and returns the main file's text. */
	String write(EFilesetPurpose purpose) throws Exception {
		EntityHdlOptions options = new EntityHdlOptions(purpose);
		EntityHDLWriter.writeHDL("top", top, system, options, callbacks, logger, null);
		// The first stream opened is taken as the main file. If nothing was opened, next() throws
		// NoSuchElementException.
		return files.values().iterator().next().toString(StandardCharsets.UTF_8);
	}

	String file(String leafName) {
		ByteArrayOutputStream out = files.get(leafName);
		// Returns null when no file of that name was opened, which tests check with assertNotNull.
		return out == null ? null : out.toString(StandardCharsets.UTF_8);
	}

	static List<String> lines(String text) {
		// Only "\n" splits lines; a trailing "\r" survives here but is removed by the trim in the
		// assert helpers.
		return Arrays.asList(text.split("\n"));
	}

	/** Asserts that one line, with runs of blanks made single, equals the expected text. */
	static void assertLine(String text, String expected) {
		for (String line : lines(text))
			if (line.trim().replaceAll("[ \t]+", " ").equals(expected))
				return;
		// Fails with the whole text so the missing line can be seen in the report.
		assertTrue(false, "no line \"" + expected + "\" in:\n" + text);
	}

	static void assertNoLine(String text, String unexpected) {
		// Every line is checked, and the test fails at the first one that matches after
		// normalising.
		for (String line : lines(text))
			assertTrue(!line.trim().replaceAll("[ \t]+", " ").equals(unexpected), "unexpected line \"" + unexpected + "\" in:\n" + text);
	}
}
