/*
 * Builds a sample HDL instantiation of a module and returns it as a string, in Verilog or VHDL.
 * The first overload settles on a component name and passes it to the second. The second picks a
 * writer tool and gives every parameter that exists in HDL a placeholder value. It then writes the
 * text into an in-memory stream, putting a component declaration first for VHDL.
 */
package com.torrazo.hdlwriter.utilities;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.hdlwriter.internal.ComponentKey;
import com.torrazo.hdlwriter.internal.IWriterTool;
import com.torrazo.hdlwriter.internal.VHDLWriterTool;
import com.torrazo.hdlwriter.internal.VerilogWriterTool;
import com.torrazo.sopcmodel.util.ElementUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HdlWriterUtilities {
	
	private static final String DEFAULT_INSTANCE_NAME = "u0";
	
	/**
	 * Falls back from the element class name to the module name, and then to "a_component", so the
	 * name is never null.
	 */
	public static String getSampleInstantiation(IModule sm, IModuleGenerateHDL.HDLLanguage hdlLanguage) {
		String componentName = null;
		IElementClass ec = sm.getElementClass();
		if (ec != null) {
			componentName = ec.getName();
		}
		if (componentName == null) {
			componentName = sm.getName();
		}
		if (componentName == null) {
			componentName = "a_component";
		}
		return getSampleInstantiation(componentName, sm, hdlLanguage);
	}

	public static String getSampleInstantiation(String componentName, IModule sm, IModuleGenerateHDL.HDLLanguage hdlLanguage) {
		
		// Every language other than VHDL gets Verilog output.
		IWriterTool tool = new VerilogWriterTool();
		if (hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL) {
			tool = new VHDLWriterTool();
		}
		
		String instanceName = DEFAULT_INSTANCE_NAME;
		// LinkedHashMap keeps the parameters in descriptor order in the written text.
		Map<String, String> parameterValues = new LinkedHashMap<String, String>();
		for (IParameterDescriptor<?> pd: sm.getParameterDescriptors()) {
			boolean existsOnHdl = ElementUtils.getExistsOnHdl(pd);
			if (existsOnHdl) {
				String name = pd.getName();
				
				String placeholderValue = "VALUE_FOR_" + name;
				IParameterHDLType.VHDLGenericType vhdlType = ElementUtils.getVhdlType(pd);
				if (vhdlType != null) {
					// For a parameter WIDTH with a VHDL type, this prefixes the enum constant
					// name, giving "<CONSTANT>_VALUE_FOR_WIDTH"; without a type it stays
					// "VALUE_FOR_WIDTH".
					placeholderValue = vhdlType.name()+"_"+placeholderValue;
				}
				
				parameterValues.put(name, placeholderValue);
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos);
		// VHDL needs a component declaration ahead of the instantiation
		if (hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL) {
			tool.writeComponentDeclaration(new ComponentKey(componentName, null, null), sm, ps);
		}
		tool.writeInstantiation(sm, instanceName, componentName, parameterValues, null, ps);
		
		// Decodes the collected bytes with the platform default charset.
		return bos.toString();

	}
	
}
