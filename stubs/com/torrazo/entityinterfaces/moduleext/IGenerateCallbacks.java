/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;

import java.io.IOException;
import java.io.OutputStream;

/** What the tool hands a writer: names for the children it instantiates and files to write to. */
public interface IGenerateCallbacks {
	enum FileCategory { FILESET }

	interface IInstantiationInfo {
		/** The HDL module name under which the child is instantiated. */
		String getChildModuleName();
	}

	IInstantiationInfo triggerChildInstantiation(IModule submodule, FileType language);

	OutputStream getOutputStream(String leafName, FileType type, FileCategory category) throws IOException;
}
