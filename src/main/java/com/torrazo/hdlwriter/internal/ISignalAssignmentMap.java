/*
 * Maps a port to the HdlSignal net holding it, and gives a module's port fragment info as string
 * pairs.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;

import java.util.Map;

public interface ISignalAssignmentMap {
	public HdlSignal getSignalAssignment(IPort port);
	public Map<String, String> getPortFragmentInfoForModule(IModule module);
}
