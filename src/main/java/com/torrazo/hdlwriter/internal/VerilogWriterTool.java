/*
 * Writes Verilog, or SystemVerilog when packed structs are needed, for generated modules and their
 * instances. It covers the module header with its parameter and port lists, a generate block that
 * checks parameters, instantiations with parameter overrides and port maps, signal and struct
 * declarations, constant assigns, and bit-select or concatenation expressions for port fragments.
 * Most output is aligned into columns: rows are gathered as string arrays, column widths come from
 * maxStringLength, and a printf format string is built from those widths. The last row is held by
 * reference so that only it omits the trailing comma. Signal declarations instead share three
 * running width maxima kept across calls on the same instance.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VerilogWriterTool extends WriterUtils implements IWriterTool {
   private static final String COMMENT_STRING = "//";
   /**
    * Running column widths for writeSignalDeclaration; they start at 1 because a left-justify flag
    * in a Java format string needs a positive width.
    */
   private int maxSignalTypeLength = 1;
   private int maxSignalWidthLength = 1;
   private int maxSignalNameLength = 1;

   @Override
   public String getCommentPrefix () {
      return COMMENT_STRING;
   }
   
   @Override
   public FileType getFileType(boolean hasStructure) {
      // Only SystemVerilog supports the typedef struct packed that writeRecordDefinition emits, so
      // structured output picks that file type.
      return hasStructure ?
         FileType.SYSTEM_VERILOG :
         FileType.VERILOG;
   }
   
   @Override
   public Set<String> getReservedWords() {
      // The same reserved-word set is returned whether the output is Verilog or SystemVerilog.
      return ReservedWords.systemVerilogReservedWords;
   }
   
   @Override
   public boolean canReadFromOutputs() {
      return true;
   }
   
   @Override
   public void writeHeader (Set<String> vhdlLibraries,
                            Set<String> vhdlPackages, 
                            PrintStream out) {
      // Verilog has no header
   }
   
   @Override
   public void writeEntityDeclaration (ComponentKey key, 
                                       IModule m, 
                                       PrintStream out) {
      String name = key.getName();

      // The module name is printed without a newline so that an optional " #(" parameter block and
      // then " (" stay on the header line; writePorts fills the list before the closing "\t);".
      out.print (String.format ("module %s", name));
      writeParameters (m, out);
      out.println (" (");
      writePorts (m, out);
      out.println ("\t);");
      out.println ();
   }

   private static void writeParameters (IModule m, PrintStream out) {
      // A module with no parameters returns here before anything is printed, so the header has no
      // #( ) block at all.
      List<ParamInfo> params = ParamInfo.makeList (m);
      if (params.isEmpty ()) {
         return;
      }

      List<String[]> lines = new ArrayList<String[]> ();
      String[] lastLine = null;

      for (ParamInfo param : params) {
         String value = getVerilogParamValue (m, param);
         IParameterHDLType.VHDLGenericType paramType = param.getType ();
         String type = "";
         // Only std_logic_vector parameters get a packed range, whose upper bound is the width
         // expression passed through Utilities.simplify; other types leave the type column empty.
         if (paramType == IParameterHDLType.VHDLGenericType.STD_LOGIC_VECTOR) {
            type = String.format ("[%s:0]", 
                                  Utilities.simplify (getWidthExpr (m, param), -1));
         }
         lastLine = new String[] { type, param.getName (), value };
         lines.add (lastLine);
                                
      }

      if (lines.isEmpty ()) {
         return;
      }

      int maxTypeLength = maxStringLength (lines, 0);
      int maxNameLength = maxStringLength (lines, 1);
      // For example, a type column 5 wide plus 1 and a name column 5 wide give
      // "\t\tparameter%-6s%-5s = %s\n", which pads an empty type with spaces so that all names
      // line up.
      String formatString = 
         String.format ("\t\tparameter%%-%ds%%-%ds = %%s\n", 
                        maxTypeLength + 1, 
                        maxNameLength);
      StringBuffer buffer = new StringBuffer ();
      
      out.println (" #(");

      for (String[] line : lines) {
         // The identity check (not equals) against the final row gives every parameter except the
         // last a trailing comma on its value.
         if (line != lastLine) {
            line[2] += ",";
         }
         // The cast spreads the array as the varargs of format, one argument per column.
         buffer.append (String.format (formatString, (Object[])line));
      }

      out.print (buffer.toString ());
      out.print ("\t)");
   }

   @Override
   public boolean needComponentDeclaration() {
      return false;
   }
   
   @Override
   public void writeComponentDeclaration(ComponentKey key, 
                                         IModule module, 
                                         PrintStream out) {
      throw new EntityWritingError("No component declarations in verilog");
   }

   private void writePorts (IModule m, PrintStream out) {
      // Each port maps to an optional comment string; a null value selects the short format
      // without a comment column.
      Map<PortInfo, String> ports = getSortedPorts (m);

      if (ports.isEmpty ()) {
         return;
      }

      List<String[]> lines = new ArrayList<String[]> ();
      String[] lastLine = null;
      
      for (Map.Entry<PortInfo, String> entry : ports.entrySet ()) {
         PortInfo port = entry.getKey ();
         String name = port.getName ();
         String dir  = getDirectionString (port.getDirection ());
         HDLType type = HDLType.extractTypeFromPort (port);
         // A non-strict range is used, so a one-bit vector whose range would be [0:0] prints as a
         // scalar wire.
         String typeStr = typeToWidth (type);

         lastLine = new String[] { dir, typeStr, 
                                   name, entry.getValue () };
         lines.add (lastLine);
      }

      // The extra 1 on the width column leaves a space before the name, and the extra 1 on the
      // name column makes room for the comma appended below after the widths were measured, e.g.
      // names "clk" and "reset" give 6, which fits "reset,".
      int maxWidthLength = maxStringLength (lines, 1) + 1;
      int maxNameLength  = maxStringLength (lines, 2) + 1;
      String shortFormat = 
         String.format ("\t\t%%-6s wire %%-%ds%%s", maxWidthLength);
      String longFormat  = 
         String.format ("\t\t%%-6s wire %%-%ds%%-%ds // %%s", 
                        maxWidthLength, 
                        maxNameLength);

      StringBuffer buffer = new StringBuffer ();
      
      for (String[] line : lines) {
         if (line != lastLine) {
            line[2] += ',';
         }

         String format = (line[3] == null ? shortFormat : longFormat);
         buffer.append (String.format (format, (Object[])line));
         // This strips the padding that the format leaves at the end of a line before the newline
         // is added.
         removeTrailingSpaces (buffer);
         buffer.append ('\n');
      }

      out.print (buffer.toString ());
   }
   
   /**
    * Bidir falls through to default, so any direction other than Input or Output is written as
    * inout.
    */
   private static String getDirectionString (IPort.Direction dir) {
      switch (dir) {
         case Input:
            return "input";
             
         case Output:
            return "output";
             
         case Bidir:

         default:
            return "inout";
      }
   }
   
   @Override
   public void startArchitecture (String name, PrintStream out) {
      // No architecture in Verilog
   }
   
   @Override
   public void startBeginBody (IModule m, 
                               NameDecorator nameDec, 
                               PrintStream out) {
      // For each parameter flagged as affecting generated files, a generate-if compares the
      // parameter with the value the module was generated for. On a mismatch a simulation $display
      // and $stop fire, and an instance of
      // instantiated_with_wrong_parameters_error_see_comment_above is elaborated; this is the
      // broken instantiation that the printed comment refers to.
      StringBuffer generate = new StringBuffer ();
      Collection<ParamInfo> params = ParamInfo.makeList (m);
      for (ParamInfo param : params) {
         if (!param.isAffectsGeneratedFiles ()) {
            continue;
         }

         String name = param.getName ();
         String value = getVerilogParamValue (m, param);
         generate.append (String.format ("\t\tif (%s != %s)\n", name, value));
         generate.append ("\t\tbegin\n");
         generate.append ("\t\t\tinitial begin\n");
         generate.append ("\t\t\t\t$display(\"Generated module instantiated " +
                          "with wrong parameters\");\n");
         generate.append ("\t\t\t\t$stop;\n");
         generate.append ("\t\t\tend\n");
         // The check instance name is built from the parameter name plus "_check" through the name
         // decorator.
         String checkName = nameDec.getSafeName (name + "_check", null);
         generate.append ("\t\t\tinstantiated_with_wrong_parameters_error_see_comment_above\n");
         generate.append (String.format ("\t\t\t\t\t%s ( .error(1'b1) );\n",
                                         checkName));
         generate.append ("\t\tend\n");
      }

      // The explanatory comment and the generate/endgenerate wrapper are printed only if at least
      // one check was produced.
      if (generate.length () > 0) {
         out.println ("\tgenerate");
         out.println ("\t\t// If any of the display statements (or deliberately broken");
         out.println ("\t\t// instantiations) within this generate block triggers then this module");
         out.println ("\t\t// has been instantiated this module with a set of parameters different");
         out.println ("\t\t// from those it was generated for.  This will usually result in a");
         out.println ("\t\t// non-functioning system.");
         out.print (generate);
         out.println ("\tendgenerate");
         out.println ();
      }
   }

   @Override
   public void endArchitecture (String name, PrintStream out) {
      out.println ("endmodule");
   }

   @Override
   public void writeInstantiation (IModule module,
                                   String instanceName,
                                   String componentName,
                                   Map<String, String> paramExprs,
                                   ISignalAssignmentMap wiring,
                                   PrintStream out) {
      // Verilog order is kept here: module type, optional #( ) overrides, instance name, then the
      // port map.
      out.print (String.format ("\t%s", componentName));
      writeParameterAssignment (instanceName, module, paramExprs, out);
      out.print (String.format (" %s", instanceName));
      
      writePortMap (module, wiring, out);

      out.println ();
   }

   private void writePortMap (IModule module, 
                              ISignalAssignmentMap wiring,
                              PrintStream out) {
      // Rows are {port name, signal, connection-point label, role}. The used set makes a port name
      // that appears under several connection points get one row, from the first one seen.
      Collection<IConnectionPoint> cps = getConnectionPointsWithPorts (module);
      Set<String> used = new HashSet<String> ();
      List<String[]> lines = new ArrayList<String[]> ();
      String[] lastLine = null;
      // Without wiring there is no fragment information, so an empty map stands in and every port
      // gets a placeholder signal below.
      Map<String, String> fragmentPorts = 
         wiring == null ? new HashMap<String, String> () :
         wiring.getPortFragmentInfoForModule (module);
      // A fragment name is written at most once across all ports, even if several ports list it.
      List<String> finishedFragments = new ArrayList<String> ();
      
      for (IConnectionPoint cp : cps) {
         // The connection-point label is shown only on its first port's row; later rows use "."
         // (set at the bottom of the loop), so the right-justified comment column reads like
         // "avalon.read" then ".write".
         String cpName = cp.getName () + ".";

         for (IPort port : nonNull (cp.getPorts ())) {
            String portName = port.getName ();
            if (used.contains (portName)) {
               continue;
            }
            used.add (portName);

            HdlSignal assignment = null;
            if (wiring != null) {
               assignment = wiring.getSignalAssignment (port);
            }
            
            String signalName = "";
            if (assignment != null) {
               IPortFragmentList ipfl = port.getExtension (IPortFragmentList.class);
               // A port with a fragment list gets one row per fragment instead of one per port;
               // the continue below skips the per-port row.
               if (ipfl != null) {
                  for (IPortFragmentList.IFragment frag : ipfl.getFragmentList ()) {
                     if (finishedFragments.contains(frag.getName())) continue;
                     // A constant driver is sized to the fragment's width, with the port's
                     // inversion flag passed to getConstantValue.
                     if (assignment.hasConstantValue ()) {
                        BigInteger constant = 
                           assignment.getConstantValue 
                           (assignment.isPortInverted (port));
                        
                        signalName =
                           constantValue (constant, frag.getWidth ());
                     } else {
                        signalName = fragmentPorts.get(frag.getName());
                     }
                     // Signal text holding "#" is read as a list: entries are split on "##", each
                     // entry is split on "#", and only its second part is kept. The list is
                     // reversed into a Verilog concatenation, e.g. "x#a##y#b" becomes "{b,a}".
                     if (signalName.contains("#")) {
                        String[] assns = signalName.split("##");
                        StringBuffer aggregate = new StringBuffer();
                        boolean first = true;
                        aggregate.append("{");
                        List<String> assnsAsList = Arrays.asList(assns);
                        Collections.reverse(assnsAsList);
                        for (String assn : assnsAsList) {
                        	String[] pair = assn.split("#");
                        	String name = pair[1];
                        	if (!first) {
                        		aggregate.append(",");
                        	}
                        	first = false;
	                        aggregate.append(name);
                        }
                        aggregate.append("}");
                        
                        lastLine = new String[] { frag.getName(), aggregate.toString(),
                                cpName, port.getRole() };
                        lines.add (lastLine);
                     }
                     else{
                     lastLine = new String[] { frag.getName (), signalName,
                                               cpName, port.getRole() };
                     lines.add (lastLine);
                     }
                     finishedFragments.add(frag.getName());
                  }

                  continue;
               }
               // Without fragments, a constant is sized to the full port width; otherwise the
               // signal's HDL name is used, prefixed with "~" from getInversion when this port is
               // inverted.
               if (assignment.hasConstantValue ()) {
                  BigInteger constant = 
                     assignment.getConstantValue (
                        assignment.isPortInverted (port));
                  signalName = constantValue (constant, port.getWidth ());
               } else {
                  signalName = assignment.getHDLName ();
                  if (assignment.isPortInverted (port)) {
                     signalName = getInversion() + signalName;
                  }
               }

               // Once an output or inout port is connected to the signal, the signal is marked as
               // driven.
               if (port.getDirection () == IPort.Direction.Output ||
                   port.getDirection () == IPort.Direction.Bidir) {
                  // we have assigned this signal to be the output or input of
                  // this port, so mark it as in use 
                  assignment.markAsDriven ();
               }
            }
            // Without wiring, each port is still listed, with a "<connected-to-NAME>" placeholder
            // as its signal text.
            if (wiring == null) {
               signalName = "<connected-to-" + port.getName () + ">";
            }
            lastLine = new String[] { portName, signalName, 
                                      cpName, port.getRole() };
            lines.add (lastLine);
            cpName = ".";
         }
         
      }
      
      // The label column width is measured before terminated ports are added, so their longer
      // comment text does not widen it.
      int cpNameLength = maxStringLength (lines, 2);

      // Terminated ports are listed after all connected ones. Inputs and inouts with a value get a
      // sized constant; outputs or null values keep an empty signal and so print as "()".
      ITerminatedPorts termPortsExt = 
         module.getExtension (ITerminatedPorts.class);
      Map<IPort, BigInteger> termPorts = termPortsExt != null ? 
         termPortsExt.getTerminatedValues () : null;
      if (termPorts != null) {
         String terminatedComment = Msgs.TERMINATED.toString ();
         
         for (Map.Entry<IPort, BigInteger> entry : termPorts.entrySet ()) {
            IPort port = entry.getKey ();
            String portName = port.getName ();
            String signalName = "";
            BigInteger value = entry.getValue ();

            if (value != null && port.getDirection () != IPort.Direction.Output) {
               signalName = constantValue (value, port.getWidth ());
            }

            lastLine = new String[] { portName, signalName, 
                                      terminatedComment, "" };
            lines.add (lastLine);
         }
      }
         
      int portNameLength = maxStringLength (lines, 0);
      int signalNameLength = maxStringLength (lines, 1);
      // + 2 for the closing bracket and comma
      String formatString = 
         String.format ("\n\t\t.%%-%ds (%%-%ds // %%%ds%%s", 
                        portNameLength, signalNameLength + 2, cpNameLength);
      StringBuffer buffer = new StringBuffer ();

      buffer.append (" (");

      for (String[] line : lines) {
         line[1] += (line != lastLine ? ")," : ")");
         buffer.append (String.format (formatString, (Object[])line));
      }

      buffer.append ("\n\t);");
      out.println (buffer.toString ());
   }

   private static void writeParameterAssignment (String instanceName, 
                                                 IModule m, 
                                                 Map<String, String> paramExprs,
                                                 PrintStream out) {
      // A null expression map is treated as empty, so every value then comes from the module's own
      // setting.
      if (paramExprs == null) {
         paramExprs = Collections.emptyMap ();
      }

      int maxNameLength = 1;
      List<String[]> lines = new ArrayList<String[]> ();
      Collection<ParamInfo> params = ParamInfo.makeList (m);
      String[] lastLine = null;

      for (ParamInfo param : params) {
         String paramName = param.getName ();
         // An explicit expression for a parameter overrides the module's current value.
         String value = paramExprs.get (paramName);
         if (value == null) {
            value = getVerilogParamValue (m, param);
         }

         maxNameLength = Math.max (maxNameLength, paramName.length ());
         lastLine = new String[] { paramName, value, ","};
         lines.add (lastLine);
      }	

      // Without parameters nothing is printed, leaving "component instance" on the line.
      if (lines.isEmpty ()) {
         return;
      }
      out.println (" #(");
      String formatString = String.format ("\t\t.%%-%ds (%%s)%%s", 
                                           maxNameLength);
      for (String[] line : lines) {
         // Only the final row, found by reference, has its separator cleared, so the list ends
         // without a comma before "\t)".
         if (line == lastLine) {
            line[2] = "";
         }
         out.println (String.format (formatString, (Object[])line));
      }
      out.print ("\t)");
   }

   /**
    * Only ports with INPUT or PREFER_INPUT priority may be driven through an inversion; the set is
    * wrapped as unmodifiable before it is exposed.
    */
   private static final Set<EPortPriority> invertablePorts;
   static {
      Set<EPortPriority> ips = 
         EnumSet.of (EPortPriority.INPUT, EPortPriority.PREFER_INPUT);
      invertablePorts = Collections.unmodifiableSet (ips);
   }
   
   @Override
   public Set<EPortPriority> getInvertablePorts() {
      return invertablePorts;
   }

   @Override
   public void writeComment (String comment, PrintStream out) {
      if (comment != null) {
         // Each embedded newline is followed by "// ", so a multi-line comment becomes consecutive
         // Verilog line comments; a null comment prints nothing.
         String hdlcomment = comment.replace ("\n", "\n// ");
         out.println (COMMENT_STRING + " " + hdlcomment);
      }
   }
   
   @Override
   public void writeRecordDefinition (String name, 
                                      FieldListInfo fl, 
                                      PrintStream out) {
      out.println ("\ttypedef struct packed {");

      // Fields are emitted MSB first, matching packed struct layout where the first member is most
      // significant.
      List<IPortFieldList.Field> fields = fl.getFieldsMsbFirst ();
      int maxTypeLength = 1;

      // The first pass only sizes the type column from fields wider than 1 bit, since one-bit
      // fields have no range text.
      for (IPortFieldList.Field field : fields) {
         int width = field.getWidth ();
         if (width != 1) {
            String fieldType = typeToWidth (
               new HDLType (IPort.VhdlType.STD_LOGIC_VECTOR, width, 0));
            maxTypeLength = Math.max (maxTypeLength, fieldType.length () + 1);
         }
      }

      String format = String.format ("\t\tbit %%-%ds%%s;", 
                                     maxTypeLength);

      for (IPortFieldList.Field field : fields) {
         int width = field.getWidth ();
         String fieldType = "";

         if (width != 1) {
            fieldType = typeToWidth (
               new HDLType (IPort.VhdlType.STD_LOGIC_VECTOR, width, 0));
         }
         String fieldName = field.getName ();
         out.println (String.format (format, fieldType, fieldName));
      }
      // The struct type name follows the closing brace, as typedef syntax requires.
      out.println (String.format ("\t} %s;", name));
      out.println ();
   }

   @Override
   public void writeSignalDeclaration (String name, HDLType hdlType, 
                                       String comment, PrintStream out) {
      String type = hdlType.getName ();

      // A named HDL type is printed as is; otherwise a wire type is built with a strict range so a
      // one-bit vector keeps "[0:0]", right-justified within the running width plus one.
      if (type == null) {
         String widthExpr = typeToWidthMaybeStrict (hdlType, true);
         maxSignalWidthLength = Math.max (maxSignalWidthLength, 
                                          widthExpr.length ());
         type = String.format (String.format ("wire %%%ds", 
                                              maxSignalWidthLength + 1),
                               widthExpr);
      }
      // The maxima only grow, so earlier declarations may be narrower than later ones; the name
      // width counts the semicolon added after the name.
      maxSignalTypeLength = Math.max (maxSignalTypeLength, type.length ());
      maxSignalNameLength = Math.max (maxSignalNameLength, name.length () + 1);
      comment = comment != null ? " // " + comment : "";
      String format = String.format ("\t%%-%ds %%-%ds%%s",
                                     maxSignalTypeLength,
                                     maxSignalNameLength);
      out.println (String.format (format, type, name + ";", comment));
   }

   private static String typeToWidth (HDLType type) {
      return typeToWidthMaybeStrict (type, false);
   }

   private static String typeToWidthMaybeStrict (HDLType type, 
                                                 boolean strictVector) {
      // STD_LOGIC has no range. A vector gives "[upper:lower]", except that in non-strict mode an
      // upper bound whose text equals the lower bound, e.g. "0" and 0, gives "". An expression
      // bound such as "W-1" never collapses, and any other type yields "error".
      switch (type.getVHDLType ()) {
         case STD_LOGIC:
            return "";

         case STD_LOGIC_VECTOR:
            String upperBound = type.getUpperBound ();
            int lowerBound = type.getLowerBound ();
            if (!strictVector && upperBound.equals (Integer.toString (lowerBound))) {
               return "";
            }
            return String.format ("[%s:%d]", upperBound, lowerBound);
            
         default:
            return "error";
      }
   }
   
   @Override
   public void writeSignalConstantAssignment (String signal, 
                                              HDLType type, 
                                              BigInteger constant,
                                              PrintStream out) {
      // The constant becomes a sized binary literal matching the type's width.
      String value = constantValue (constant, type.getWidth ());
      writeSignalConstantAssignment (signal, value, out);
   }

   @Override
   public void writeSignalConstantAssignment (String signal, 
                                              String value, 
                                              PrintStream out) {
    
      out.println (String.format ("\tassign %s = %s;", signal, value));
      out.println ();
   }

   public String getFragmentSignal (String signal, 
                                    int width, 
                                    int lsb,
                                    IPort.VhdlType sourceType,
                                    IPort.VhdlType destType) {
      // A vector source feeding a scalar destination selects the single bit at lsb; otherwise a
      // range is formed, e.g. width 4 at lsb 8 gives "sig[11:8]".
      if (sourceType == IPort.VhdlType.STD_LOGIC_VECTOR &&
          destType   == IPort.VhdlType.STD_LOGIC) {
         return String.format ("%s[%d]", signal, lsb);
      }
      return String.format ("%s[%d:%d]",
                            signal,
                            lsb + width - 1,
                            lsb);
   }

   @Override
   public String getFragmentSignal (String signal,
                                    int width,
                                    int lsb,
                                    int portWidth,
                                    boolean noindex) {
      // A one-bit fragment at bit 0 uses the bare name when noindex is set or the port is one bit
      // wide; other one-bit fragments index by lsb, e.g. "sig[3]", and wider ones give
      // "[msb:lsb]".
      if (width < 2) {
    		  if (lsb == 0 && (noindex || portWidth == 1)) {
    			  return String.format("%s", signal);
    		  } else {
    			  return String.format("%s[%d]", signal, lsb);
    		  }
      } else {
         return String.format("%s[%d:%d]", signal, lsb + width - 1, lsb);
      }
   }

   @Override
   public String getConcatenation (String first, String second) {
      return "{ " + first + ", " + second + " }";
   }
   
   @Override
   public String getFragmentString (HdlSignal signal) {
      // A missing signal becomes the unsized zero literal "'d0".
      if (signal == null) return "'d0";
      if (signal.getDriver() != null && signal.getDriver() instanceof HDLPort) {
         HDLPort driver = (HDLPort) signal.getDriver();
         IPortFragmentList ipfl = driver.getFragments();
         // The signal name is used directly when the driving port's fragments equal the port's own
         // single whole-port list, or when the port's priority is not a driver. Otherwise one
         // select is built per fragment, in list order.
         if (ipfl.equals(PortFragmentList.create(driver.getPortName(), driver.getPortWidth()))) return signal.getHDLName();
         if (!driver.getPriority().isDriver()) return signal.getHDLName();
         String modulename = driver.getInstanceName().toLowerCase();
         String signalname = "{ ";
         List<IPortFragmentList.IFragment> fragmentList = ipfl.getFragmentList();
         int fragmentsSoFar = 0;
         for (IPortFragmentList.IFragment frag : fragmentList) {
        	 if (fragmentsSoFar > 0) signalname += ", ";
        	 IPort.VhdlType fragVhdlType = frag.getVhdlType();
        	 IPort.VhdlType portVhdlType = driver.getHdlType().getVHDLType();
            String fragName = frag.getName();
        	 int fragWidth = frag.getWidth();
        	 int fragLsb = frag.getLsb();
        	 // Each fragment selects from a net named after the lowercased instance name, an
        	 // underscore and the fragment name, e.g. "{ u1_a[1:0], u1_b[5] }".
        	 String fragmentSignal = getFragmentSignal(modulename + "_" + fragName, fragWidth, fragLsb, fragVhdlType, portVhdlType);
        	 signalname += fragmentSignal;
        	 fragmentsSoFar++;
         }
         return signalname + " }";
      } else {
         return signal.getHDLName();
      }
   }
	
   private static String getVerilogParamValue (IModule m, ParamInfo param) {
      IParameterHDLType.VHDLGenericType paramType = param.getType ();
      String paramName = param.getName ();
      String value = null;

      // Integer kinds print in decimal; BOOLEAN and STD_LOGIC print 1 or 0; vectors become sized
      // binary literals whose width comes from evalWidthExpr; strings are quoted, with a missing
      // value treated through Utilities.nonNull. Any other type returns null.
      switch (paramType) {
         case NATURAL:
         case INTEGER:
         case POSITIVE:
            value = getModuleValue (m, param, BigInteger.class, false).toString ();
            break;
                
         case BOOLEAN:
         case STD_LOGIC:
            value = getModuleValue (m, param, Boolean.class, false) ? "1" : "0";
            break;
                
         case STD_LOGIC_VECTOR:
            BigInteger intVal = getModuleValue (m, param, BigInteger.class, false);
            int width = evalWidthExpr (m, param);
            value = constantValue (intVal, width);
            break;
                
         case STRING:
            value = m.getValueString (paramName);
            value = Utilities.nonNull (value);
            value = quoteString (value);
            break;
                
         default:
            break;
      }
      return value;
   }

   static String quoteString (String value) {
      // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
      // quote is not doubled again, e.g. a"b\c becomes "a\"b\\c". Each literal backslash needs
      // four characters in a regex replacement string.
      return '"' + value.replaceAll ("\\\\", "\\\\\\\\")
                        .replaceAll ("\"", "\\\\\"") + '"';
   }

   static String constantValue (BigInteger constant, int width) {
      // A negative width is clamped to 0 so the buffer size and padding loop stay valid.
      if (width < 0) {
         width = 0;
      }

      StringBuffer sb = new StringBuffer (width + 8);
      sb.append (width).append ("'b");
      String value = constant.toString (2);

      // Extra binary digits are cut from the top, keeping the low bits, and short values are
      // left-padded with zeros, e.g. 5 at width 4 gives "4'b0101" and at width 2 gives "2'b01".
      if (value.length () > width) {
         value = value.substring (value.length () - width);
      } else if (value.length () < width) {
         for (int i = value.length (); i < width; ++i) {
            sb.append ('0');
         }
      }
      sb.append (value);

      return sb.toString ();
   }

   @Override
   public String getInversion() {
	   // The Verilog bitwise NOT is prefixed to signal names when a port is inverted in
	   // writePortMap.
	   return "~";
   }
}
