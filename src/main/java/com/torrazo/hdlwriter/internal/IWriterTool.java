/*
 * Covers one HDL output language for the writer: its reserved words, comment prefix and file type,
 * plus emitters for headers, entity and component declarations, architecture bodies,
 * instantiations, record types, signal declarations and signal assignments. HdlSignal makes the
 * signal-level calls, passing names from its NameDecorator and the PrintStream to write into.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.utilities.NameDecorator;

import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

public interface IWriterTool {
	public String getCommentPrefix();

	public FileType getFileType(boolean forSimulation);
	public Set<String> getReservedWords();
	public boolean canReadFromOutputs();
	public void writeHeader(Set<String> libraries, Set<String> packages, PrintStream out);
	public void writeEntityDeclaration(ComponentKey key, IModule module, PrintStream out);
	public boolean needComponentDeclaration();
	public void writeComponentDeclaration(ComponentKey key, IModule module, PrintStream out);
	public void startArchitecture(String moduleName,
			PrintStream out);
	public void startBeginBody(IModule module, NameDecorator nameDec, PrintStream out);
	public void endArchitecture(String moduleName, PrintStream out);
	public void writeInstantiation(IModule module, String instanceName, String componentName,
			Map<String, String> portMap, ISignalAssignmentMap signalMap, PrintStream out);		
	public Set<EPortPriority> getInvertablePorts();
	public void writeComment(String comment, PrintStream out);
	public void writeRecordDefinition(String typeName,
			FieldListInfo fields, PrintStream out);
	public void writeSignalDeclaration(String signalName, HDLType type, 
			String comment, PrintStream out);

	/**
	 * HdlSignal uses this form both to copy one net name into another and to assign a fragment
	 * expression.
	 */
	public void writeSignalConstantAssignment(String signalName, String value, PrintStream out);
	/**
	 * HdlSignal passes the net's HDLType together with the driver's constant value.
	 */
	public void writeSignalConstantAssignment(String signalName, HDLType type, BigInteger value,
			PrintStream out);
	/**
	 * HdlSignal skips the resulting assignment when this expression equals the net's own name.
	 */
	public String getFragmentString(HdlSignal fragmentSignal);
	public String getFragmentSignal(String signal, int width, int lsb, int portWidth, boolean noindex);
	public String getInversion();
	public String getConcatenation(String first, String second);
}
