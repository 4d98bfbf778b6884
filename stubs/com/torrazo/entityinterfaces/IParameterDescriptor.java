/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces;

/** A parameter of one module. */
public interface IParameterDescriptor<T> extends IParameterStatics<T> {
}
