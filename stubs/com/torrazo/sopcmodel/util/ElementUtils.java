/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.utilities.Utilities;

public final class ElementUtils {
	private ElementUtils() {
	}

	public static boolean getExistsOnHdl(IParameterDescriptor<?> pd) {
		IParameterHDLPresence presence = pd.getExtension(IParameterHDLPresence.class);
		return presence != null && presence.isExistsOnChildHdl();
	}

	/** Null when the parameter has no HDL type. */
	public static IParameterHDLType.VHDLGenericType getVhdlType(IParameterDescriptor<?> pd) {
		IParameterHDLType type = pd.getExtension(IParameterHDLType.class);
		return type != null ? type.getParameterHDLType() : null;
	}

	public static IParameterDescriptor<?> getParameterDescriptor(IModule module, String name) {
		for (IParameterDescriptor<?> pd : Utilities.nonNull(module.getParameterDescriptors()))
			if (pd.getName().equals(name))
				return pd;
		return null;
	}

	/** "module.point" */
	public static String getConnectionPointFullName(IConnectionPoint point) {
		IModule module = point.getModule();
		return module != null ? module.getName() + "." + point.getName() : point.getName();
	}
}
