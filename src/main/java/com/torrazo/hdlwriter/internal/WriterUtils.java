/*
 * Static helpers for writing module entities: resolving a parameter's width expression to an
 * integer, reading parameter values as a requested type with Boolean and BigInteger conversion,
 * and listing a module's ports for aligned output. getSortedPorts pairs each port with a comment
 * naming its connection point and role, and maxPortNameLength and maxStringLength give column
 * widths. Null collections from the model are treated as empty.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLWidth;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class WriterUtils {
	
	/**
	 * Evaluate the width of a parameter as a non-null integer primitive
	 */
	protected static int evalWidthExpr(IModule module, ParamInfo param) {
		String widthExpr = getWidthExpr(module,param);
		
		if (AltString.stringIsInt(widthExpr))
			return AltString.stringToInt(widthExpr);
		
		IParameterDescriptor<?> linkedParam = 
			ElementUtils.getParameterDescriptor(module, widthExpr);
		if (linkedParam != null) {
			Object value = 
				module.getValue(linkedParam.getName(), 
								linkedParam.getType());
			if (value != null)
				value = convert(value, Integer.class);
			
			if (value instanceof Integer) {
				return (Integer)value;
			}
		}
		
		String message = 
			String.format("parameter %s is a std_logic_vector but its width is not known", 
						  param.getName());
		throw new EntityWritingError(message);		
	}
	
	/**
	 * The parameter's own expression wins; otherwise the HDL-width extension of the module's
	 * descriptor of the same name is used; with neither, the result is "".
	 */
	protected static String getWidthExpr(IModule module,ParamInfo param) {
		String widthExpr = param.getWidthExpr();
		if (AltString.isNotBlank(widthExpr))
			return widthExpr;
		
		IParameterDescriptor<?> instanceParam = 
			ElementUtils.getParameterDescriptor(module, param.getName());		
		if (instanceParam != null) {		
			IParameterHDLWidth widthExt = 
				instanceParam.getExtension(IParameterHDLWidth.class);
			if (widthExt != null) {
				String instanceWidth = widthExt.getParameterHDLWidthExpr();
				if (AltString.isNotBlank(instanceWidth))
					return instanceWidth;
			}
		}
		
		return "";
	}
	
	/**
	 * Get the value of a parameter as the requested bean property type.
	 * Will return null if the descriptor specifies no default value or 
	 * the module returns the value as null.
	 */
	protected static <T>T getModuleValue(IModule module,ParamInfo param,
										 Class<T> clazz,boolean useDefault) {
		Class<?> type = param.getJavaType();
		Object value;
		if (!useDefault) {
			value = module.getValue(param.getName(),type);
		} else {
			value = param.getDefaultValue();
		}		
		if (value == null)
			return null;
		
		value = convert(value,clazz);
				
		if (!clazz.isInstance(value)) {
			throw new EntityWritingError("Unsupported Java type for parameter "+param.getName());
		}
		
		return clazz.cast(value);
	}

	/**
	 * Converts only to Boolean or BigInteger: Integer 0 gives false, Long 5 gives true, and
	 * Boolean TRUE gives BigInteger.ONE. Other pairs come back unchanged for the caller to check.
	 * value must be non-null.
	 */
	private static <T>Object convert(Object value,Class<T> clazz) {
		Class<?> valueClass = value.getClass();
		if (valueClass!=clazz) {
			if (clazz==Boolean.class) {
				if (valueClass==Integer.class) {
					value = ((Integer)value).intValue()!=0;
				} else if (valueClass==Long.class) {
					value = ((Long)value).longValue()!=0;
				} else if (valueClass==BigInteger.class) {
					value = !(value.equals(BigInteger.ZERO));
				}
			} else if (clazz==BigInteger.class) {
				if (valueClass==Integer.class) {
					value = BigInteger.valueOf(((Integer)value).intValue());
				} else if (valueClass==Long.class) {
					value = BigInteger.valueOf(((Long)value).longValue());
				} else if (valueClass==Boolean.class) {
					value = value.equals(Boolean.TRUE) ? BigInteger.ONE : BigInteger.ZERO;
				}
			}
		}
		return value;
	}
	
	protected static int maxPortNameLength(IModule module) {
		// Starts at 1, so a module without ports still gives a width of 1.
		int max=1;
		Collection<IPort> ports = getUniquePorts(module);
		for (IPort port : ports) {
			int len = port.getName().length();
			if (max<len) {
				max = len;
			}
		}
		return max;
	}

	protected static Collection<IConnectionPoint> getConnectionPointsWithPorts(IModule module) {
		Collection<IConnectionPoint> cps = nonNull(module.getConnectionPoints());
		Collection<IConnectionPoint> cpsWithPorts = new ArrayList<IConnectionPoint>(cps.size());
		for (IConnectionPoint cp : cps) {
			if (!nonNull(cp.getPorts()).isEmpty())
				cpsWithPorts.add(cp);
		}
		return cpsWithPorts;
	}
	
	/**
	 * Ports are keyed by name in a TreeMap: the first port seen for a name is kept, and the result
	 * is sorted by name.
	 */
	protected static Collection<IPort> getUniquePorts(IModule module) {
		Map<String,IPort> visited = new TreeMap<String,IPort>();
		for (IConnectionPoint point : nonNull(module.getConnectionPoints())) {
			for (IPort port : nonNull(point.getPorts())) {
				String name = port.getName();
				if (visited.containsKey(name))
					continue;
				visited.put(name,port);
			}
		}
		return visited.values();
	}

	/**
	 * Maps a null point or null name to "" so lengths and formatting never see null.
	 */
	private static String getCpName(IConnectionPoint cp) {
		String result = null;
		if (cp != null) {
			result = cp.getName();
		}
		if (result == null) {
			result = "";
		}
		return result;
	}

    /**
     * Walks connection points in order and pairs each matching port with a "point.role" comment
     * whose point name is right-aligned to the longest name. Example: points "clk" and "avalon"
     * give "%6s.%s", so clk's first port reads "   clk.clk". Ports matched by no point follow,
     * with a null comment.
     */
    protected static Map<PortInfo,String> getSortedPorts(IModule module) {
    	Map<PortInfo, String> sorted = new LinkedHashMap<PortInfo,String>();
    	
        List<PortInfo> xports = PortInfo.makeList(module);  
        Map<String, PortInfo> ports = new LinkedHashMap<String, PortInfo>();
        for (PortInfo port : xports) {
        	ports.put(port.getName(), port);
        }
        
	    List<IConnectionPoint> cps = Utilities.nonNull(module.getConnectionPoints());
        int maxCpNameLength = 1;
	    for (IConnectionPoint cp : cps) {
	    	maxCpNameLength = Math.max(maxCpNameLength, getCpName(cp).length());
	    }
	    
        String format = String.format("%%%ds.%%s", maxCpNameLength);
	    for (IConnectionPoint cp : cps) {
	    	String cpName = getCpName(cp);
	    	
	    	for (IPort rawPort : Utilities.nonNull(cp.getPorts())) {
	    		PortInfo port = ports.get(rawPort.getName());
	    		if (port == null)
	    			continue;
	    		// Removing the matched entry makes a port name shared by several points take the
	    		// comment of the first point only.
	    		ports.remove(port.getName());
	    		
	    		String comment = String.format(format, cpName, rawPort.getRole());
	    		sorted.put(port, comment);
	    		
		    	// Only the first port of each point shows the point name; later ones get spaces in
		    	// its place.
		    	cpName = "";
	    	}
	    }
	    for (PortInfo port : ports.values()) {
    		sorted.put(port, null);
	    }
	    return sorted;
    }

    /**
     * Returns 0 when every entry at pos is null; every line must be longer than pos.
     */
    protected static int maxStringLength(List<String[]> lines,int pos) {
		int maxLength=0;
		for (String[] line : lines) {
			String item = line[pos];
			if (item==null)
				continue;
			maxLength = Math.max(maxLength,item.length());
		}
		return maxLength;
    }
	
	protected void removeTrailingSpaces(StringBuffer buffer) {
		int length = buffer.length();
		// Character.isSpaceChar matches Unicode space separators, so trailing tabs are kept.
		while (length>0 && Character.isSpaceChar(buffer.charAt(length-1))) {
			--length;
		}
		buffer.setLength(length);
	}
	
	protected static <T>Collection<T> nonNull(Collection<T> c) {
		// Returns a shared empty list in place of null.
		return c != null ? c : Collections.<T>emptyList();
	}
    
}
