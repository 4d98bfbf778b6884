/*
 * Builds the HDL signals that wire module ports together, reshapes them, and writes their record
 * types, declarations and assignments. Each model port becomes an HDLPort whose role comes from
 * its connection point's unique-role mapping. The signals map gives the signal a port node belongs
 * to, while uniqueSignals holds each signal once, in creation order, and drives every write pass.
 * exportPort and addSignal fill both collections; mergeSignals, addInvertedCopiesOfSignalsIfNeeded
 * and removeDanglingSignals rework them. gatherFragmentPorts caches per-module text for each port,
 * read back through getPortFragmentInfoForModule. Role lookups are cached per connection point and
 * per element class and are never cleared.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IConnectionPointUniqueRoles;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.extensions.IGetPortRoleDescriptors;
import com.torrazo.sopcmodel.extensions.IPortRoleDescriptor;
import com.torrazo.sopcmodel.util.PortFragmentList;
import com.torrazo.utilities.NameDecorator;
import com.torrazo.utilities.Utilities;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class WiringManager implements ISignalAssignmentMap {
    /**
     * Passed to every HdlSignal built here and used for group type names, so all generated names
     * go through this one decorator.
     */
    private final NameDecorator      nameDec;
    /**
     * Several nodes can map to the same signal. Lookups build a fresh HDLPort for a model port and
     * rely on it matching the key stored when the port was connected.
     */
    private Map<IHdlNode, HdlSignal> signals;

    /**
     * Each live signal once; signals made by createLocalSignal or exportPort can be here without
     * any node mapping to them in signals.
     */
    private List<HdlSignal> uniqueSignals;

    /**
     * Filled lazily by getPortRoleMapping, one entry per non-null connection point.
     */
    private Map<IConnectionPoint, PortRoleMapping>      cachedPortsByRole;
    /**
     * Per element class, maps an inverted role name to its active-high role, built from the
     * class's port role descriptors.
     */
    Map<IElementClass<IConnectionPoint>, Map<String, String>> cachedUninvertRoles;
    /**
     * Module name to (port or fragment name to HDL text), written by gatherFragmentPorts.
     */
    Map<String, Map<String, String>>     cachedFragmentPorts;
    
    public WiringManager(NameDecorator nameDec) {
        this.signals = new LinkedHashMap<IHdlNode, HdlSignal>();
        this.uniqueSignals = new LinkedList<HdlSignal>();
        this.nameDec = nameDec;
        this.cachedPortsByRole = new HashMap<IConnectionPoint, PortRoleMapping>();
        this.cachedUninvertRoles = new HashMap<IElementClass<IConnectionPoint>, Map<String, String>>();
        this.cachedFragmentPorts = new HashMap<String, Map<String, String>>();
    }

    public void exportPort(IPort internalPort, IPort externalPort) {
        // create external VHDL port as a signal.
        String name = externalPort.getName();
        // The external name is reserved before the signal is built, so other names drawn from the
        // decorator will not reuse it.
        nameDec.avoidName(name);
        HDLPort externalHDLPort = HDLPort.createForExport(externalPort, isActiveLow(externalPort));
        HdlSignal externalSignal = new HdlSignal(nameDec, externalHDLPort);
        // The external port itself is not added to signals; only the internal side can be found by
        // port lookup.
        uniqueSignals.add(externalSignal);

        // create internal VHDL port.
        HDLPort hdlport = createInternalPort(internalPort, this.isActiveLow(internalPort), false);
        externalSignal.addConnectedPort(hdlport);    // important to connect internal to external
        signals.put(hdlport, externalSignal);
    }

    /**
     * Reuses the signal already on the start port, so calling this for one start port and several
     * end ports gives one signal with fan-out. preferStart reaches only the start port's HDLPort.
     */
    public void addSignal(IPort startPort, IPort endPort, boolean preferStart) {
        HDLPort startHDLPort = createInternalPort(startPort, this.isActiveLow(startPort), preferStart);

        HdlSignal signal = signals.get(startHDLPort);

        HDLPort endHDLPort;

        if (signal == null) {
            signal = new HdlSignal(nameDec, startHDLPort);
            signals.put(startHDLPort, signal);
            uniqueSignals.add(signal);
        }

        // Mapping the end port overwrites any signal it was mapped to before.
        endHDLPort = createInternalPort(endPort, this.isActiveLow(endPort), false);
        signal.addConnectedPort(endHDLPort);
        signals.put(endHDLPort, signal);
    }

    /**
     * The local node is not put in signals, so getSignalAssignment never returns this signal;
     * callers must keep the returned reference.
     */
    public HdlSignal createLocalSignal(String suggest, HDLType hdlType, String comment) {
        IHdlNode localPort = SpecialHDLPort.create(suggest, hdlType, EPortPriority.LOCAL, comment);
        HdlSignal signal = new HdlSignal(nameDec, localPort);
        uniqueSignals.add(signal);
        return signal;
    }

    @Override
    public HdlSignal getSignalAssignment(IPort port) {
        HDLPort hdlPort = createInternalPort(port, false, false);
        return signals.get(hdlPort);
    }

    /**
     * The role is null when the port is absent from its connection point's unique-role map, for
     * example when the port has no connection point.
     */
    private HDLPort createInternalPort(IPort port, boolean activeLow, boolean prefer) {
        IConnectionPoint point = port.getConnectionPoint();
        Map<IPort, String> uniqueRoleMap = getPortRoleMapping(point).uniqueRoleMap;
        String role = uniqueRoleMap.get(port);
        return HDLPort.createInternal(port, role, activeLow, prefer);
    }

    /**
     * A null point gets a fresh empty mapping that is not cached. In portsByRole a role held by
     * more than one port maps to null, so a non-null entry means exactly one port has that role.
     */
    PortRoleMapping getPortRoleMapping(IConnectionPoint point) {
        if (point == null)
            return new PortRoleMapping(Collections.<String, IPort>emptyMap(),
                                       Collections.<IPort, String>emptyMap());

        if (cachedPortsByRole.containsKey(point)) {
            return cachedPortsByRole.get(point);
        }

        Map<String, IPort> portsByRole = new HashMap<String, IPort>();

        Map<IPort, String> uniqueRoleMap = null;

        // Roles from the unique-roles extension take precedence over the ports' own roles.
        IConnectionPointUniqueRoles uniquePortsExt = point.getExtension(IConnectionPointUniqueRoles.class);

        if (uniquePortsExt != null) {
            uniqueRoleMap = uniquePortsExt.getUniqueRoleForPorts();
            if (uniqueRoleMap != null) {
                for (Map.Entry<IPort, String> entry : uniqueRoleMap.entrySet()) {
                    String role = entry.getValue();
                    // Example: ports a and b both with role "data" leave "data" mapped to null
                    // after b is seen.
                    if (portsByRole.containsKey(role)) {
                        portsByRole.put(role, null);
                    } else {
                        portsByRole.put(role, entry.getKey());
                    }
                }
            }

        }

        // Also reached when the extension exists but gives a null or empty map; the ports' own
        // roles, made active-high, are then used.
        if (portsByRole.isEmpty()) {
            uniqueRoleMap = new HashMap<IPort, String>();

            Collection<IPort> ports = point.getPorts();

            for (IPort port : ports) {
                String role = port.getRole();
                // Example: with a descriptor of role "reset" and inverted role "reset_n", a port
                // with role "reset_n" is recorded under "reset".
                String ahRole = getActiveHighRole(point, role);
                uniqueRoleMap.put(port, ahRole);

                if (portsByRole.containsKey(ahRole)) {
                    portsByRole.put(ahRole, null);
                } else {
                    portsByRole.put(ahRole, port);
                }
            }

        }

        PortRoleMapping mapping = new PortRoleMapping(portsByRole, uniqueRoleMap);

        cachedPortsByRole.put(point, mapping);
        return mapping;
    }

    class PortRoleMapping {
        final Map<String, IPort> portsByRole;
        final Map<IPort, String> uniqueRoleMap;

        public PortRoleMapping(Map<String, IPort> portsByRole, Map<IPort, String> uniqueRoleMap) {
            this.portsByRole = portsByRole;
            this.uniqueRoleMap = uniqueRoleMap;
        }
    }

    /**
     * True when the port's role is listed as an inverted role for its element class, as with
     * "reset_n" in the example above.
     */
    boolean isActiveLow(IPort port) {
        String role = port.getRole();

        IConnectionPoint cp = port.getConnectionPoint();

        String ahRole = getActiveHighRole(cp, role);

        return !role.equals(ahRole);
    }

    /**
     * The uninvert map is built on the first call for an element class and reused for every later
     * role asked of that class.
     */
    String getActiveHighRole(IConnectionPoint cp, String desiredRole) {
        IElementClass<IConnectionPoint> ec = cp.getElementClass();

        Map<String, String> uninvertRoles = cachedUninvertRoles.get(ec);

        if (uninvertRoles == null) {
            uninvertRoles = new HashMap<String, String>();
            IGetPortRoleDescriptors ext = ec.getExtension(IGetPortRoleDescriptors.class);
            List<IPortRoleDescriptor> descs = ext != null ? ext.getPortRoleDescriptors() : null;
            for (IPortRoleDescriptor desc : Utilities.nonNull(descs)) {
                String invertRole = desc.getRoleInverted();
                String role = desc.getRole();

                if (invertRole != null) {
                    uninvertRoles.put(invertRole, role);
                }
            }

            // An empty result is stored as the shared empty map so the descriptors are not read
            // again for this class.
            if (uninvertRoles.isEmpty()) {
                uninvertRoles = Collections.emptyMap();
            }
            cachedUninvertRoles.put(ec, uninvertRoles);
        }

        String ahRole = uninvertRoles.get(desiredRole);

        // Roles without an inverted entry come back unchanged.
        return ahRole != null ? ahRole : desiredRole;
    }

    private Collection<HdlSignal> getAllSignals() {
        // Returns the live list, so callers see later additions and removals.
        return uniqueSignals;
    }

    /**
     * Signals whose field lists are equal share one record type, named after the first such
     * signal; for a signal "foo" the name starts from "foo_t" and the decorator may alter it.
     * Returns true when at least one signal got a group type.
     */
    public boolean lookForSignalsWithStructure(boolean indirectBug) {
        Map<FieldListInfo, String> fieldListNames = new HashMap<FieldListInfo, String>();
        for (HdlSignal signal : uniqueSignals) {
            FieldListInfo fl = signal.getFieldList();
            if (fl == null)
                continue;

            // have to define a type name. use an existing name if there is one.
            String name = fieldListNames.get(fl);
            if (name == null) {
                // the typenames need unique names. making them match the signal usually works fine.
                String sigName = signal.getHDLName();
                name = nameDec.getSafeName(String.format("%s_t", sigName), "type");
                fieldListNames.put(fl, name);
            }
            signal.setHdlType(HDLType.createGroupType(signal.getHDLType(), name, fl));
            if (indirectBug) {
                signal.addShadowCopy();
            }
        }

        return !fieldListNames.isEmpty();
    }

    /**
     * Writes one record definition per distinct type name, in signal order, using the field list
     * carried by each signal's type, such as one set by lookForSignalsWithStructure.
     */
    public void writeGroupDefinitions(IWriterTool writerTool, PrintStream out) {
        Set<String> written = new HashSet<String>();
        for (HdlSignal signal : uniqueSignals) {
            HDLType type = signal.getHDLType();
            FieldListInfo fl = type.getFieldList();
            if (fl == null)
                continue;

            String typeName = type.getName();

            if (written.contains(typeName)) {
                continue;
            }
            written.add(typeName);

            writerTool.writeRecordDefinition(typeName, fl, out);
        }
    }

    public void writeAllSignalDeclarations(IWriterTool writerTool, PrintStream out) {
        Collection<HdlSignal> allSignals = getAllSignals();

        boolean wrote = false;

        for (HdlSignal signal : allSignals) {
            // The non-short-circuit |= makes every signal write its declaration while remembering
            // whether any did.
            wrote |= signal.writeSignalDeclaration(out, writerTool);
        }

        // The blank separator line appears only after at least one declaration.
        if (wrote)
            out.println();
    }

    public void writeAllSignalAssignments(IWriterTool writerTool, PrintStream out) {
        for (HdlSignal signal : getAllSignals()) {
            signal.writeSignalAssignment(out, writerTool);
        }
    }

    /**
     * Each listed port is detached from its signal and left unmapped. The first signal found
     * survives and takes every remaining node of the other signals, which are dropped. Example: A
     * on s1 and B on s2 leave s1 holding s2's other nodes, with A and B mapped to none.
     */
    public void mergeSignals(List<IPort> mergePorts) {
        List<HdlSignal> mergeSignals = new ArrayList<HdlSignal>(mergePorts.size());
        for (IPort port : mergePorts) {
            HDLPort hdlPort = createInternalPort(port, false, false);
            HdlSignal signal = signals.get(hdlPort);
            if (signal == null)
                continue;

            mergeSignals.add(signal);

            // disconnect this port from the merging signal. we want to keep this port.
            signals.remove(hdlPort);
            signal.removeConnectedPort(hdlPort);
        }

        // Nothing to merge when no listed port was connected.
        if (mergeSignals.isEmpty())
            return;

        // The survivor is the signal of the earliest connected port in mergePorts.
        HdlSignal keepSignal = mergeSignals.iterator().next();

        for (HdlSignal signal : mergeSignals) {
            if (signal != keepSignal) {
                for (IHdlNode port : signal.getConnectedPorts()) {
                    signals.put(port, keepSignal);
                    keepSignal.addConnectedPort(port);
                }
                uniqueSignals.remove(signal);
            }
        }
    }

    public void addInternalCopiesOfSignalsIfNeeded() {
        for (HdlSignal signal : uniqueSignals) {
            signal.addInternalCopyIfNeeded();
        }
    }

    /**
     * For each port of the module, records the text its port map uses. Unfragmented ports get the
     * signal name, with inversion text when the signal inverts the port and the writer has
     * invertable ports, or "" when unconnected. Fragmented input or bidirectional ports that are
     * connected get slice expressions grouped by fragment name. Other fragmented ports map each
     * fragment to a new local signal named after the module.
     */
    public void gatherFragmentPorts(IModule module, IWriterTool writerTool) {
    	Map<String,String> module_fragments = new HashMap<String,String>();

    	// contains the new modified signal names which do not already exist as signals
    	Map<String,HDLType> new_signals = new HashMap<String,HDLType>();
    	
    	// lsb is the fragment's position in its named target; sig is the slice of the connected
    	// signal that feeds it.
    	class fpair {
    		int lsb;
    		String sig;
    	}
    	// contains the new inputs that are to be created/assigned in the architecture. 
    	Map<String, List<fpair>> new_inputs = new HashMap<String,List<fpair>>();
    	
    	// go through every port in the entity
    	for (IConnectionPoint icp : module.getConnectionPoints()) {
    		for (IPort ip: icp.getPorts()) {
    			IPortFragmentList pfl = ip.getExtension(IPortFragmentList.class);
		    	HdlSignal signal = getSignalAssignment(ip);
		    	
    			// if the fragmentation of this port does not match its actual range
    			if (pfl != null && !(PortFragmentList.create(ip.getName(), ip.getWidth())).equals(pfl)) {
    				List <IPortFragmentList.IFragment> fragments = pfl.getFragmentList();
    				// keeps track of what bits have already been accounted for by the end user's fragmentation scheme
					int runningLsb = 0;
	    			// generate the fragments in reverse order since VHDL msbs are listed first
					for (int i=fragments.size() - 1; i >= 0; i--) {
						IPortFragmentList.IFragment frag = fragments.get(i);
						
						// if the port is not an output and connected to a signal
						if (ip.getDirection() != IPort.Direction.Output && signal != null) {
							String invert = signal.isPortInverted(ip) ? writerTool.getInversion() : "";
							fpair frag_assn = new fpair();
							frag_assn.lsb = frag.getLsb();
							frag_assn.sig = writerTool.getFragmentSignal(invert + signal.getHDLName(), frag.getWidth(), runningLsb, ip.getWidth(), ip.getVhdlType() == IPort.VhdlType.STD_LOGIC);
							if (!new_inputs.containsKey(frag.getName()))
								new_inputs.put(frag.getName(), new ArrayList<fpair>());
							new_inputs.get(frag.getName()).add(frag_assn);
							runningLsb += frag.getWidth();
						} else {
							// if it's an output / not connected to a signal
							//
							// the name changes due to the prefixed module name
			    			module_fragments.put(frag.getName(), module.getName().toLowerCase() + "_" + frag.getName());
			    			// create the signal that the fragment will be assigned to
			    			int max_index = (frag.getLsb() + frag.getWidth());
			    			HDLType sig = null;
			    			if (new_signals.containsKey(frag.getName())) {
			    				sig = new_signals.get(frag.getName());
			    			} else {
			    				sig = new HDLType(IPort.VhdlType.STD_LOGIC_VECTOR, max_index, 0);
			    			}
			    			// A fragment name seen on several ports keeps the widest type.
			    			// Example: lsb 0 width 4 then lsb 4 width 2 asks for 4 then 6 bits,
			    			// and the second replaces the first.
			    			if (sig.getWidth() < max_index) {
			    				sig = new HDLType(max_index > 1 ? IPort.VhdlType.STD_LOGIC_VECTOR : sig.getVHDLType(), max_index, 0);
			    			}
			    			new_signals.put(frag.getName(), sig);
						}
					}

				} else {
					// normal case
					String invert = (signal != null && signal.isPortInverted(ip) && !writerTool.getInvertablePorts().isEmpty()) ? writerTool.getInversion() : "";
					module_fragments.put(ip.getName(), signal == null ? "" : invert + signal.getHDLName());
				}
    		}
    	}
    	
    	// These names match the module_fragments values recorded for outputs and unconnected
    	// fragments.
    	for (String name : new_signals.keySet()) {
    		createLocalSignal(module.getName().toLowerCase() + "_" + name, new_signals.get(name), "port fragment");
    	}
    	for (String name : new_inputs.keySet()) {
    		List<fpair> mylist = new_inputs.get(name);
    		// sort the fragments by lsb to guarantee that there is no overlap/conflict
    		// also, we can then handle the input with a single assignment statement instead of multiple
    		Collections.sort(mylist, new Comparator<fpair>(){
    			@Override
    			public int compare(fpair o1, fpair o2) {
    				// Ascending by lsb; equal lsbs compare as equal and keep their insertion
    				// order, since the sort is stable.
    				return (o1.lsb > o2.lsb) ? 1 : (o1.lsb == o2.lsb) ? 0 : -1;
    			}
    		});
    		
    		// Example: fragments (lsb 0, "a") and (lsb 4, "b") encode as "0#a##4#b".
    		String assn = "";
    		for (int i = 0; i < mylist.size(); i++) {
    			// only specify a separator if it's needed i.e. when more than one fragment
    			if (i != 0)
    				assn += "##";
    			
    			// custom encoding: each fragment is "lsb#signal"
    			assn += mylist.get(i).lsb + "#" + mylist.get(i).sig;
    		}
    		
    		module_fragments.put(name, assn);
    	}
    	// A later call for a module with the same name replaces the earlier map.
    	cachedFragmentPorts.put(module.getName(), module_fragments);
    }

	@Override
	public Map<String, String> getPortFragmentInfoForModule(IModule module) {
		// Null for a module that gatherFragmentPorts has not processed.
		return cachedFragmentPorts.get(module.getName());
	}

    /**
     * For each non-constant signal, moves the inverted nodes that cannot be inverted in a port map
     * onto a new signal, and adds a PortInverter module whose input joins the original signal and
     * whose output drives the new one. Returns the new modules.
     */
    public List<IModule> addInvertedCopiesOfSignalsIfNeeded(Set<EPortPriority> invertablePorts) {
        List<IModule> newModules = new ArrayList<IModule>();

        // Iterates a snapshot because the loop appends the inverted signals to uniqueSignals.
        HdlSignal[] allSignals = uniqueSignals.toArray(new HdlSignal[uniqueSignals.size()]);

        for (HdlSignal signal : allSignals) {
            if (signal.hasConstantValue())
                continue;

            Collection<IHdlNode> rawInvNodes = signal.getInvertedNodes();

            if (rawInvNodes.isEmpty())
                continue;

            // don't invert if we can just do it in the port map.
            List<IHdlNode> invNodes = new ArrayList<IHdlNode>(rawInvNodes.size());
            for (IHdlNode node : rawInvNodes) {
                if (!invertablePorts.contains(node.getPriority())) {
                    invNodes.add(node);
                }
            }

            if (invNodes.isEmpty())
                continue;

            HdlSignal inverted = new HdlSignal(nameDec);
            uniqueSignals.add(inverted);
            for (IHdlNode node : invNodes) {
                signal.removeConnectedPort(node);
                inverted.addConnectedPort(node);
                signals.put(node, inverted);
            }

            String invName = signal.getHDLName();

            // The inverter takes the width of the first moved node's type.
            int width = invNodes.iterator().next().getHdlType().getWidth();

            PortInverter inv = BeanElementClass.newInstance(PortInverter.class);
            inv.setName(invName);
            inv.setWidth(width);
            inv.setOutRole("inv");
            newModules.add(inv);

            HDLPort invIn = createInternalPort(inv.getPort(PortInverter.Role.IN), false, false);
            signal.addConnectedPort(invIn);
            signals.put(invIn, signal);

            HDLPort invOut = createInternalPort(inv.getPort(PortInverter.Role.OUT), false, false);
            inverted.addConnectedPort(invOut);
            signals.put(invOut, inverted);
        }

        return newModules;
    }

    /**
     * Dangling signals are collected first and removed afterwards, so the list is not changed
     * while being iterated; their nodes are unmapped too.
     */
    public void removeDanglingSignals() {
        List<HdlSignal> dangling = new LinkedList<HdlSignal>();

        for (HdlSignal signal : uniqueSignals) {
            if (signal.isDangling())
                dangling.add(signal);
        }

        for (HdlSignal signal : dangling) {
            for (IHdlNode node : signal.getConnectedPorts()) {
                signals.remove(node);
            }
            uniqueSignals.remove(signal);
        }
    }

}
