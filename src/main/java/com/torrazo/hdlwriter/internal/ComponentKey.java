/*
 * Compares components by decorated name, parameter list and port list. This lets two children with
 * the same name and interface share one component key. The variation name is left out of equality
 * and hashing.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IModule;

import java.util.List;

/**
 * Identifies a component by its decorated name, its parameter list and its port list.
 * A variation name, once set, replaces the decorated name as the component name.
 */
public class ComponentKey {
    private final String decoratedName;
    private final List<ParamInfo> params;
    private final List<PortInfo> ports;
    /**
     * Stays null until setVariationName is called. Until then, getName falls back to the decorated
     * name.
     */
    private String varName = null;

    /**
     * Given the decorated name and the module, return a *new* component key
     */
    static ComponentKey create(String decoratedName, IModule child)
    {
        // Rejected early because hashCode and equals dereference decoratedName without a null
        // check.
        if (decoratedName == null) {
            throw new NullPointerException("Must have a decorated name");
        }

        // Parameter and port lists are built from the child module, so equal keys mean matching
        // parameter and port lists.
        return new ComponentKey(decoratedName, ParamInfo.makeList(child), PortInfo.makeList(child));
    }

    public ComponentKey(String decoratedName, List<ParamInfo> params, List<PortInfo> ports) {
        this.decoratedName = decoratedName;
        this.params = params;
        this.ports = ports;
    }

    /**
     * Changes only the name reported by getName, not hashCode or equals. A key can therefore be
     * renamed while it sits in a hash-based collection.
     */
    void setVariationName(String name) {
    	this.varName = name;
    }

    public String getName() {
    	return varName != null ? varName : decoratedName;
    }
    public List<PortInfo> getPorts() {
        return ports;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts from the decorated name's hash. This overwrites the initial 1, so the result
        // combines only the name, params and ports.
        result = decoratedName.hashCode();
        result = prime * result + params.hashCode();
        result = prime * result + ports.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ComponentKey other = (ComponentKey) obj;
        if (!decoratedName.equals(other.decoratedName))
            return false;
        if (!params.equals(other.params))
            return false;
        if (!ports.equals(other.ports))
            return false;
        return true;
    }
}
