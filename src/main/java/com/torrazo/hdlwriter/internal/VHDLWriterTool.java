/*
 * Turns module descriptions into VHDL text: library/use headers, entity and component declarations
 * with generic and port clauses, architecture framing with generic self-checks, instantiations
 * with generic and port maps, record types, signal declarations and constant assignments. Each
 * clause is first built as rows of string columns, and column widths are then taken from the
 * longest entry. Every row except the last gets a ';' or ',' separator, and the last row is
 * recognised by reference. Signal declarations share two running maximum widths kept on the
 * instance, so their alignment depends on what was declared earlier on the same writer.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.ITerminatedPorts;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.portext.IPortFieldList;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.sopcmodel.util.PortFragmentList;
import com.torrazo.utilities.NameDecorator;
import com.torrazo.utilities.Utilities;

import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * VHDL implementation of the {@link IWriterTool} interface
 */
public final class VHDLWriterTool extends WriterUtils implements IWriterTool {

	/** the comment string for VHDL */
	private static final String COMMENT_STRING = "--";

	/** Inidcator of the longest signal name found so far */
	private int maxSignalNameLength = 1;

	/** Indicator of the longest type found so far */
	private int maxSignalTypeLength = 1;

	/** Creates an instance of the writer connector */
	public VHDLWriterTool() {
	}

	/**
	 * Get the string to indicate a comment
	 * @return the comment string for this language
	 */
	public String getCommentPrefix() {
		return COMMENT_STRING;
	}

	/**
	 * The hasStructure flag is ignored; this writer only ever produces VHDL files.
	 */
	public FileType getFileType(boolean hasStructure) {
		return FileType.VHDL;
	}

	/** @return set of VHDL reserved words */
	public Set<String> getReservedWords() {
		return ReservedWords.vhdlReservedWords;
	}

	/**
	 * Always false. In VHDL a port of mode out cannot be read back inside its own architecture.
	 */
	public boolean canReadFromOutputs() {
		return false;
	}

	/**
	 * Libraries are written first, then packages, each in the iteration order of its set. The
	 * trailing blank line is written only when at least one line was printed.
	 */
	public void writeHeader(Set<String> vhdlLibraries, Set<String> vhdlPackages, PrintStream out) {
		for (String lib : vhdlLibraries) {
			out.println(String.format("library %s;", lib));
		}
		for (String pack : vhdlPackages) {
			out.println(String.format("use %s;", pack));
		}
		if (!vhdlLibraries.isEmpty() || !vhdlPackages.isEmpty()) {
			out.println();
		}
	}

	/**
	 * An entity takes the module's actual generic values (useDefaultParamValues is false). Its
	 * ports come from the sorted port list with '0' defaults rather than from fragments.
	 */
	public void writeEntityDeclaration(ComponentKey key, IModule module, PrintStream out) {
		String name = key.getName();

		out.println(String.format("entity %s is", name)); //$NON-NLS-1$
		writeGenerics(module, "\t", false, out); //$NON-NLS-1$
		out.print(getPorts(module, "\t", false, false)); //$NON-NLS-1$
		out.println(String.format("end entity %s;", name)); //$NON-NLS-1$
		out.println();
	}

	public boolean needComponentDeclaration() {
		return true;
	}

	/**
	 * A component is indented one level deeper than an entity. It uses the generics' default
	 * values and writes ports as their fragments, with inputs defaulting to 'X'.
	 */
	public void writeComponentDeclaration(ComponentKey key, IModule module, PrintStream out) {
		String name = key.getName();

		out.println(String.format("\tcomponent %s is", name)); //$NON-NLS-1$
		writeGenerics(module, "\t\t", true, out); //$NON-NLS-1$
		out.print(getPorts(module, "\t\t", true, true)); //$NON-NLS-1$
		out.println(String.format("\tend component %s;", name)); //$NON-NLS-1$
		out.println();
	}

	/**
	 * Get the port list for this entity
	 * @param module the {@link IModule} to get the entity for
	 * @param indent the indent string
	 * @param defaultValueIsX If True, then inputs default to 'X'.
	 * If False, then inputs default to 0s.
	 * @param writeFragments If True, then the ports are written as their fragments
	 * @return a line seperated string of ports
	 */
	private String getPorts(IModule module, String indent, boolean defaultValueIsX, boolean writeFragments) {
		// The sorted port map decides whether any port clause is written, even in fragment mode.
		// In that mode its contents are not used for the rows themselves.
		Map<PortInfo, String> ports = getSortedPorts(module);
		if (ports.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		List<String[]> lines = new ArrayList<String[]>();
		String[] lastLine = null;
		if (writeFragments) {
			List<IPort> portlist = new ArrayList<IPort>();
			List<IPort> superportlist = new ArrayList<IPort>();
			//Get all the module ports, from the superset if there is one
			IModuleClassSuperset supersetExt = module.getElementClass().getExtension(IModuleClassSuperset.class);
			Collection<IPort> superset = supersetExt != null ? supersetExt.getSupersetPorts() : null;
			// When the module class has a superset, its ports replace the connection-point ports
			// entirely. Terminated ports are appended in either case.
			if (superset != null) {
				portlist.addAll(superset);
				// superportlist remembers which ports came from the superset, so that
				// extractTypeFromPort can be told so below.
				superportlist.addAll(superset);
			} else {
				for (IConnectionPoint icp : WriterUtils.nonNull(module.getConnectionPoints())) {
					portlist.addAll(WriterUtils.nonNull(icp.getPorts()));
				}
			}

			//... and terminated ports now
			ITerminatedPorts termPortsExt = module.getExtension(ITerminatedPorts.class);
			Map<IPort, BigInteger> termPorts = termPortsExt != null ? termPortsExt.getTerminatedValues() : null;
			if (termPorts != null) {
				portlist.addAll(termPorts.keySet());
			}

			// Local holder that accumulates the merged shape of one output port name across every
			// port that contributes to it.
			class fraginfo {
				public int width = 0;
				public String direction = ""; //$NON-NLS-1$
				public String defval = ""; //$NON-NLS-1$
				public String role = ""; //$NON-NLS-1$
				public HDLType type = null;
				public IPort.VhdlType vtype = IPort.VhdlType.STD_LOGIC;
			}
			//order the replacement ports so that they have some repeatability
			Map<String, fraginfo> replaced = new LinkedHashMap<String, fraginfo>();
			for (IPort port : portlist) {
				IPortFragmentList pfl = port.getExtension(IPortFragmentList.class);
				// A port without fragments becomes its own row with its own extracted type. Only
				// non-output ports get a ':=' default.
				if (pfl == null) {
					fraginfo thisfraginfo = new fraginfo();
					thisfraginfo.width = port.getWidth();
					thisfraginfo.direction = getDirectionString(port.getDirection());
					thisfraginfo.role = port.getRole();
					thisfraginfo.type = HDLType.extractTypeFromPort(port, superportlist.contains(port));
					if (port.getDirection() != IPort.Direction.Output) {
						thisfraginfo.defval = ":= " + typeToDefaultValue(port.getVhdlType(), defaultValueIsX);
					}
					replaced.put(port.getName(), thisfraginfo);
				} else {
					//Fragments are processed in reverse order
					for (int i = pfl.getFragmentList().size() - 1; i >= 0; i--) {
						IPortFragmentList.IFragment frag = pfl.getFragmentList().get(i);
						fraginfo thisfraginfo = (replaced.containsKey(frag.getName()) ? replaced.get(frag.getName()) : new fraginfo());

						//size check - width plus lsb is smallest possible size of port - if lsb offset is non-zero, width will not suffice.
						if (thisfraginfo.width < frag.getWidth() + frag.getLsb()) {
							thisfraginfo.width = frag.getWidth() + frag.getLsb();
						}
						thisfraginfo.direction = getDirectionString(port.getDirection());
						thisfraginfo.role = port.getRole();
						thisfraginfo.vtype = frag.getVhdlType();
						if (port.getDirection() != IPort.Direction.Output) {
							thisfraginfo.defval = ":= " + typeToDefaultValue(frag.getVhdlType(), defaultValueIsX);
						}
						replaced.put(frag.getName(), thisfraginfo);
					}
				}
			}
			for (String name : replaced.keySet()) {
				fraginfo thisfraginfo = replaced.get(name);
				// Fragment-built rows have no extracted type, so one is made from the fragment's
				// VHDL type with lsb 0. A width of 0 is raised to 1.
				HDLType type = (thisfraginfo.type == null ? new HDLType(thisfraginfo.vtype, (thisfraginfo.width == 0 ? 1 : thisfraginfo.width), 0) : thisfraginfo.type);
				lastLine = new String[] { name, thisfraginfo.direction, typeToString(type), thisfraginfo.defval, thisfraginfo.role };
				lines.add(lastLine);
			}
		}

		// In the non-fragment path each map value becomes the trailing comment column. A null
		// value selects the short format with no '--'.
		if (!writeFragments) {
			for (Map.Entry<PortInfo, String> entry : ports.entrySet()) {
				PortInfo port = entry.getKey();
				String name = port.getName();
				String dir = getDirectionString(port.getDirection());
				HDLType type = HDLType.extractTypeFromPort(port);
				String typeStr = typeToString(type);

				String defaultStr = ""; //$NON-NLS-1$
				if (port.getDirection() != IPort.Direction.Output) {
					defaultStr = ":= " + typeToDefaultValue(type.getVHDLType(), defaultValueIsX);
				}
				lastLine = new String[] { name, dir, typeStr, defaultStr, entry.getValue() };
				lines.add(lastLine);
			}
		}
		int maxNameLength = maxStringLength(lines, 0);
		int maxDirLength = maxStringLength(lines, 1);
		// The type and default columns get one extra character, which leaves room for the ';'
		// appended after the widths are measured, so the columns stay aligned.
		int maxTypeLength = maxStringLength(lines, 2) + 1;
		int maxDefLength = maxStringLength(lines, 3) + 1;
		// '%%' survives the first format as '%'. For example, widths 5, 3, 21 and 18 give "\t%-5s
		// : %-3s %-21s%-18s" after the indent.
		String shortFormat = String.format(indent + "\t%%-%ds : %%-%ds %%-%ds%%-%ds", //$NON-NLS-1$
				maxNameLength, maxDirLength, maxTypeLength, maxDefLength);
		String longFormat = String.format(indent + "\t%%-%ds : %%-%ds %%-%ds%%-%ds -- %%s", //$NON-NLS-1$
				maxNameLength, maxDirLength, maxTypeLength, maxDefLength);
		StringBuffer buffer = new StringBuffer();
		buffer.append(indent).append("port (\n"); //$NON-NLS-1$
		for (String[] line : lines) {
			// Every row but the final one needs a ';'. It goes on the default when there is one,
			// otherwise on the type, so that it stays directly after the last non-empty column.
			if (line != lastLine) {
				if (line[3].length() > 0) {//defaults array will need a ; to differentiate it from the rest of the line
					line[3] += ';'; // append the ; onto the defaults array
				} else {
					line[2] += ';'; // append the ; onto the type array
				}
			}
			String format = line[4] == null ? shortFormat : longFormat;
			buffer.append(String.format(format, (Object[]) line));

			removeTrailingSpaces(buffer);
			buffer.append('\n');
		}
		buffer.append(indent).append(");\n"); //$NON-NLS-1$
		return buffer.toString();
	}

	/**
	 * Bidir maps to inout, Input to in and Output to out. Any other direction also falls back to
	 * inout.
	 */
	private static String getDirectionString(IPort.Direction portDir) {
		String dir = null;
		switch (portDir) {
		case Bidir:
			dir = "inout"; //$NON-NLS-1$
			break;

		case Input:
			dir = "in"; //$NON-NLS-1$
			break;

		case Output:
			dir = "out"; //$NON-NLS-1$
			break;

		default:
			dir = "inout"; //$NON-NLS-1$
			break;
		}

		return dir;
	}

	/**
	 * Write the generics for this module
	 * @param module - the module to get the generics from
	 * @param indent - the indent spaces
	 * @param useDefaultParamValues If True then write default value of generics as the generic value.
	 * 								If False then write actual module value of generic as the generic value.
	 * @param out - the output stream
	 */
	private static void writeGenerics(IModule module, String indent, boolean useDefaultParamValues, PrintStream out) {
		// When the module has no parameters, no generic clause is written at all.
		List<ParamInfo> params = ParamInfo.makeList(module);
		if (params.isEmpty()) {
			return;
		}

		List<String[]> lines = new ArrayList<String[]>();
		String[] lastLine = null;

		for (ParamInfo param : params) {
			IParameterHDLType.VHDLGenericType paramType = param.getType();
			String paramVhdlType = paramType.toString().toLowerCase();
			// A vector generic's range runs from the simplified width expression minus one down to
			// 0.
			if (paramType == IParameterHDLType.VHDLGenericType.STD_LOGIC_VECTOR) {
				paramVhdlType += String.format("(%s downto 0)", Utilities.simplify(getWidthExpr(module, param), -1)); //$NON-NLS-1$
			}
			String value = getVhdlParamValue(module, param, useDefaultParamValues/* useDefaultValue */);
			lastLine = new String[] { param.getName(), paramVhdlType, value };
			lines.add(lastLine);
		}

		int maxNameLength = maxStringLength(lines, 0);
		int maxTypeLength = maxStringLength(lines, 1);

		StringBuffer buffer = new StringBuffer();
		// Each generic row has the form "name : type := value". The ';' is appended to the value
		// of all rows but the last.
		String formatString = String.format(indent + "\t%%-%ds : %%-%ds := %%s\n", maxNameLength, maxTypeLength);
		buffer.append(indent + "generic (\n");//$NON-NLS-1$
		for (String[] line : lines) {
			if (line != lastLine) {
				line[2] += ";"; //$NON-NLS-1$
			}
			buffer.append(String.format(formatString, (Object[]) line));
		}
		buffer.append(indent + ");\n");//$NON-NLS-1$
		out.print(buffer.toString());
	}

	/**
	 * Write the generic map for the module
	 *
	 * @param module - the module to get the generics from
	 * @param paramExprs The parameter - value mapping
	 * @param out - the stream to write to
	 */
	private static void writeGenericMap(IModule module, Map<String, String> paramExprs, PrintStream out) {
		// An instance of a module without parameters gets no generic map.
		List<ParamInfo> params = ParamInfo.makeList(module);
		if (params.isEmpty()) {
			return;
		}

		if (paramExprs == null) {
			paramExprs = Collections.emptyMap();
		}

		List<String[]> lines = new ArrayList<String[]>();
		String[] lastLine = null;

		for (ParamInfo param : params) {
			String paramName = param.getName();
			String value = paramExprs.get(paramName);
			// A caller-supplied expression wins. Any parameter missing from paramExprs falls back
			// to the module's actual value rather than its default.
			if (value == null) {
				value = getVhdlParamValue(module, param, false /* default */);
			}
			lastLine = new String[] { paramName, value };
			lines.add(lastLine);
		}

		int maxNameLength = maxStringLength(lines, 0);

		StringBuffer buffer = new StringBuffer();
		buffer.append("\t\tgeneric map (\n");//$NON-NLS-1$
		String formatString = String.format("\t\t\t%%-%ds => %%s\n", maxNameLength);
		for (String[] line : lines) {
			if (line != lastLine) {
				line[1] += ",";//$NON-NLS-1$
			}
			buffer.append(String.format(formatString, (Object[]) line));
		}
		// The closing parenthesis has no ';' because the port map continues the same instantiation
		// statement.
		buffer.append("\t\t)\n");//$NON-NLS-1$
		out.print(buffer.toString());
	}

	public void startArchitecture(String name, PrintStream out) {
		out.println(String.format("architecture rtl of %s is", name)); //$NON-NLS-1$
	}

	public void startBeginBody(IModule module, NameDecorator nameDec, PrintStream out) {
		out.println("begin"); //$NON-NLS-1$
		out.println();

		List<ParamInfo> params = ParamInfo.makeList(module);
		// Only parameters marked as affecting generated files get a check. For example, WIDTH with
		// value 8 produces "WIDTH_check : if WIDTH /= 8 generate" around an assertion that fails
		// elaboration whenever the generic supplied by the instantiation differs from the value
		// the file was generated for.
		for (ParamInfo param : params) {
			if (!param.isAffectsGeneratedFiles()) {
				continue;
			}
			String name = param.getName();
			String value = getVhdlParamValue(module, param, false /* default */);
			// The check label is passed through the name decorator so it cannot collide with other
			// names in the architecture.
			String checkName = nameDec.getSafeName(name + "_check", null); //$NON-NLS-1$
			out.println(String.format("\t%s : if %s /= %s generate", checkName, name, value)); //$NON-NLS-1$
			out.println("\t\tassert false report \"Supplied generics do not match expected generics\" severity Failure;"); //$NON-NLS-1$
			out.println("\tend generate;"); //$NON-NLS-1$
			out.println();
		}
	}

	public void endArchitecture(String name, PrintStream out) {
		out.println(String.format("end architecture rtl; -- of %s", name)); //$NON-NLS-1$
	}

	public void writeInstantiation(IModule module, String instanceName,
	        String componentName, Map<String, String> paramExprs, ISignalAssignmentMap wiring, PrintStream out) {
		// The generic map and port map follow the instance header, and the port map supplies the
		// terminating ';'.
		String result = String.format("\t%s : component %s", instanceName, componentName); //$NON-NLS-1$
		out.println(result);
		writeGenericMap(module, paramExprs, out);
		writePortMap(module, wiring, out);
		out.println();
	}

	/**
	 * Write the entity port map
	 * @param module - the module to read
	 * @param wiring - the signal assignments (may be null)
	 * @param out - the output stream
	 */
	private void writePortMap(IModule module, ISignalAssignmentMap wiring, PrintStream out) {
		// Rows are produced per connection point and per port. The used set suppresses later rows
		// whose left-hand side repeats an earlier one.
		Collection<IConnectionPoint> cps = getConnectionPointsWithPorts(module);
		Set<String> used = new HashSet<String>();

		List<String[]> lines = new ArrayList<String[]>();
		// fragmentPorts maps fragment names to their right-hand-side text. Without wiring it is
		// empty.
		Map<String, String> fragmentPorts = wiring != null ? wiring.getPortFragmentInfoForModule(module) : new HashMap<String, String>();
		List<String> finishedFragments = new ArrayList<String>();
		String[] lastLine = null;
		for (IConnectionPoint cp : cps) {
			String cpName = cp.getName() + "."; //$NON-NLS-1$
			for (IPort port : nonNull(cp.getPorts())) {
				String portName = port.getName();
				String lhs = portName;
				String rhs;
				FieldListInfo fieldList = null;
				HdlSignal assignment = null;
				if (wiring != null) {
					assignment = wiring.getSignalAssignment(port);
				}
				// An unassigned port is left open when wiring exists. With no wiring at all, a
				// CONNECTED_TO_<port> placeholder is written instead.
				if (assignment == null) {
					rhs = "open"; //$NON-NLS-1$
					if (wiring == null) { // check for existence of wiring input
						rhs = "CONNECTED_TO_" + portName; //$NON-NLS-1$
					}
				} else {
					// For a fragmented port, each fragment is mapped separately. finishedFragments
					// is shared across all ports, so a fragment shared by several ports is mapped
					// only once. The continue skips the used-name check and leaves the
					// connection-point name in place for the next port.
					IPortFragmentList ipfl = port.getExtension(IPortFragmentList.class);
					if (ipfl != null) {
						for (IPortFragmentList.IFragment frag : ipfl.getFragmentList()) {
							if (finishedFragments.contains(frag.getName())) {
								continue;
							}
							//write replacement here
							if (assignment.hasConstantValue()) {
								BigInteger constant = assignment.getConstantValue(assignment.isPortInverted(port));
								rhs = constantValue(constant, port.getVhdlType(), frag.getWidth());
							} else {
								rhs = fragmentPorts.get(frag.getName());
							}

							// The right-hand side may encode several pieces as "index#name" pairs
							// joined by "##", and each piece becomes its own row. When the name
							// holds a range, the fragment slice covers the whole fragment width
							// from that index, so index 4 with width 8 gives frag(11 downto 4).
							// Otherwise a single bit is used: frag(index) for a one-bit fragment,
							// or frag(index downto index) for a wider one.
							if (rhs.contains("#")) { //$NON-NLS-1$
								String[] assns = rhs.split("##"); //$NON-NLS-1$
								for (String assn : assns) {
									String[] pair = assn.split("#"); //$NON-NLS-1$
									String index = pair[0];
									String name = pair[1];
									if (name.contains(" downto ")) { //$NON-NLS-1$
										int lb = Integer.parseInt(index);
										int hb = frag.getWidth() + lb - 1;
										lastLine = new String[] { frag.getName() + "(" + hb + " downto " + lb + ")", name, cpName, port.getRole() }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									} else {
										if (frag.getWidth() == 1) {
											lastLine = new String[] { frag.getName() + "(" + index + ")", name, cpName, port.getRole() }; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$

										} else {
											lastLine = new String[] { frag.getName() + "(" + index + " downto " + index + ")", name, cpName, port.getRole() }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										}
									}
									lines.add(lastLine);
								}
							} else {
								lastLine = new String[] { frag.getName(), rhs, cpName, port.getRole() };
								lines.add(lastLine);
							}
							finishedFragments.add(frag.getName());
						}
						continue;
					}
					// For an unfragmented port, a constant is sized to the full port width and
					// honours any inversion of the port.
					if (assignment.hasConstantValue()) {
						BigInteger constant = assignment.getConstantValue(assignment.isPortInverted(port));
						rhs = constantValue(constant, port.getVhdlType(), port.getWidth());
					} else {
						rhs = assignment.getHDLName();

						HDLType lhsType = HDLType.extractTypeFromPort(port, false);
						HDLType rhsType = assignment.getHDLType();

						// A non-null field list means the signal is a record. Further down, the
						// port is then split into one slice per field.
						fieldList = rhsType.getFieldList();
						//When a std_logic is connected to a thin vector, the vector side is indexed
						//at its lower bound to access a single bit
						if (lhsType.getVHDLType() == IPort.VhdlType.STD_LOGIC && rhsType.isThinVector()) {
							rhs += "(" + rhsType.getLowerBound() + ")";
						} else if (rhsType.getVHDLType() == IPort.VhdlType.STD_LOGIC && lhsType.isThinVector()) {
							lhs += "(" + lhsType.getLowerBound() + ")";
						}

					}
					// Outputs and bidirectional ports drive the signal they are mapped to, so it
					// is recorded as driven.
					if (port.getDirection() == IPort.Direction.Output || port.getDirection() == IPort.Direction.Bidir) {
						assignment.markAsDriven();
					}
				}

				if (used.contains(lhs)) {
					continue; // Only the first occurrence of lhs is useful
				}
				used.add(lhs);

				if (fieldList == null) {
					lastLine = new String[] { lhs, rhs, cpName, port.getRole() };
					lines.add(lastLine);
				} else {
					// Slices are taken from the most significant field down, starting at the
					// record signal's total width. For example, width 8 with fields a(3) then b(5)
					// gives lhs(7 downto 5) => rhs.a and lhs(4 downto 0) => rhs.b. A one-bit field
					// uses lhs(n). Only the first slice carries the connection-point name and
					// role.
					boolean first = true;
					int lsb = assignment.getHDLType().getWidth();
					List<IPortFieldList.Field> fields = fieldList.getFieldsMsbFirst();

					for (IPortFieldList.Field field : fields) {
						int msb = lsb - 1;
						lsb -= field.getWidth();

						String lhsSlice;
						if (lsb == msb) {
							lhsSlice = String.format("%s(%d)", lhs, lsb);
						} else {
							lhsSlice = String.format("%s(%d downto %d)", lhs, msb, lsb);
						}

						String rhsSlice = String.format("%s.%s", rhs, field.getName());
						if (first) {
							lastLine = new String[] { lhsSlice, rhsSlice, cpName, port.getRole() };
							first = false;
						} else {
							lastLine = new String[] { lhsSlice, rhsSlice, "", "" };
						}
						lines.add(lastLine);
					}
				}
				cpName = "."; // Connection point name only printed on first line for a port
			}
		}
		// The connection-point column width is measured before the terminated rows are added, so
		// their longer comment text does not widen the right-aligned column.
		int cpNameLength = maxStringLength(lines, 2);

		// Terminated ports are appended after all connected ports. An output, or an entry with no
		// value, is left open. Any other terminated port is tied to a binary literal of the port's
		// width.
		ITerminatedPorts termPortsExt = module.getExtension(ITerminatedPorts.class);
		Map<IPort, BigInteger> termPorts = termPortsExt != null ? termPortsExt.getTerminatedValues() : null;
		if (termPorts != null) {
			String terminatedComment = Msgs.TERMINATED.toString();
			for (Map.Entry<IPort, BigInteger> entry : termPorts.entrySet()) {
				IPort port = entry.getKey();
				String lhs = port.getName();
				String rhs = "open";
				BigInteger value = entry.getValue();
				if (value != null && port.getDirection() != IPort.Direction.Output) {
					rhs = constantValue(value, port.getVhdlType(), port.getWidth());
				}
				lastLine = new String[] { lhs, rhs, terminatedComment, "" };
				lines.add(lastLine);
			}
		}

		int portNameLength = maxStringLength(lines, 0);
		int signalNameLength = maxStringLength(lines, 1);

		// The signal column is one character wider to make room for the ',' appended below. The
		// connection-point name is right-justified, and the role follows it directly.
		String longFormat = String.format("\t\t\t%%-%ds => %%-%ds -- %%%ds%%s", //$NON-NLS-1$
		        portNameLength, signalNameLength + 1, cpNameLength);
		StringBuffer buffer = new StringBuffer();
		buffer.append("\t\tport map (\n"); //$NON-NLS-1$
		for (String[] line : lines) {
			// Commas separate all map entries except the last one.
			if (line != lastLine) {
				line[1] += ","; //$NON-NLS-1$
			}
			buffer.append(String.format(longFormat, (Object[]) line));

			// This obliterates trailing spaces. e.g. the gap after the assignment "ram1_ext_data => port_ExtRam.data,"

			int len = buffer.length();
			while (len > 0 && Character.isSpaceChar(buffer.charAt(len - 1))) {
				--len;
			}
			buffer.setLength(len);

			buffer.append('\n');
		}
		buffer.append("\t\t);\n"); //$NON-NLS-1$
		out.print(buffer.toString());
	}

	/**
	 * VHDL reports no port priorities as invertable, so the returned set is always empty.
	 */
	public Set<EPortPriority> getInvertablePorts() {
		return Collections.<EPortPriority> emptySet();
	}

	/**
	 * A null comment writes nothing. Embedded newlines continue the comment, so "a\nb" becomes the
	 * two lines "-- a" and "-- b".
	 */
	public void writeComment(String comment, PrintStream out) {
		if (comment != null) {
			String hdlcomment = comment.replace("\n", "\n-- ");
			out.println("-- " + hdlcomment); //$NON-NLS-1$
		}
	}

	/**
	 * Field names are padded to the longest one, with a minimum of 1. A one-bit field becomes
	 * std_logic; wider fields become vectors based at 0.
	 */
	public void writeRecordDefinition(String name, FieldListInfo fl, PrintStream out) {
		out.println(String.format("\ttype %s is record", name));

		int maxNameLength = 1;
		List<IPortFieldList.Field> fields = fl.getFieldsMsbFirst();
		for (IPortFieldList.Field field : fields) {
			maxNameLength = Math.max(maxNameLength, field.getName().length());
		}

		String format = String.format("\t\t%%-%ds : %%s;", maxNameLength);
		for (IPortFieldList.Field field : fields) {
			String fieldName = field.getName();
			int width = field.getWidth();
			HDLType type = new HDLType(width == 1 ? IPort.VhdlType.STD_LOGIC : IPort.VhdlType.STD_LOGIC_VECTOR, width, 0);
			String fieldType = typeToString(type);
			out.println(String.format(format, fieldName, fieldType));
		}
		out.println(String.format("\tend record %s;", name));
		out.println();
	}

	/**
	 * The padding widths only ever grow across calls on this instance. Later declarations may
	 * therefore align differently from earlier ones, which are never rewritten. The ';' is counted
	 * as part of the type column so the comment follows it immediately.
	 */
	public void writeSignalDeclaration(String name, HDLType hdlType, String comment, PrintStream out) {

		comment = comment != null ? (" -- " + comment) : "";
		String type = typeToString(hdlType) + ";";

		this.maxSignalNameLength = Math.max(this.maxSignalNameLength, name.length());
		this.maxSignalTypeLength = Math.max(this.maxSignalTypeLength, type.length());

		String formatString = String.format("\tsignal %%-%ds : %%-%ds%%s", this.maxSignalNameLength, this.maxSignalTypeLength);
		out.println(String.format(formatString, name, type, comment));
	}

	/**
	 * Get the VHDL type from the {@link HDLType}
	 */
	private static String typeToString(HDLType type) {
		// A named type, for example a record type, is written by its name. Otherwise it becomes
		// std_logic or std_logic_vector(upper downto lower), and any other kind yields the literal
		// text "error".
		String name = type.getName();
		if (name != null) {
			return name;
		}
		switch (type.getVHDLType()) {
		case STD_LOGIC:
			return IPort.VhdlType.STD_LOGIC.toString().toLowerCase();

		case STD_LOGIC_VECTOR:
			return String.format("%s(%s downto %d)", type.getVHDLType().toString().toLowerCase(), type.getUpperBound(), type.getLowerBound());

		default:
			return "error";
		}
	}

	/**
	 * Inputs default to 'X' or '0'. A vector uses the aggregate "(others => ...)" so the default
	 * fits any width.
	 */
	private static String typeToDefaultValue(IPort.VhdlType type, boolean defaultValueIsX) {
		final String bitValue = defaultValueIsX ? "'X'" : "'0'";
		switch (type) {
		case STD_LOGIC:
			return bitValue;
		case STD_LOGIC_VECTOR:
			return String.format("(others => %s)", bitValue);
		default:
			return "error";
		}
	}

	public void writeSignalConstantAssignment(String signal, HDLType type, BigInteger constant, PrintStream out) {
		// The constant is rendered as a binary literal sized to the type's width before being
		// assigned.
		String value = constantValue(constant, type.getVHDLType(), type.getWidth());
		writeSignalConstantAssignment(signal, value, out);
	}

	public void writeSignalConstantAssignment(String signal, String constant, PrintStream out) {
		out.println(String.format("\t%s <= %s;", signal, constant));
		out.println();
	}

	public String getFragmentSignal(String signal, int width, int lsb, IPort.VhdlType sourceType, IPort.VhdlType destType) {
		/** Check if source is std_logic_vector, and destination std_logic
		 * In which case we will want to only take a single bit e.g.
		*        DataPort => FlipPortData(0)
		*   instead of
		*        DataPort => FlipPortData
		*    or FlipPortData(0 downto 0)
		* Both of which cause shape mismatch errors
		**/
		if (sourceType == IPort.VhdlType.STD_LOGIC_VECTOR && destType == IPort.VhdlType.STD_LOGIC) {
			return String.format("%s(%d)", signal, lsb);
		}
		// Otherwise a full slice is taken. For example, signal s with width 4 at lsb 2 gives s(5
		// downto 2).
		return String.format("%s(%d downto %d)", signal, lsb + width - 1, lsb);
	}

	public String getFragmentSignal(String signal, int width, int lsb, int portWidth, boolean noindex) {
		// With noindex set, the bare signal name is returned and the width and lsb are not used.
		if (noindex) {
			return String.format("%s", signal);
		}
		return String.format("%s(%d downto %d)", signal, lsb + width - 1, lsb);
	}

	public String getConcatenation(String first, String last) {
		// '&' is VHDL concatenation, so the operands are joined most significant first.
		return first + " & " + last;
	}

	/**
	 * Create the VHDL string for a {@link HdlSignal} that may have field-list attached
	 * @param signal the signal to process
	 * @return the VHDL string for this definition
	 */
	public String getFragmentString(HdlSignal signal) {
		// A missing signal is written as the text "0".
		if (signal == null) {
			return "0";
		}
		if (signal.getDriver() != null && signal.getDriver() instanceof HDLPort) {

			HDLPort driver = (HDLPort) signal.getDriver();
			IPortFragmentList ipfl = driver.getFragments();
			// A fragment list equal to a single fragment covering the whole port means the port is
			// not split, so the plain signal name is used. A port that is not a driver also keeps
			// the plain name.
			if (ipfl.equals(PortFragmentList.create(driver.getPortName(), driver.getPortWidth()))) {
				return signal.getHDLName();
			}

			if (!driver.getPriority().isDriver()) {
				return signal.getHDLName();
			}
			String modulename = driver.getInstanceName();
			String signalname = "";
			// Otherwise the result concatenates "<instance>_<fragment>" slices in fragment-list
			// order. A vector fragment feeding a std_logic port contributes a single bit.
			for (int i = 0; i < ipfl.getFragmentList().size(); i++) {
				IPortFragmentList.IFragment frag = ipfl.getFragmentList().get(i);
				IPort.VhdlType fragType = frag.getVhdlType();
				IPort.VhdlType portType = driver.getHdlType().getVHDLType();
				signalname += getFragmentSignal(modulename + "_" + frag.getName(), frag.getWidth(), frag.getLsb(), fragType, portType);
				if (i != (ipfl.getFragmentList().size() - 1)) {
					signalname += " & ";
				}
			}

			return signalname;
		}
		return signal.getHDLName();
	}

	/**
	 * Get the VHDL value of a parameter
	 * @param module the {@link IModule}
	 * @param param the parameter to get the value of
	 * @param useDefault If True, then the default value is used, otherwise the module value.
	 * @return a string containing the value
	 */
	private static String getVhdlParamValue(IModule module, ParamInfo param, boolean useDefault) {
		IParameterHDLType.VHDLGenericType paramType = param.getType();
		String paramName = param.getName();
		String value = null;

		// Numeric kinds are written as decimal, BOOLEAN as true or false, and STD_LOGIC as '1' or
		// '0' taken from a Boolean value. Vectors become a binary literal of the evaluated width,
		// and strings are quoted. Any kind not listed leaves the result null.
		switch (paramType) {
		case NATURAL:
		case INTEGER:
		case POSITIVE:
			value = getModuleValue(module, param, BigInteger.class, useDefault).toString();
			break;
		case BOOLEAN:
			value = (getModuleValue(module, param, Boolean.class, useDefault)) ? "true" : "false";
			break;
		case STD_LOGIC:
			value = (getModuleValue(module, param, Boolean.class, useDefault)) ? "'1'" : "'0'";
			break;
		case STD_LOGIC_VECTOR:
			BigInteger intVal = getModuleValue(module, param, BigInteger.class, useDefault);
			int width = evalWidthExpr(module, param);
			value = constantValue(intVal, IPort.VhdlType.STD_LOGIC_VECTOR, width);
			break;
		case STRING:
			if (!useDefault) {
				value = module.getValueString(paramName);
			} else {
				value = param.getDefaultValueString();
			}
			value = quoteString(value);
			break;
		}

		return value;
	}

	/** Convert a string to a quoted string with internal quotes doubled correctly */
	static String quoteString(String value) {
		// A null value is treated as empty. Each embedded quote is doubled, so a"b becomes "a""b".
		value = Utilities.nonNull(value);
		return '\"' + value.replaceAll("\"", "\"\"") + '\"';
	}

	/** Convert a constant value and vhdlType into a VHDL constant with a specific width */
	static String constantValue(BigInteger constant, IPort.VhdlType vhdlType, int width) {
		// A negative width is treated as zero.
		if (width < 0) {
			width = 0;
		}

		// std_logic literals use single quotes, while vector literals use double quotes.
		final char quote = (vhdlType == IPort.VhdlType.STD_LOGIC ? '\'' : '\"');
		StringBuffer sb = new StringBuffer(width + 8);
		sb.append(quote);

		// The value is written in binary. If it is too long, only the low width bits are kept; if
		// it is shorter, zeros are padded on the left. For example, 5 at width 4 gives "0101", and
		// 19 (10011) at width 4 gives "0011".
		String value = constant.toString(2);
		if (value.length() > width) {
			value = value.substring(value.length() - width);
		} else if (value.length() < width) {
			for (int i = value.length(); i < width; i++) {
				sb.append('0');
			}
		}

		sb.append(value);
		sb.append(quote);

		return sb.toString();
	}

	/**
	 * Prefix placed before an expression to invert it; the trailing space separates it from the
	 * operand.
	 */
	public String getInversion() {
		return "not ";
	}
}
