/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.etcprivate;

import com.torrazo.entityinterfaces.IModule;

/** System extension: a comment written above each child. */
public interface IModuleSystemComment {
	String getComment(IModule child);
}
