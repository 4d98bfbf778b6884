/*
 * Does the calling tool's part for the HDL writer: builds a small system with the plain model in
 * stubs/, hands in callbacks and a logger, calls each public entry point and prints what comes
 * back. Run after the build: java -cp target/classes example/HdlWriterExample.java
 */
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.etcprivate.IModuleGetDirectConstants;
import com.torrazo.entityinterfaces.etcprivate.moduleext.simulation.IModuleGetDirectPaths;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL.HDLLanguage;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.hdlwriter.EntityHDLWriter;
import com.torrazo.hdlwriter.EntityHdlOptions;
import com.torrazo.hdlwriter.WrapperGenerator;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the system in a fixed order: the role descriptor on RESET, the top's border points, the
 * five children, then exports and connections. Only after that does it call the writer, so every
 * call sees the finished model. Each writer call reuses the same system, options, callbacks and
 * logger.
 */
public class HdlWriterExample {
	/**
	 * Every module's points share these four classes. The extension that main puts on RESET
	 * therefore reaches every reset point, on the top and on the children alike.
	 */
	static final SopcElementClass<IConnectionPoint> CLOCK = new SopcElementClass<IConnectionPoint>("clock");
	static final SopcElementClass<IConnectionPoint> RESET = new SopcElementClass<IConnectionPoint>("reset");
	static final SopcElementClass<IConnectionPoint> STREAM = new SopcElementClass<IConnectionPoint>("avalon_streaming");
	static final SopcElementClass<IConnectionPoint> CONDUIT = new SopcElementClass<IConnectionPoint>("conduit");

	/**
	 * In this file start is true on the driving side of each connection (the bridge's clock and
	 * reset outputs, the stream source, the constant's output). It is false on receiving points
	 * and on the top's border points.
	 */
	static SopcConnectionPoint point(SopcModule module, String name, SopcElementClass<IConnectionPoint> type, boolean start) {
		return new SopcConnectionPoint(module, name, type, start);
	}

	/**
	 * Most callers drop the returned port and reach it later through the point it was built on.
	 */
	static SopcPort port(SopcConnectionPoint point, String name, IPort.Direction dir, int width, String role) {
		return new SopcPort(point, name, dir, width, role);
	}

	/** A parameter that exists on the child's HDL, with its VHDL generic type. */
	static <T> SopcParameter<T> hdlParameter(String name, Class<T> type, T value, final boolean affectsFiles, final IParameterHDLType.VHDLGenericType vhdlType) {
		// The presence extension always reports the parameter as existing on the child's HDL, and
		// passes affectsFiles through. In main, WIDTH is marked as affecting generated files,
		// while INIT and MODE are not.
		SopcParameter<T> parameter = new SopcParameter<T>(name, type, value);
		parameter.addExtension(IParameterHDLPresence.class, new IParameterHDLPresence() {
			public boolean isExistsOnChildHdl() {
				return true;
			}

			public boolean isAffectsGeneratedFiles() {
				return affectsFiles;
			}
		});
		parameter.addExtension(IParameterHDLType.class, () -> vhdlType);
		return parameter;
	}

	/** Prints each file the writer asks for under its leaf name, once the writer closes it. */
	static final IGenerateCallbacks CALLBACKS = new IGenerateCallbacks() {
		// Each child is named by its element class, so counter_0 and counter_1 both refer to
		// "counter" and clk_0 refers to "clock_source".
		public IInstantiationInfo triggerChildInstantiation(IModule child, FileType language) {
			return () -> child.getElementClass().getName();
		}

		// Each requested file gets its own buffer, and its text is printed only on close. A file
		// that is never closed is never shown.
		public OutputStream getOutputStream(String leafName, FileType type, FileCategory category) {
			return new ByteArrayOutputStream() {
				private boolean closed;

				public void close() {
					// The flag makes a second close a no-op, so a stream closed twice prints its
					// file once.
					if (closed)
						return;
					closed = true;
					System.out.println("==== " + leafName + " ====");
					// The no-argument toString decodes the buffer with the platform's default
					// charset.
					System.out.println(toString());
				}
			};
		}
	};

	/**
	 * The four points are created as clk, reset, ctl, src, and main reads them back by index 0 to
	 * 3. Reordering these lines changes which point each cast in main receives. The data width is
	 * the argument: 8 for counter_0 and 16 for counter_1.
	 */
	static SopcModule counter(String name, SopcElementClass<IModule> counterClass, int width) {
		SopcModule counter = new SopcModule(name, counterClass);
		port(point(counter, "clk", CLOCK, false), "clk", IPort.Direction.Input, 1, "clk");
		port(point(counter, "reset", RESET, false), "reset", IPort.Direction.Input, 1, "reset");
		// Role "enable" matches the constant driver's output port, so the conduit connection at
		// 180 pairs these two ports.
		port(point(counter, "ctl", CONDUIT, false), "enable", IPort.Direction.Input, 1, "enable");
		SopcConnectionPoint src = point(counter, "src", STREAM, true);
		port(src, "data", IPort.Direction.Output, width, "data");
		port(src, "valid", IPort.Direction.Output, 1, "valid");
		return counter;
	}

	public static void main(String[] args) throws Exception {
		// Pairs role "reset" with its inverted role "reset_n". The counter's reset port carries
		// "reset", while the bridge's reset output carries "reset_n", so the net between them
		// needs an inversion on the counter's side.
		RESET.addExtension(IGetPortRoleDescriptors.class, () -> List.<IPortRoleDescriptor>of(new IPortRoleDescriptor() {
			public String getRole() {
				return "reset";
			}

			public String getRoleInverted() {
				return "reset_n";
			}
		}));

		// The system's border: a clock, an active-low reset and the LEDs.
		SopcModule top = new SopcModule("demo_system", new SopcElementClass<IModule>("demo_system"));
		// The top is never added to the system. Its three points are the border that export at 172
		// to 174 reaches by index 0, 1 and 2.
		port(point(top, "clk", CLOCK, false), "clk", IPort.Direction.Input, 1, "clk");
		port(point(top, "reset", RESET, false), "reset_n", IPort.Direction.Input, 1, "reset_n");
		port(point(top, "leds", CONDUIT, false), "leds", IPort.Direction.Output, 8, "export");

		// A clock bridge whose outputs are plain wires from its inputs.
		SopcModule clk0 = new SopcModule("clk_0", new SopcElementClass<IModule>("clock_source"));
		SopcConnectionPoint clkIn = point(clk0, "clk_in", CLOCK, false);
		port(clkIn, "in_clk", IPort.Direction.Input, 1, "clk");
		SopcConnectionPoint clkInReset = point(clk0, "clk_in_reset", RESET, false);
		port(clkInReset, "reset_n", IPort.Direction.Input, 1, "reset_n");
		SopcConnectionPoint clk = point(clk0, "clk", CLOCK, true);
		port(clk, "clk_out", IPort.Direction.Output, 1, "clk");
		SopcConnectionPoint clkReset = point(clk0, "clk_reset", RESET, true);
		port(clkReset, "reset_n_out", IPort.Direction.Output, 1, "reset_n");
		// Each inner list names an input port and the output port it passes straight through, by
		// port name: in_clk to clk_out and reset_n to reset_n_out.
		clk0.addExtension(IModuleGetDirectPaths.class, () -> Arrays.<Collection<String>>asList(
			Arrays.asList("in_clk", "clk_out"), Arrays.asList("reset_n", "reset_n_out")));

		// A constant driver that the writer replaces by its value.
		SopcModule enable = new SopcModule("enable_0", new SopcElementClass<IModule>("constant"));
		port(point(enable, "out", CONDUIT, true), "value", IPort.Direction.Output, 1, "enable");
		// Maps the output port named "value" to the constant 1, which fits its one-bit width.
		enable.addExtension(IModuleGetDirectConstants.class, () -> Map.of("value", BigInteger.ONE));

		// The data producer: its reset is active-high, so the active-low net is inverted for it.
		SopcElementClass<IModule> counterClass = new SopcElementClass<IModule>("counter");
		// Defaults are 8 for WIDTH and 0 for INIT. counter_0 keeps the default WIDTH, which
		// matches its 8-bit data port.
		counterClass.addParameter(hdlParameter("WIDTH", Integer.class, 8, true, IParameterHDLType.VHDLGenericType.NATURAL));
		counterClass.addParameter(hdlParameter("INIT", Integer.class, 0, false, IParameterHDLType.VHDLGenericType.INTEGER));
		SopcModule counter = counter("counter_0", counterClass, 8);
		// These indices depend on the creation order inside counter().
		SopcConnectionPoint counterClk = (SopcConnectionPoint) counter.getConnectionPoints().get(0);
		SopcConnectionPoint counterReset = (SopcConnectionPoint) counter.getConnectionPoints().get(1);
		SopcConnectionPoint counterCtl = (SopcConnectionPoint) counter.getConnectionPoints().get(2);
		SopcConnectionPoint counterSrc = (SopcConnectionPoint) counter.getConnectionPoints().get(3);
		// A second counter of another width: same module name, other ports, so a variation each.
		SopcModule wideCounter = counter("counter_1", counterClass, 16);
		// Raises WIDTH to match the 16-bit data port. Only this counter's clock is connected
		// (176); its reset, ctl and src points stay unconnected.
		wideCounter.setValue("WIDTH", 16);

		// The data consumer, whose HDL has a fixed name.
		SopcElementClass<IModule> displayClass = new SopcElementClass<IModule>("display");
		displayClass.addParameter(hdlParameter("MODE", String.class, "hex", false, IParameterHDLType.VHDLGenericType.STRING));
		SopcModule display = new SopcModule("display_0", displayClass);
		// Overrides the class default "hex".
		display.setValue("MODE", "binary");
		// This fixed name is what lets the first wrapper at 194 succeed, while the counter, which
		// has none, fails at 203.
		display.addExtension(IGetFixedHdlName.class, () -> "display_core");
		SopcConnectionPoint displayClk = point(display, "clk", CLOCK, false);
		port(displayClk, "clk", IPort.Direction.Input, 1, "clk");
		SopcConnectionPoint displayReset = point(display, "reset", RESET, false);
		port(displayReset, "reset_n", IPort.Direction.Input, 1, "reset_n");
		SopcConnectionPoint displaySnk = point(display, "snk", STREAM, false);
		port(displaySnk, "data", IPort.Direction.Input, 8, "data");
		port(displaySnk, "valid", IPort.Direction.Input, 1, "valid");
		SopcConnectionPoint displayLeds = point(display, "leds", CONDUIT, false);
		port(displayLeds, "leds", IPort.Direction.Output, 8, "export");

		SopcSystem system = new SopcSystem();
		// Only these five are children; the top stays outside the system.
		for (SopcModule child : Arrays.asList(clk0, enable, counter, wideCounter, display))
			system.addModule(child);
		// Each export ties a child's point to a border point of the top: clk_in to clk,
		// clk_in_reset to reset, and the display's leds to leds.
		system.export(clkIn, top.getConnectionPoints().get(0));
		system.export(clkInReset, top.getConnectionPoints().get(1));
		system.export(displayLeds, top.getConnectionPoints().get(2));
		// The first argument is the connection's name in "source/sink" form. The second is its
		// kind, and it matches the class name of both points.
		system.addConnection(new SopcConnection("clk_0.clk/counter_0.clk", "clock", clk, counterClk));
		system.addConnection(new SopcConnection("clk_0.clk/counter_1.clk", "clock", clk, wideCounter.getConnectionPoints().get(0)));
		system.addConnection(new SopcConnection("clk_0.clk/display_0.clk", "clock", clk, displayClk));
		// The active-low reset output feeds the active-high counter reset here. The display's
		// reset input carries role "reset_n" like the source, so it connects without inversion.
		system.addConnection(new SopcConnection("clk_0.clk_reset/counter_0.reset", "reset", clkReset, counterReset));
		system.addConnection(new SopcConnection("clk_0.clk_reset/display_0.reset", "reset", clkReset, displayReset));
		system.addConnection(new SopcConnection("enable_0.out/counter_0.ctl", "conduit", enable.getConnectionPoints().get(0), counterCtl));
		system.addConnection(new SopcConnection("counter_0.src/display_0.snk", "avalon_streaming", counterSrc, displaySnk));

		// One logger collects the messages of every call below; they are all printed at the end.
		MessageLogger logger = new MessageLogger();
		// Synthesis VHDL carries a header comment; the simulation Verilog options below carry
		// none.
		EntityHdlOptions vhdl = new EntityHdlOptions(EFilesetPurpose.SYNTH_VHDL);
		vhdl.setHeaderComment("Written by the HDL writer example");
		EntityHdlOptions verilog = new EntityHdlOptions(EFilesetPurpose.SIM_VERILOG);

		// The last argument, null in every call here, is the stream the tests read the written
		// file from.
		EntityHDLWriter.writeHDL("demo_system", top, system, vhdl, CALLBACKS, logger, null);
		EntityHDLWriter.writeHDL("demo_system", top, system, verilog, CALLBACKS, logger, null);
		EntityHDLWriter.writeVariation("display_0_variation", display, vhdl, CALLBACKS, logger, null);
		EntityHDLWriter.writeInlinedModule("counter_0_inlined", counter, vhdl, CALLBACKS, logger, null);

		// This form takes the wrapped module's HDL name from its IGetFixedHdlName extension and
		// returns whether a wrapper was written.
		ByteArrayOutputStream wrapper = new ByteArrayOutputStream();
		boolean wrapped = WrapperGenerator.generateWrapper(wrapper, display, "display_wrapper", EFilesetPurpose.SYNTH_VHDL, "Wrapper around the fixed-name display", logger);
		System.out.println("==== display_wrapper.vhd (" + wrapped + ") ====");
		System.out.println(wrapper);
		// A fresh buffer keeps the counter wrapper's text from being appended to the display
		// wrapper's.
		wrapper = new ByteArrayOutputStream();
		// Here the wrapped HDL name "counter_core" is passed in, so the counter needs no fixed
		// name.
		wrapped = WrapperGenerator.generateWrapper(wrapper, counter, "counter_wrapper", "counter_core", EFilesetPurpose.SYNTH_VERILOG, "Wrapper around counter_core", logger);
		System.out.println("==== counter_wrapper.v (" + wrapped + ") ====");
		System.out.println(wrapper);

		// The counter has no fixed HDL name: no wrapper, and an error in the logger.
		wrapped = WrapperGenerator.generateWrapper(new ByteArrayOutputStream(), counter, "counter_wrapper", EFilesetPurpose.SYNTH_VHDL, null, logger);
		// Only the returned flag is printed; the buffer passed in is discarded.
		System.out.println("==== counter_wrapper.vhd (" + wrapped + ") ====");

		System.out.println("==== sample instantiation, VHDL ====");
		// Without a component name the sample is named after the module's element class; the call
		// below names it "my_display".
		System.out.println(HdlWriterUtilities.getSampleInstantiation(counter, HDLLanguage.VHDL));
		System.out.println("==== sample instantiation, Verilog ====");
		System.out.println(HdlWriterUtilities.getSampleInstantiation("my_display", display, HDLLanguage.VERILOG));

		System.out.println("==== messages ====");
		// The loop walks the levels in enum order, so messages come out grouped by level, and the
		// counter wrapper's error appears among them.
		for (IMessageLogger.Level level : IMessageLogger.Level.values())
			for (String message : logger.getMessages(level))
				System.out.println(level + ": " + message);
	}
}
