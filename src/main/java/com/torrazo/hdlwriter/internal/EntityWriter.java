/*
 * Writes one HDL source file, in VHDL or Verilog, for a module whose content is a system of child
 * modules and the connections between them. A writer first collects state: exported border ports,
 * each connection as a signal in the WiringManager, children that collapse to plain wires or
 * constants, inline HDL text, instances and the component declarations they share. writeHDL then
 * reads those collections to print the header, declarations, instances and signal assignments in
 * one pass. Connections must be added before children are reduced, and children must be added
 * before their fragment ports are gathered. Components that share a module name but have different
 * keys are renamed as variations, and after the main file is closed each variation is written to
 * its own file by a nested writer.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterface.moduleext.IModuleVhdlIncludes;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.etcprivate.IModuleGenerateInline;
import com.torrazo.entityinterfaces.etcprivate.IModuleGetDirectConstants;
import com.torrazo.entityinterfaces.etcprivate.IModuleSystemComment;
import com.torrazo.entityinterfaces.etcprivate.moduleext.simulation.IModuleGetDirectPaths;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.hdlwriter.EntityHdlOptions;
import com.torrazo.hdlwriter.EntityWritingException;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.NameDecorator;
import com.torrazo.utilities.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityWriter 
{
	/**
	 * Printed in place of a module, connection point or port name that is null, so message text
	 * can still be formatted.
	 */
	private static final String NULL_STRING = "(null)";

	/**
	 * Connection type matched case-insensitively in addConnection; a connection of this type joins
	 * exactly one start port to one end port, chosen by the roles stored in the two values named
	 * below.
	 */
	public static final String PRIMITIVE_NAME = "primitive";
	public static final String PRIMITIVE_STARTROLE = "startrole";
	public static final String PRIMITIVE_ENDROLE = "endrole";
	
	/**
	 * The extension for each file type is appended to the output name, so a VHDL file named "top"
	 * becomes "top.vhd".
	 */
	public static final Map<FileType, String> typeToExt = new HashMap<FileType, String>();
	
	static {
		typeToExt.put(FileType.VHDL, ".vhd");
		typeToExt.put(FileType.VERILOG, ".v");
		typeToExt.put(FileType.SYSTEM_VERILOG, ".sv");
	}
	
	/**
	 * Output stream that drops every byte; writeHDL prints the signal declarations here once
	 * before printing them to the real file.
	 */
	private static final PrintStream discard = new PrintStream(new OutputStream() {
		public void write(int b) throws IOException {}
	});
	
	/**
	 * Only SYNTH_VHDL selects the VHDL tool; every other purpose gets the Verilog tool.
	 */
	private IModuleGenerateFileSets.EFilesetPurpose purpose;
	private EntityHdlOptions options;
	private final IGenerateCallbacks link;
	private final IMessageLogger logger;
	
	/**
	 * Chosen once in the constructor from the purpose; it decides the syntax, the file type,
	 * whether component declarations are needed and whether outputs can be read.
	 */
	private final IWriterTool writerTool;
	/**
	 * The same decorator is given to the WiringManager and used for instance names, and it starts
	 * out holding the chosen language's reserved words.
	 */
	private final NameDecorator nameDec;
	private final WiringManager wiring;
	
	/**
	 * Set at the start of writeHDLInternal; the entity declaration, the per-child comments and
	 * every warning or error message depend on it.
	 */
	private IModule systemModule;

	/**
	 * A new writer is built for each call because the collections filled while writing are never
	 * cleared.
	 */
	public static void writeHDL(String name, IModule module, IModuleSystem2 system, EntityHdlOptions options, IGenerateCallbacks link, IMessageLogger logger, OutputStream out) throws EntityWritingException, IOException
	{
		EntityWriter writer = new EntityWriter(options, link, logger);
		writer.writeHDLInternal(name, module, system, out);
	}

	/**
	 * For a legacy variation the outer module is a copy with no parameters and no terminated
	 * ports; otherwise the module itself is used for both the outer module and the inner system.
	 */
	public static void writeVariation(String name, IModule module, EntityHdlOptions options, IGenerateCallbacks link, IMessageLogger logger, OutputStream out, boolean forLegacy) 
			throws EntityWritingException, IOException 
	{
		// Make changes to the wrapper module
		EntityWriter writer = new EntityWriter(options, link, logger);
		IModule outerModule = module;
		if (forLegacy) {
			Set<ModifiedModule.Change> changes = EnumSet.of(ModifiedModule.Change.NO_PARAMS, ModifiedModule.Change.NO_TERMINATED_PORTS);
			outerModule = ModifiedModule.create(module, changes);
		}

		// The flag given to VarSystem is the inverse of forLegacy.
		IModuleSystem2 innerModule = new VarSystem(outerModule, module, !forLegacy);
		writer.writeHDLInternal(name, outerModule, innerModule, out);
	}
	
	/**
	 * The callbacks link is null here, so only steps that never use link can be run with this
	 * writer.
	 */
	static EntityWriter createForTest(MessageLogger logger)
	{
		EntityHdlOptions options = new EntityHdlOptions(IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VHDL);
		return new EntityWriter(options, null, logger); 
	}
	
	/**
	 * Reserved words are registered with the decorator before the WiringManager receives it; the
	 * IEEE library and its two packages go in first, so the header lists them ahead of any package
	 * a module adds.
	 */
	private EntityWriter(EntityHdlOptions options, IGenerateCallbacks link, IMessageLogger logger)
	{
		this.purpose = options.getSynthPurpose();
		this.options = options;		
		this.link = link;
		this.logger = logger;
		
		boolean isVhdl = isVhdlPurpose();
		this.writerTool = isVhdl ? new VHDLWriterTool() : new VerilogWriterTool();
		nameDec = new NameDecorator();
		for (String reservedWord : writerTool.getReservedWords()) {
			nameDec.avoidName(reservedWord);
		}
		wiring = new WiringManager(nameDec);
		vhdlLibraries.add("IEEE");
		vhdlPackages.add("IEEE.std_logic_1164.all");
		vhdlPackages.add("IEEE.numeric_std.all");
	}
	
	private boolean isVhdlPurpose()
	{
		return purpose == IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VHDL;
	}
	
	/**
	 * Steps run in a fixed order: top-level includes, port export, connections, reduction,
	 * internal and inverted copies, instances, fragment ports, dangling-signal cleanup, output,
	 * then variations.
	 */
	private void writeHDLInternal(String name, IModule newSystemModule, IModuleSystem2 system, OutputStream out) throws EntityWritingException, IOException
	{
		this.systemModule = newSystemModule;
		
		IModuleVhdlIncludes vhdlIncludes = newSystemModule.getExtension(IModuleVhdlIncludes.class);
		if (vhdlIncludes != null)				
			addVhdlIncludes(vhdlIncludes);
		
		List<IConnectionPoint> borderPoints = newSystemModule.getConnectionPoints();
		// Border ports are exported before any connection is added, so each connection can find
		// the exported signal of a border port.
		exportTopLevelPorts(borderPoints, system.getBorderConnectionPointMap());
		Collection<IConnection> conns = system.getConnections();		
		Collection<IModule> sysModules = system.getModules();

		IModuleSystemParamExprs exprsExt = null;
		if (system instanceof IModuleSystemParamExprs)
			exprsExt = (IModuleSystemParamExprs)system;		
		
		// A copy of the system's modules, because the inverted-copy modules made below are
		// appended to it.
		List<IModule> modules = new ArrayList<IModule>(sysModules);
		for (IConnection connection : conns) 
			addConnection(connection);

		// Modules are reduced only after the connections have been added
		Set<IModule> removedModules = new HashSet<IModule>();
		for (IModule child : modules) {
			if (reduceModuleToWiresOrConstants(child))
				removedModules.add(child);
		}			
		
		// For a language whose outputs cannot be read back inside the body, the wiring adds
		// internal copies of those signals.
		if (!writerTool.canReadFromOutputs()  ) 
			wiring.addInternalCopiesOfSignalsIfNeeded();

		Set<EPortPriority> invertablePorts = writerTool.getInvertablePorts();		
		// Modules that produce inverted copies come back from the wiring and are added like any
		// other child, so they are instantiated too.
		modules.addAll(wiring.addInvertedCopiesOfSignalsIfNeeded(invertablePorts));

		for(IModule child : modules) {
			if(!removedModules.contains(child) )
				addModule(child);						
		}

		// Runs only after every child has been added, as a separate loop from the one above.
		for (IModule child : modules) {
			if (!removedModules.contains(child))
				wiring.gatherFragmentPorts(child, writerTool);
		}
		
		wiring.removeDanglingSignals();

		// True only for Verilog; it is passed through to the structure search.
		boolean indirectBug = (!isVhdlPurpose());
		boolean hasStructure = wiring.lookForSignalsWithStructure(indirectBug);

		// Variation names must be settled before writing, because instances and declarations use
		// the renamed keys.
		if(writerTool.needComponentDeclaration())
			createVariationFilesIfNecessary(name);

		FileType fileType = writerTool.getFileType(hasStructure);
		String leafName = name + typeToExt.get(fileType);
		
		// When no stream is given, link opens one for the leaf name; the nested variation writers
		// always pass null, so they always go through link.
		if (out == null)
			out = link.getOutputStream(leafName, fileType, IGenerateCallbacks.FileCategory.FILESET);		
		
		// The stream is closed even when writing throws.
		try {
			writeHDL(name, leafName, modules, exprsExt, out);
		}
		finally {
			out.close();
		}

		// Each variation is written by a new writer, and its own name conflicts can lead to more
		// files.
		for(Map.Entry<String, IModule> entry : variations.entrySet()) {
			writeVariation(entry.getKey(), entry.getValue(), options, link, logger, null, false);
		}
	}
	

	/**
	 * Registers a child for output: an inlined child only stores its text, while any other child
	 * is recorded with its component key, a safe instance name and whether its HDL parameters are
	 * used.
	 */
	private void addModule(IModule child) 
	{
		if (child.hasExtension(IModuleVhdlIncludes.class)) {
			IModuleVhdlIncludes vhdlIncludes = child.getExtension(IModuleVhdlIncludes.class);
			if (vhdlIncludes != null)
				addVhdlIncludes(vhdlIncludes);
		}		
		
		if (inlineModuleIfPossible(child))
			return;
		
		// link is consulted only for children that were not inlined.
		IGenerateCallbacks.IInstantiationInfo info = link.triggerChildInstantiation(child, writerTool.getFileType(false));
		
		ComponentKey key;
		String safeInstanceName;
		boolean useHdlParams;
		
		String childModuleName;
		// Only the newer info type can turn HDL parameters off; with the older type, parameters
		// are always used.
		if (info instanceof IModuleGenerateFileSets2.IInstantiationInfo2) {
			IModuleGenerateFileSets2.IInstantiationInfo2 info2 = (IModuleGenerateFileSets2.IInstantiationInfo2) info;
			childModuleName = info2.getName();
			useHdlParams = info2.getUseHdlParams();			
		}
		else {
			childModuleName = info.getChildModuleName();			
			useHdlParams = true;
		}

		// The map entry stays keyed by the child's raw name, and writeHDL looks it up by that
		// name.
		key = ComponentKey.create(childModuleName, child);
		safeInstanceName = nameDec.getSafeName(child.getName(), "inst");
		instantiated.put(child.getName(), new InstanceInfo(key, safeInstanceName, useHdlParams));

		if(writerTool.needComponentDeclaration()) {
			// Children with equal keys share one list and so get a single component declaration.
			List<IModule> sameDec = components.get(key);
			if(sameDec==null)
				components.put(key,sameDec=new ArrayList<IModule>());
			sameDec.add(child);
		}
	}
	
	/**
	 * A null collection is ignored; the linked sets drop duplicates and keep the order in which
	 * names were first added.
	 */
	private void addVhdlIncludes(IModuleVhdlIncludes vhdlIncludes) 
	{
		Collection<String> requiredPackages = vhdlIncludes.getRequiredPackages();
		if (requiredPackages != null) 
			vhdlPackages.addAll(requiredPackages);
		
		Collection<String> requiredLibraries = vhdlIncludes.getRequiredLibraries();
		if (requiredLibraries != null) 
			vhdlLibraries.addAll(requiredLibraries);
	}

	/**
	 * Returns true when every output of the child is either a constant or part of a direct path;
	 * the child is then replaced by constants on its signals and merged signals. For example,
	 * outputs {a, b} with constants {a} and direct groups [[x, b]] qualify if x is a port, but
	 * adding b to the constants would fail.
	 */
	private boolean reduceModuleToWiresOrConstants(IModule child) 
	{
		IModuleGetDirectConstants constantExt 	    = child.getExtension(IModuleGetDirectConstants.class);
		Map<String, BigInteger> constants 	    	= constantExt != null ? constantExt.getDirectConstants() : null;
		constants 									= Utilities.nonNull(constants);
		
		IModuleGetDirectPaths pathExt 	    		= child.getExtension(IModuleGetDirectPaths.class);
		Collection<Collection<String>> directGroups = pathExt != null ? pathExt.getDirectPaths() : null;		
		directGroups 								= Utilities.nonNull(directGroups);		

		
		// A child with neither constants nor direct paths is instantiated normally.
		if (constants.isEmpty() && directGroups.isEmpty())
			return false;
		
		Map<String, IPort> allOutputs = findAllPortsWithDirs(child, IPort.Direction.Output);
		Set<String> allDirect = new HashSet<String>();
		for(Collection<String> group : directGroups) 
			allDirect.addAll(group);
		
		// Every output must be either a constant or a direct path, but not both
		for(String portName : allOutputs.keySet()) 	{
			// The check fails when a port is both a constant and direct, and also when it is
			// neither.
			if (constants.containsKey(portName) == allDirect.contains(portName))
				return false;
		}
		
		Map<String, IPort> allPorts = findAllPortsWithDirs(child);				
		
		//we cannot reduce if any of the ports are not in the children
		for(String portName : constants.keySet()) 
			if (!allOutputs.containsKey(portName))
				return false;
		// Names in direct groups may be ports of any direction, so after this check every lookup
		// in allPorts made below finds a port.
		for(String portName : allDirect) 
			if (!allPorts.containsKey(portName))
				return false;
		
		// Starts as every port; ports that become constants are taken out, and the ports left are
		// detached from their signals below.
		Map<String, IPort> portsToRemove = findAllPortsWithDirs(child);
		for(Map.Entry<String, BigInteger> entry : constants.entrySet()) {
			IPort port = allPorts.get(entry.getKey());
			BigInteger constant = entry.getValue();
			
			HDLType type = HDLType.extractTypeFromPort(port,false);  
			HdlSignal constantSignal = wiring.getSignalAssignment(port);
			// A constant is attached only when the port already has a signal; otherwise the port
			// stays in portsToRemove, and the loop below finds no signal for it either.
			if(constantSignal!=null) {
				portsToRemove.remove(port.getName());
				constantSignal.addConnectedPort(ConstantHDLPort.create(constant, type));
			}			
		}		
		
		for(IPort port : portsToRemove.values()) {
			HdlSignal constantSignal = wiring.getSignalAssignment(port);
			if(constantSignal!=null) 
				constantSignal.removeConnectedPort(HDLPort.createInternal(port, null, false, false));				
		}		
		
		// One list is reused: it is cleared for each group and filled with that group's ports
		// before their signals are merged.
		List<IPort> mergePorts = new ArrayList<IPort>();
		for (Collection<String> group : directGroups) {
			mergePorts.clear();
			for(String portName : group) 
				mergePorts.add(allPorts.get(portName));
			
			wiring.mergeSignals(mergePorts);			
		}

		// writeHDL skips the names in this list when it prints the body.
		ignoreModules.add(child.getName());
		
		return true;
	}
	
	/**
	 * With no directions given, ports of every direction are returned. Results are keyed by port
	 * name, so when two connection points have a port with the same name, the later one wins.
	 */
	private Map<String, IPort> findAllPortsWithDirs(IModule module, IPort.Direction ... dirs) 
	{
		Set<IPort.Direction> dirSet;
		if (dirs.length == 0)
			dirSet = EnumSet.allOf(IPort.Direction.class);
		else
			dirSet = EnumSet.of(dirs[0], dirs);
		
		Map<String, IPort> allOutputs = new HashMap<String, IPort>();
		for(IConnectionPoint cp : module.getConnectionPoints()) {
			for(IPort port : cp.getPorts()) {
				if (dirSet.contains(port.getDirection()))
					allOutputs.put(port.getName(), port);
			}
		}
		return allOutputs;
	}

	
	
	/**
	 * The child writes its HDL into a buffer through a helper that puts the child name and an
	 * underscore in front of local signal names; if the child declines, the text is dropped and
	 * the child is instantiated instead.
	 */
	private boolean inlineModuleIfPossible(IModule child) 
	{
		if(child.hasExtension(IModuleGenerateInline.class)) {
			IModuleGenerateInline inliner = child.getExtension(IModuleGenerateInline.class);
			StringWriter inlineText = new StringWriter();
			PrintWriter writer = new PrintWriter(inlineText);
			IModuleGenerateInline.WriterHelper helper = new WriterHelperImpl(wiring, child.getName()+"_");
			boolean canInline = inliner.writeInlineHDL(writer, writerTool.getFileType(false), helper);
			if(canInline) {
				writer.close();
				inlinedModules.put(child.getName(), inlineText.toString());
				return true;
			}
		}
		return false;		
	}
	
	
	/**
	 * Groups component keys by module name; every key in a group of two or more gets a variation
	 * name, and its first child is stored to be written as a separate file. For example, output
	 * "top" with children "a" and "b" whose distinct keys share one name gives variations "top_a"
	 * and "top_b".
	 */
	private void createVariationFilesIfNecessary(String outputName)
	{
		// Put keys into buckets on their module name in order to detect name conflicts
		Map<String, Collection<ComponentKey>> keysByName = new HashMap<String, Collection<ComponentKey>>();
		for(ComponentKey key : components.keySet()) {
			Collection<ComponentKey> keys = keysByName.get(key.getName());
			if(keys==null) {
				keys = new ArrayList<ComponentKey>();
				keysByName.put(key.getName(), keys);
			}
			keys.add(key);
		}

		// A new decorator, so the variation names are made unique only among themselves.
		NameDecorator dec = new NameDecorator();

		// If there is more than 1 key for that name, it has conflicts and needs variations created
		for(Collection<ComponentKey> keys : keysByName.values()) {
			if(keys.size()>=2) {
				for(ComponentKey key : keys) {
					List<IModule> children = components.get(key);
					IModule firstChild = children.get(0);
					String variationName = dec.getSafeName(outputName + "_" + firstChild.getName(), null);
					// The entry is taken out before the key is changed and put back afterwards, so
					// the map never holds a key that changed while stored; the entry then moves to
					// the end of the iteration order.
					components.remove(key);				
					key.setVariationName(variationName);
					components.put(key, children);

					for(IModule child : children) {
						// Every instance that shared the old key is pointed at the renamed key.
						instantiated.get(child.getName()).setKey(key);
					}

					variations.put(variationName, firstChild);
				}
			}
		}
	}

	// ----------------------------------------------------------------------
	// Writing to files
	// ----------------------------------------------------------------------
	
	private Set<String> vhdlPackages = new LinkedHashSet<String>();
	private Set<String> vhdlLibraries = new LinkedHashSet<String>();
	/**
	 * Instance name mapped to the HDL text the child wrote for itself.
	 */
	Map<String, String> inlinedModules = new LinkedHashMap<String, String>();
	/**
	 * Child name mapped to its component key, safe instance name and parameter flag.
	 */
	Map<String, InstanceInfo> instantiated = new LinkedHashMap<String, InstanceInfo>();
	/**
	 * The first child in each list stands for the whole list when the declaration is written.
	 */
	Map<ComponentKey, List<IModule>> components = new LinkedHashMap<ComponentKey, List<IModule>>();
	/**
	 * Variation file name mapped to the child whose module that file wraps.
	 */
	Map<String, IModule> variations = new LinkedHashMap<String, IModule>();
	List<String> ignoreModules = new LinkedList<String>();

	/**
	 * Prints the whole file from the collected state, in the order the target language needs:
	 * header, libraries, entity, architecture start, component declarations, group and signal
	 * declarations, body start, one block per child, assignments, end.
	 */
	private void writeHDL(String name, String leafName, Collection<IModule> childModules, IModuleSystemParamExprs exprsExt, OutputStream os)
	{
		PrintStream out;
		try {
			// If the encoding is refused, nothing is written and the caller's finally block closes
			// the stream.
			out = new PrintStream(os, false, "UTF8");
		}
		catch (UnsupportedEncodingException e) {
			return;
		}
						
		// Write Header
		out.println(writerTool.getCommentPrefix() + " " + leafName);
		out.println();		

		String headerComment = options.getHeaderComment();
		if (headerComment != null) 
			writerTool.writeComment(headerComment, out);
		out.println();

		writerTool.writeHeader(vhdlLibraries, vhdlPackages, out);		
		ComponentKey key = ComponentKey.create(name, systemModule);
		writerTool.writeEntityDeclaration(key, systemModule, out);
		writerTool.startArchitecture(name, out);

		if(writerTool.needComponentDeclaration()) {
			for(Map.Entry<ComponentKey, List<IModule>> componentEntry : components.entrySet()) {
				ComponentKey componentKey = componentEntry.getKey();
				// The declaration is taken from the first child, after removing its parameters
				// when its instance does not use HDL parameters.
				IModule module = componentEntry.getValue().get(0);
				String instanceName = module.getName();
				InstanceInfo instance = instantiated.get(instanceName);
				module = getVisibleChild(module, instance);
				
				writerTool.writeComponentDeclaration(componentKey, module, out);
			}
		}
		
		wiring.writeGroupDefinitions(writerTool, out);
		// The first pass goes to the discarding stream, and only the second pass reaches the file.
		wiring.writeAllSignalDeclarations(writerTool, discard);
		wiring.writeAllSignalDeclarations(writerTool, out);

		writerTool.startBeginBody(systemModule, nameDec, out);
		
		IModuleSystemComment commentMap = systemModule.getExtension(IModuleSystemComment.class);
		// System body
		for (IModule child : childModules) {
			String instanceName = child.getName();

			// Children that were reduced to wires or constants have no block in the body.
			if (ignoreModules.contains(instanceName))
				continue;
			
			if(commentMap != null) {
				String comment = commentMap.getComment(child);
				writerTool.writeComment(comment, out);
			}
			
			if(inlinedModules.containsKey(instanceName)) {
				out.println(inlinedModules.get(instanceName));
				continue;
			}
			
			InstanceInfo instance 					= instantiated.get(instanceName);
			// Parameter expressions are available only when the system implements
			// IModuleSystemParamExprs; otherwise null is passed.
			Map<String, String> paramExprs 			= exprsExt != null ? exprsExt.getParameterExpressions(instanceName) : null;
			String childModuleName 					= instance.getKey().getName();
			String safeInstanceName 				= instance.getSafeInstanceName();
			
			IModule visibleChild = getVisibleChild(child, instance);
			writerTool.writeInstantiation(visibleChild, safeInstanceName, childModuleName, paramExprs, wiring, out);
		}
		
		wiring.writeAllSignalAssignments(writerTool, out);
		
		writerTool.endArchitecture(name, out);
		
		// Closing the PrintStream also closes the underlying stream.
		out.close();
	}

	/**
	 * Returns the child unchanged when it uses HDL parameters; otherwise returns a copy with no
	 * parameters and no terminated ports, the same changes used for a legacy variation.
	 */
	private IModule getVisibleChild(IModule child, InstanceInfo instance)
	{
		IModule visibleChild;
		boolean useHdlParams = instance.getUseHdlParams();
		if (useHdlParams)
			visibleChild = child;
		else {
			Set<ModifiedModule.Change> changes = new HashSet<ModifiedModule.Change>();
			changes.add(ModifiedModule.Change.NO_PARAMS);
			changes.add(ModifiedModule.Change.NO_TERMINATED_PORTS);			
			visibleChild = ModifiedModule.create(child, changes);
		}
		
		return visibleChild;
	}

	/**
	 * A connection missing either end is rejected, with "?" in place of the missing side. A
	 * primitive connection wires one port pair chosen by its roles. Any other connection wires
	 * each start role to the end port with the same role and warns about roles left unmatched on
	 * either side.
	 */
	private void addConnection(IConnection connection) throws EntityWritingException
	{
		IConnectionPoint start = connection.getStart();
		IConnectionPoint end = connection.getEnd();
		if(start==null || end==null) {
			String connectionname = connection.getName()==null?"":connection.getName();
			String startname = start==null?"?" : start.getModule().getName()+":"+start.getName();
			String endname = end==null?"?" : end.getModule().getName()+":"+end.getName();
			throw new EntityWritingException(String.format("Connection %s is not connected %s -> %s",connectionname,startname,endname));	
		}

		if(connection.getType().equalsIgnoreCase(EntityWriter.PRIMITIVE_NAME)) {
			String startRole = connection.getValueString(EntityWriter.PRIMITIVE_STARTROLE);
			IPort startPort = findPortMatchingRole(startRole, start);			
			String endRole = connection.getValueString(EntityWriter.PRIMITIVE_ENDROLE);
			IPort endPort = findPortMatchingRole(endRole, end);
			try {
				// The start side's isStart flag is passed as the preference for which port names
				// the signal.
				wiring.addSignal(startPort, endPort, start.isStart());
			}
			catch(Throwable t){
				String s = portToPortString(start, end, startPort, endPort);
				s = s + t.getMessage();
				throw new EntityWritingError(s);
			}
		}		
		else {
			Set<IPort> matchedPorts = new HashSet<IPort>();

			boolean preferStart = start.isStart();
			for(Map.Entry<String, IPort> entry : getPortsByRole(start).entrySet()) {
				IPort startPort = entry.getValue();
				// A null entry marks a role held by several ports; getPortsByRole has already
				// logged that.
				if (startPort == null)
					continue;
				
				String role = entry.getKey();
				
				IPort endPort = findPortMatchingRole(role, end);
				if(endPort==null) {
					String portName = getMessagePrinterFriendlyPortName(startPort);
					warningF(Msgs.NO_PORT_WITH_ROLE, portName, role);
					continue;
				}
				// The end ports that were used are remembered, so the second loop can warn about
				// every end port left unconnected.
				matchedPorts.add(endPort);
				try {
					wiring.addSignal(startPort, endPort, preferStart);
				}
				catch(Throwable t){
					String s = portToPortString(start, end, startPort, endPort);
					s = s + t.getMessage();
					throw new EntityWritingError(s);
				}
			}
			
			for(Map.Entry<String, IPort> entry : getPortsByRole(end).entrySet()) {
				IPort endPort = entry.getValue();
				if (endPort == null)
					continue;
				String role = entry.getKey();
				
				if(!matchedPorts.contains(endPort)) {
					String portName = getMessagePrinterFriendlyPortName(endPort);
					warningF(Msgs.NO_PORT_WITH_ROLE, portName, role);
				}
			}
		}
	}

	
	/**
	 * Builds "(startPoint.port/role => endPoint.port/role) " to put in front of an error message;
	 * a missing port is shown as "?".
	 */
	private String portToPortString(IConnectionPoint start, IConnectionPoint end, IPort startPort, IPort endPort)
	{
		return "(" + ElementUtils.getConnectionPointFullName(start) + "." + (startPort == null ? "?" : startPort.getName() + "/" + startPort.getRole()) + " => " 
		+ ElementUtils.getConnectionPointFullName(end) + "." + (endPort == null ? "?" : endPort.getName() + "/" + endPort.getRole()) + ") ";
	}
	
	
	/**
	 * Produces "module:point", using "(null)" for a missing point or module.
	 */
	private static String getMessagePrinterFriendlyCpName(IConnectionPoint point)
	{
		if (point == null)
			return NULL_STRING;

		IModule m = point.getModule();
		String moduleName = m != null ? m.getName() : NULL_STRING;

		String pointName = point.getName();

		return String.format("%s:%s", moduleName, pointName); //$NON-NLS-1$	
	}	
	
	/**
	 * Produces "module:point:port" from the port's own connection point.
	 */
	private static String getMessagePrinterFriendlyPortName(IPort port)
	{
		if (port == null)
			return NULL_STRING;

		String portName = port.getName();

		IConnectionPoint point = port.getConnectionPoint();
		String pointName = getMessagePrinterFriendlyCpName(point);

		return String.format("%s:%s", pointName, portName); //$NON-NLS-1$
	}
	
	/**
	 * Maps each exported internal point to the border point with the same name as its external
	 * point. For every role on the internal point that has a matching external port, the two ports
	 * are joined; roles without a match are skipped without any message.
	 */
	void exportTopLevelPorts(
			Collection<IConnectionPoint> borderPoints,
			Map<IConnectionPoint, IConnectionPoint> exportedConnectionPoints
			) throws EntityWritingException 
	{
		
		Map<String, IConnectionPoint> borderPointNames = new HashMap<String, IConnectionPoint>();
		for(IConnectionPoint borderPoint : borderPoints) {
			borderPointNames.put(borderPoint.getName(), borderPoint);
		}

		for(Map.Entry<IConnectionPoint, IConnectionPoint> entry : exportedConnectionPoints.entrySet()) {
			IConnectionPoint internalPoint = entry.getKey();
			IConnectionPoint externalPoint = entry.getValue();
			
			IConnectionPoint moduleBorderPoint = borderPointNames.get(externalPoint.getName());
			// An error is logged when the external point's name is missing from the border, and
			// this method does not skip the entry.
			if(moduleBorderPoint==null) {
				errorF(Msgs.BORDER_POINT_NOT_ON_BORDER, externalPoint.getName());
			}
			
			Set<Map.Entry<String, IPort>> portsByRole = getPortsByRole(internalPoint).entrySet();
			for(Map.Entry<String, IPort> roleEntry : portsByRole) {
				IPort internalPort = roleEntry.getValue();
				if (internalPort == null)
					continue;
				
				String role = roleEntry.getKey();

				IPort externalPort = findPortMatchingRole(role, externalPoint);
				if(externalPort != null) 
					wiring.exportPort(internalPort, externalPort);
			}
		}
	}
	
	/**
	 * Gives inline HDL writers access to the wiring, with local signal names put under the child's
	 * prefix.
	 */
	private static class WriterHelperImpl implements IModuleGenerateInline.WriterHelper
	{
		private WiringManager wiring;
		private String prefix;

		private WriterHelperImpl(WiringManager wiring, String prefix)
		{
			this.wiring = wiring;
			this.prefix = prefix;
		}
		
		@Override
		public IModuleGenerateInline.ISignal createLocalSignal(String name, IPort.VhdlType type, int width, String comment)
		{
			// The prefix is added only when it is missing, ignoring case; with prefix "u1_", "tmp"
			// becomes "u1_tmp" while "U1_tmp" stays as it is.
			if(!name.toLowerCase().startsWith(prefix.toLowerCase()))
				name = prefix + name;
			
			HDLType hdlType = new HDLType(type, width, 0);
			HdlSignal signal = wiring.createLocalSignal(name, hdlType, comment);
			return signal.getHDLInlineSignal();
		}

		@Override
		public IModuleGenerateInline.ISignal getSignalForPort(IPort port) 
		{
			// Returns null when the port has no signal.
			HdlSignal signal = wiring.getSignalAssignment(port);
			if(signal!=null)
				return signal.getHDLInlineSignal();
			return null;
		}
	}

	
	/**
	 * Returns null when no port has the role. A role present with a null value means several ports
	 * share it, and that case is thrown as an error.
	 */
	IPort findPortMatchingRole(String role, IConnectionPoint point) throws EntityWritingException 
	{
		Map<String, IPort> portsByRole = getPortsByRole(point);
		IPort port = portsByRole.get(role);
		if (port == null && portsByRole.containsKey(role)) {
			throw new EntityWritingException("Multiple ports with the same role");
		}
		return port;
	}
	
	/**
	 * Logs an error for each ambiguous role every time it is called, so one point can be reported
	 * more than once.
	 */
	private Map<String, IPort> getPortsByRole(IConnectionPoint point)
	{
		Map<String, IPort> portsByRole = wiring.getPortRoleMapping(point).portsByRole;
		for (Map.Entry<String, IPort> entry : portsByRole.entrySet()) {
			if (entry.getValue() == null) {
				String pointName = getMessagePrinterFriendlyCpName(point);
				String role = entry.getKey();
				errorF(Msgs.MULTI_PORT_SAME_ROLE, pointName, role);
			}
		}
		
		return portsByRole;
	}
	
	/**
	 * Warnings and errors are attributed to the system module, so it must be set before any
	 * connection or port is processed.
	 */
	private void warningF(Msgs msg, Object ... args)
	{
		MessageUtils.warningF(logger, systemModule, EMessageID.GenerationRelated, msg, args);
	}

	private void errorF(Msgs msg, Object ... args)
	{
		MessageUtils.errorF(logger, systemModule, EMessageID.GenerationRelated, msg, args);
	}
}
