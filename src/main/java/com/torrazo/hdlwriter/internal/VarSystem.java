/*
 * Presents one inner module as a system with no connections, mapping each of its connection points
 * to the outer module's point of the same name. Optionally it exposes parameter expressions that
 * pass selected inner parameters through under their own names. All state is set in the
 * constructor and later only read.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pseudo-system that wraps exactly one module and a border-connection map.
 */
class VarSystem implements IModuleSystem2, IModuleSystemParamExprs {

  private final IModule module;
  private final Map<IConnectionPoint, IConnectionPoint> border;
  private Map<String, String> paramExprs;


  /**
   * Outer points are indexed by name, the last one winning on duplicates; an inner point without a
   * same-named outer point maps to null. A null inner list gives an empty map, but the outer list
   * must not be null.
   */
  public VarSystem(IModule outer, IModule inner, boolean mirrorParams) {
    module = inner;
    Map<String, IConnectionPoint> outerCps = new HashMap<String, IConnectionPoint>();
    List<IConnectionPoint> ocps = outer.getConnectionPoints();
    for (IConnectionPoint cp : ocps) {
      outerCps.put(cp.getName(), cp);
    }
    border = new HashMap<IConnectionPoint, IConnectionPoint>();
    List<IConnectionPoint> cps = inner.getConnectionPoints();
    if (cps != null) {
      for (IConnectionPoint cp : cps) {
        border.put(cp, outerCps.get(cp.getName()));
      }
    }
    paramExprs = Collections.emptyMap();
    // Mirrors only parameters present on the child HDL that do not affect generated files, each
    // mapped to its own name, e.g. WIDTH to WIDTH; otherwise the empty map stays.
    if (mirrorParams) {
      HashMap<String, String> exprs = new HashMap<String, String>();
      for (IParameterDescriptor<?> param : inner.getParameterDescriptors()) {
        IParameterHDLPresence ext = param.getExtension(IParameterHDLPresence.class);
        if (ext != null && ext.isExistsOnChildHdl() && !ext.isAffectsGeneratedFiles()) {
          String paramName = param.getName();
          exprs.put(paramName, paramName);
        }
      }
      if (!exprs.isEmpty()) {
        paramExprs = exprs;
      }
    }
  }


  @Override
  public Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap() {
    return border;
  }


  @Override
  public Collection<IConnection> getConnections() {
    return Collections.emptyList();
  }


  @Override
  public Collection<IModule> getModules() {
    return Collections.singletonList(module);
  }


  /**
   * moduleName is ignored; the one map serves every name since only one module exists.
   */
  @Override
  public Map<String, String> getParameterExpressions(String moduleName) {
    return paramExprs;
  }
}
