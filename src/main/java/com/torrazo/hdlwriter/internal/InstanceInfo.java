/*
 * Holds one instance's naming data: a safe instance name fixed at construction, a component key
 * that can be replaced, and whether HDL parameters are used.
 */
package com.torrazo.hdlwriter.internal;

public class InstanceInfo {
	private final String safeInstanceName;	
	private ComponentKey key;  // Key might be updated
	private boolean useHdlParams;

	public InstanceInfo(ComponentKey key, String safeInstanceName,
			boolean useHdlParams) {
		this.key = key;
		this.safeInstanceName = safeInstanceName;
		this.useHdlParams = useHdlParams;
	}
	/**
	 * Package-private, so only code in this package can swap the key after construction.
	 */
	void setKey(ComponentKey key) {
		this.key = key;
	}
	public ComponentKey getKey() {
		return key;
	}
	public String getSafeInstanceName() {
		return safeInstanceName;
	}
	public boolean getUseHdlParams() {
		return useHdlParams;
	}	
}
