/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.moduleext;

public interface IModuleGenerateFileSets2 {
	interface IInstantiationInfo2 extends IGenerateCallbacks.IInstantiationInfo {
		String getName();
		/** False when the child is instantiated without its HDL parameters. */
		boolean getUseHdlParams();
	}
}
