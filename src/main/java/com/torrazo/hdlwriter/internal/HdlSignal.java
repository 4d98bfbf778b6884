/*
 * Models one net in generated HDL: a list of connected nodes, an origin that ranks first under a
 * priority-then-toString ordering, and a driver that is the first node in that ordering with a
 * driving priority. Adding or removing a node clears the cached driver and the sorted flag, so
 * getDriver and getOrigin recompute on demand. The net's name, type, declaration text and
 * assignments all derive from the origin and driver, with an IWriterTool producing the text and a
 * NameDecorator decorating names. The hasShadow and usedInInline flags are set by addShadowCopy
 * and by inline name lookups, and they change what the declaration and assignment writers emit, so
 * they should be set before writing.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.etcprivate.IModuleGenerateInline;
import com.torrazo.sopcmodel.util.PortFragmentList;
import com.torrazo.utilities.NameDecorator;

import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class HdlSignal {
	private final NameDecorator nameDec;
	/**
	 * Best node so far under the comparator; addConnectedPort keeps it at index 0 of allPorts,
	 * removal of that node resets it to null, and getOrigin then rescans.
	 */
	private IHdlNode origin;
	/**
	 * Cached driver; every add or remove clears it, and getDriver rebuilds it.
	 */
	private IHdlNode driver;
	private List<IHdlNode> allPorts = new ArrayList<IHdlNode>();
	/**
	 * True while allPorts is in comparator order; any add or remove makes it false so that
	 * getSortedNodes re-sorts.
	 */
	private boolean sorted = false;
	/**
	 * Set once an inline signal reads this net's name; it makes a constant net get a declaration
	 * and an extra constant assignment under its inline name.
	 */
	private boolean usedInInline = false;
	private HDLType type;
	/**
	 * Set by markAsDriven; when true, writeSignalAssignment never takes the fragment branch.
	 */
	private boolean driven = false;
		
	private boolean hasShadow = false; // True if this signal has a shadow used to transmit fields
		
	public HdlSignal(NameDecorator nameDec, IHdlNode...nodes) { 
		this.nameDec = nameDec;
		origin = null;
		for (IHdlNode node : nodes)
			addConnectedPort(node);
	}

	public void addConnectedPort(IHdlNode node) {
		// The check looks at the current origin, so a first LOCAL node may join, but once a LOCAL
		// node is origin every later add throws.
		if (origin != null && origin.getPriority() == EPortPriority.LOCAL)
			throw new EntityWritingError("Not allowed to merge LOCAL signals");
		
		driver = null;
		sorted = false;		
		// A node that ranks ahead of the current origin goes to the front, so the origin stays at
		// index 0 until the next sort; because null ranks last, the first node added always
		// becomes origin.
		if (isBetterOrigin(node, origin)) {
			allPorts.add(0, node);
			origin = node;
		} else
			allPorts.add(node);
	}
	
	public void removeConnectedPort(IHdlNode node) {
		if (origin != null && origin.equals(node))
			origin = null;
		driver = null;
		sorted = false;
		// Only the first equal node is removed, and the loop returns right after removing it,
		// which avoids the ConcurrentModificationException that continuing the for-each would
		// raise.
		for (IHdlNode endPort : allPorts)
			if (endPort.equals(node)) {
				allPorts.remove(endPort);
				return;
		}
		
	}


	/**
	 * Only inputs can be inverted: the result is the XOR of the driver's and the matching node's
	 * active-low flags, so an active-low driver feeding an active-high input gives true; if no
	 * node matches, the input is treated as active-high and the driver's own flag is returned.
	 */
	public boolean isPortInverted(IPort dest) {
		if (dest.getDirection() != IPort.Direction.Input)
			return false;  // no inversion allowed on any output
		
		IHdlNode driverNode = getDriver();
		if (driverNode == null)
			return false;
		boolean driverActiveLow = driverNode.isActiveLow();
		
		IConnectionPoint cp = dest.getConnectionPoint();
		String destInst = cp.getModule().getName();
		String destName = dest.getName();
		for (IHdlNode node : allPorts) {
			if (node instanceof HDLPort) {
				HDLPort port = (HDLPort)node;
				if (port.matches(destInst, destName)) {
					boolean destActiveLow = port.isActiveLow();					
					return destActiveLow ^ driverActiveLow;
				}
			}
		}
		return driverActiveLow;
	}
	
	/**
	 * Collects every node whose active-low flag differs from the driver's, so the driver itself is
	 * never in the result; with no driver, nothing is inverted.
	 */
	public Collection<IHdlNode> getInvertedNodes() {
		IHdlNode driverNode = getDriver();
		if (driverNode == null)
			return Collections.emptyList(); 
		boolean driverActiveLow = driverNode.isActiveLow();
		
		List<IHdlNode> inverted = new ArrayList<IHdlNode>();
		for (IHdlNode node : allPorts) {
			boolean nodeActiveLow = node.isActiveLow();
			if (nodeActiveLow != driverActiveLow)
				inverted.add(node);
		}
		return inverted;
	}
	
	/**
	 * Get the driver port on this signal. Note that the driver may be a sink port if 
	 * the entity's clock is generated within this signal. (We fix that by inserting
	 * internal signals for outputs.)
	 * @return driver or null if nothing is driving this signal. 
	 */
	public IHdlNode getDriver() {
		// The origin is the fallback, and the sorted scan below replaces it with the first node
		// whose priority is a driver; if none has such a priority, the cached value (the origin)
		// stays.
		if (driver == null && !allPorts.isEmpty())
			driver = getOrigin();
		// This call re-sorts allPorts in place when it is out of order, which also changes the
		// order that getConnectedPorts exposes.
		for (IHdlNode port : getSortedNodes()) {
			EPortPriority portPriority = port.getPriority();
			if (portPriority.isDriver()) {
				driver = port;
				break;
			}
		}			
		return driver;
	}
	
	public IHdlNode getOrigin() {
		// Only needed after removeConnectedPort has cleared the origin; the scan picks the
		// lowest-ranked node, exactly as addConnectedPort would have.
		if (origin == null && !allPorts.isEmpty()) {
			for (IHdlNode port : allPorts)
				if (isBetterOrigin(port, origin))
					origin = port;
		}
		return origin;
	}
	
	private List<IHdlNode> getSortedNodes() {
		if (!sorted) {
			sorted = true;
			// A TreeSet keeps only one of any nodes that compare equal (same priority and same
			// toString), so such duplicates are dropped from allPorts here.
			Set<IHdlNode> sortedPorts = new TreeSet<IHdlNode>(comparator);
			sortedPorts.addAll(allPorts);
			allPorts.clear();
			allPorts.addAll(sortedPorts);		
		}		
		return allPorts;
	}
	
	public Collection<IHdlNode> getConnectedPorts() {
		return allPorts;
	}
	
	public void setHdlType(HDLType type) {
		this.type = type;
	}
	
	public HDLType getHDLType() {
		// An explicit type from setHdlType takes precedence; otherwise the origin's type is used,
		// which needs at least one node.
		if (type != null)
			return type;
		return getOrigin().getHdlType();
	}
	
	public String getHDLName() {
		return getHdlName(false);
	}
	
	private String getHdlName(boolean forInline) {
		IHdlNode originNode = getOrigin();
		EPortPriority priority = originNode.getPriority();
		
		
		IHdlNode driverNode = getDriver();
		// For a constant origin in inline code, the name comes from the first OUTPUT or
		// EXT_OUTPUT_COPY node after index 0 (index 0 is the constant origin); priority still
		// holds CONSTANT, so the decorated style stays "const".
		if (priority == EPortPriority.CONSTANT &&  forInline) {
			// We want the name for inline code.  If we're connected to constant,
			// we really want the name of the signal driving the constant value.
			List<IHdlNode> sortedNodes = getSortedNodes();
			for (int i = 1; i < sortedNodes.size(); i++) {
				IHdlNode node = sortedNodes.get(i);
				EPortPriority nodePri = node.getPriority();
				if (nodePri == EPortPriority.OUTPUT || nodePri == EPortPriority.EXT_OUTPUT_COPY) {
					driverNode = node;
					originNode = node;
					break;
				}					
			}
		}
		
		String name = getSignalNameInternal(originNode, driverNode);
		if (name == null)
			return null;
		// External names are returned as they are; the other names are decorated with a style
		// chosen by the origin's priority.
		if (priority.isExternal())				
			return name; // External ports don't need to be converted

		String style;
		if (priority == EPortPriority.CONSTANT)
			style = "const";
		else if (priority == EPortPriority.EXT_OUTPUT_COPY)
			style = "internal";
		else
			style = "signal";
		return nameDec.getSafeName(name, style);
	}
	
	private String getSignalNameInternal(IHdlNode originNode, IHdlNode driverNode) {
		
		// The name is the origin's prefix, plus "_" and a suffix only when the origin has a
		// suffix, and the driver's suffix is preferred; for example, prefix "cpu", origin suffix
		// "clk" and driver suffix "clk_out" give "cpu_clk_out".
		String name = originNode.getSignalPrefix();
		String suffix = originNode.getSignalSuffix();
		
		if (suffix != null) {
			String driverSuffix = driverNode.getSignalSuffix();
			if (driverSuffix != null)
				suffix = driverSuffix;			
			name = name + "_" + suffix;
		}
		return name;
	}
	
	public IModuleGenerateInline.ISignal getHDLInlineSignal() {
		return new HDLInlineSignal();
	}
	
	/**
	 * A view for inline generation: getName marks the net as used inline and returns the inline
	 * name, and the other getters delegate to getHDLType on each call, so a later setHdlType is
	 * reflected.
	 */
	class HDLInlineSignal implements IModuleGenerateInline.ISignal {
		@Override
		public String getName() {
			usedInInline = true;
			return getHdlName(true);
		}

		@Override
		public int getLowerBound() {
			return getHDLType().getLowerBound();
		}

		@Override
		public IPort.VhdlType getVHDLType() {
			return getHDLType().getVHDLType();
		}

		public int getWidth() {
			return getHDLType().getWidth();
		}		
	}
	
	public boolean writeSignalDeclaration(PrintStream out,
			IWriterTool writerTool) {
		
		// getOrigin must run first, because the lines below read the origin field directly.
		if (getOrigin() == null)
			throw new EntityWritingError("Net with no ports");
		
		EPortPriority originPriority = origin.getPriority();
				
		if (origin.getPriority().isExternal())
			return false; 	// No need to write signal
		
		// A constant net is declared only when inline code referenced it; the false return tells
		// the caller nothing was written.
		if (originPriority == EPortPriority.CONSTANT && !usedInInline)
			return false;
		
		String name = getHdlName(true);		
		HDLType origType = getHDLType();
		// With a shadow, the main signal is declared with a group type built from the original
		// type, and a second signal with the "fields"-decorated name keeps the original type.
		HDLType hdlType = hasShadow? HDLType.createGroupType(origType, null, null) : origType;		
		writerTool.writeSignalDeclaration(name, hdlType, generateComment(), out);

		if (hasShadow) {
			String shadowComment = Msgs.SHADOW_SIGNAL.toString();
			writerTool.writeSignalDeclaration(makeShadowName(name), origType, shadowComment, out);
		}
		return true;
	}
	
	/**
	 * Returns the field list shared by all nodes that have one; nodes without fields are skipped,
	 * and any external or CONSTANT node, or two nodes with unequal lists, make the result null.
	 */
	public FieldListInfo getFieldList() {
		FieldListInfo fields = null;
		boolean enable = true;

		for (IHdlNode port : allPorts) {
			EPortPriority portPriority = port.getPriority();
			if (portPriority.isExternal() || portPriority == EPortPriority.CONSTANT)
				enable = false;
			FieldListInfo portFields = port.getFields();
			if (portFields == null)
				continue;
			
			if (fields == null)
				fields = portFields;
			else if (!fields.equals(portFields))
				// Different field types here
				enable = false;								
		}
		return enable? fields : null;
	}

	
	public void writeSignalAssignment(PrintStream out,
			IWriterTool writerTool) {
		// getHDLName also runs getDriver, so the driver field read below is current; the TreeSet
		// yields distinct external output or bidir names in sorted order, skipping the net's own
		// name.
		String netName = getHDLName();
		Set<String> signalNames = new TreeSet<String>();
		
		for (IHdlNode node : allPorts) {
			EPortPriority priority = node.getPriority();
			if (priority == EPortPriority.EXT_OUTPUT || priority == EPortPriority.EXT_BIDIR) {
				String signalName = node.getSignalPrefix();
				if (!signalName.equals(netName))
					signalNames.add(signalName);
			}
		}
		if (hasShadow && netName != null)
			signalNames.add(makeShadowName(netName));
		
		boolean valid_fragments = false;
		HDLPort driver = null;
		if (this.driver instanceof HDLPort) {
			driver = (HDLPort)this.driver;
		}
		// Fragments apply only when the driver is a port whose priority is either a driver or
		// external (not both), its fragment list differs from a single full-width fragment of its
		// own port, and the net is not marked driven.
		if (driver != null 
				&& (driver.getPriority().isDriver() ^ driver.getPriority().isExternal())
				&& driver.getFragments() != null
				&& !driver.getFragments().equals(PortFragmentList.create(driver.getPortName(), driver.getPortWidth()))
				&& !driven) {
			valid_fragments = true;
		}
				
		// For a constant net, each external name gets the constant, and so does the inline name
		// when it was used; for fragments, the net gets the fragment expression unless that
		// expression is the net name itself; otherwise each external name is assigned from the
		// net.
		if (hasConstantValue()) {
			for (String signalName : signalNames)
				writerTool.writeSignalConstantAssignment(signalName, getHDLType(), getConstantValue(false), out);
			if (usedInInline) 
				writerTool.writeSignalConstantAssignment(getHdlName(true), getHDLType(), getConstantValue(false), out);			
		}
		else if (valid_fragments) {
			String fragmentString = writerTool.getFragmentString(this); 
			if (!fragmentString.equals(getHDLName())) {
				writerTool.writeSignalConstantAssignment(getHDLName(), fragmentString, out);
			}
		}
		else {
			for (String signalName : signalNames)
				writerTool.writeSignalConstantAssignment(signalName, netName, out);
		}
		
	}
	
	private String makeShadowName(String name) {
		return nameDec.getSafeName(name, "fields");		
	}
	
	private Map<EPortPriority, Integer> getNodeTypeMap() {
		// Every priority is preset to 0, so the increment below and callers' lookups never meet a
		// null count.
		Map<EPortPriority, Integer> nodesOfType = new EnumMap<EPortPriority, Integer>(EPortPriority.class);
		for (EPortPriority priority : EPortPriority.values())
			nodesOfType.put(priority, 0);
		for (IHdlNode node : getConnectedPorts()) {
			EPortPriority priority = node.getPriority();
			nodesOfType.put(priority, nodesOfType.get(priority) + 1);
		}
		return nodesOfType;
	}
	
	private String generateComment() {
		// A single-node net uses that node's own comment when it has one; otherwise the comment
		// reads "sources -> sinks", for example one driver "a" with sinks "b" and "c" gives "a ->
		// [b, c]".
		if (allPorts.size() == 1) {
			String comment = allPorts.iterator().next().getComment();
			if (comment != null)
				return comment;
		}
		List<String> sources = new ArrayList<String>();
		List<String> sinks = new ArrayList<String>();
		for (IHdlNode port : allPorts) {
			String displayString = port.getCommentString();
			if (displayString == null)
				continue;
			EPortPriority portPriority = port.getPriority();			
			if (portPriority == EPortPriority.EXT_OUTPUT_COPY)
				continue;  // Don't print names of internal signals						
			if (portPriority.isDriver())
				sources.add(displayString);
			else
				sinks.add(displayString);
		}
		if (sources.isEmpty() && sinks.isEmpty())
			return null;
		
		return String.format("%s -> %s", getDisplayComment(sources), getDisplayComment(sinks));
	}
	
	private String getDisplayComment(Collection<String> names) {
		if (names.size() == 0)
			return "[]";
		if (names.size() == 1)
			return names.iterator().next();
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		for (String name : names)
			sb.append(name).append(", ");
		// Drops the trailing ", " left after the last name.
		sb.setLength(sb.length()-2);
		sb.append(']');
		return sb.toString();
	}

	
	public boolean isDangling() {
		// An empty net, or a single node that is not LOCAL, counts as dangling; a lone LOCAL node
		// does not.
		if (allPorts.size() == 0)
			return true;
		if (allPorts.size() == 1)
			return allPorts.iterator().next().getPriority() != EPortPriority.LOCAL;
		return false;
	}
	
	public void addInternalCopyIfNeeded() {
		IHdlNode theOrigin = getOrigin();
		// Only an EXT_OUTPUT origin can need a copy; a copy is needed when any INPUT or
		// PREFER_INPUT node is present, or when there are two or more EXT_OUTPUT nodes.
		if (theOrigin.getPriority() != EPortPriority.EXT_OUTPUT)
			return;  // Not an output

		
		Map<EPortPriority, Integer> nodesOfType = getNodeTypeMap();
		
		boolean needInternalCopy = false;
		if (nodesOfType.get(EPortPriority.PREFER_INPUT) > 0)
			needInternalCopy = true;

		if (nodesOfType.get(EPortPriority.INPUT) > 0)
			needInternalCopy = true;
		else if (nodesOfType.get(EPortPriority.EXT_OUTPUT) > 1)
			needInternalCopy = true;
		if (!needInternalCopy)
			return;
		
		IHdlNode theDriver = getDriver();
		if (theDriver == null)
			theDriver = theOrigin;
		
		// The copy is named from the driver, falling back to the origin; addConnectedPort may make
		// the copy the new origin if it ranks ahead of the current one.
		String name = getSignalNameInternal(theDriver, theDriver);
		IHdlNode originCopy = SpecialHDLPort.create(name, theOrigin.getHdlType(),
				EPortPriority.EXT_OUTPUT_COPY, null);
		addConnectedPort(originCopy);
	}
	
	public void addShadowCopy() {
		hasShadow = true;
	}
	
	@Override
	public String toString() {
		return allPorts.toString();
	}
	
	boolean hasConstantValue() {
		IHdlNode theDriver = getDriver();
		return theDriver instanceof ConstantHDLPort;
	}
	
	public BigInteger getConstantValue(boolean invert) {
		IHdlNode theDriver = getDriver();
		if (theDriver instanceof ConstantHDLPort) {
			ConstantHDLPort constPort = (ConstantHDLPort)theDriver;
			BigInteger constant = constPort.getConstant();
			if (invert) {
				int width = theDriver.getHdlType().getWidth();
				// The mask is width ones, so with width 4 the constant 3 (0011) inverts to 12
				// (1100).
				BigInteger mask = BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE);
				constant = constant.xor(mask);
			}
			return constant;
		}
		return null;
	}
		
	
	
	static boolean isBetterOrigin(IHdlNode propose, IHdlNode origin) {
		return comparator.compare(propose, origin) < 0;
	}
	
	private static final Comparator<IHdlNode> comparator = new Comparator<IHdlNode>() {
		@Override
		public int compare(IHdlNode o1, IHdlNode o2) {
			// A null node ranks after every node, so any real node beats a null origin; nodes of
			// equal priority are ordered by toString, which keeps the order deterministic.
			if (o1 == null)
				return o2 == null? 0 : 1;
			if (o2 == null)
				return -1;
			
			// First compare on the priority.
			int pc = o1.getPriority().compareTo(o2.getPriority());
			if (pc == 0)
				pc = o1.toString().compareTo(o2.toString());
			return pc;
		}	
	};
	/**
	 * Marks the net so that writeSignalAssignment never writes a fragment assignment for it.
	 */
	void markAsDriven() {
		this.driven = true;
	}
}
