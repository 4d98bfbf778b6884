/*
 * Wraps a module in dynamic proxies so that selected HDL features vanish from what callers see, as
 * chosen by a set of Change flags. create builds the top proxy, whose handler intercepts
 * getElementClass and getConnectionPoints and returns further proxies for the element class, for
 * each connection point and, through the connection-point proxies, for each port.
 * ElementClassHandler and ConnPointHandler are inner classes that read the outer flag set, while
 * PortHandler receives plain booleans derived from it. Every call that is not intercepted is
 * forwarded by reflection to the wrapped object with the same arguments.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.ITerminatedPorts;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Adjusts a module to support particular HDL features.
 */
public class ModifiedModule implements InvocationHandler {

  /**
   * Each constant turns on one masking: NO_1BIT_VECTOR reports width-1 STD_LOGIC_VECTOR ports as
   * STD_LOGIC, NO_PARAMS hides parameter descriptors, statics and the IModuleClassSuperset
   * extension, and NO_TERMINATED_PORTS hides the ITerminatedPorts extension and port fragment
   * lists.
   */
  public static enum Change {
    NO_1BIT_VECTOR,
    NO_PARAMS,
    NO_TERMINATED_PORTS
  }

  private final IModule rawModule;
  /**
   * Kept by reference and queried when calls arrive, so the flags are read at call time rather
   * than fixed at construction.
   */
  private final Collection<Change> change;


  /**
   * The proxy is defined in the raw module's class loader and implements only IModule, so casting
   * it to another interface the raw module implements fails. An empty flag set still wraps the
   * element class and connection points but changes no answers.
   */
  public static IModule create(IModule rawModule, Collection<Change> flags) {
    ClassLoader cl = rawModule.getClass().getClassLoader();
    InvocationHandler handler = new ModifiedModule(rawModule, flags);
    IModule proxyModule = (IModule)Proxy.newProxyInstance(
        cl, new Class<?>[] { IModule.class }, handler);
    return proxyModule;
  }

  public ModifiedModule(IModule rawModule, Collection<Change> change) {
    this.rawModule = rawModule;
    this.change = change;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Methods are matched by name alone, so every overload with that name takes this route and its
    // arguments are ignored.
    if (method.getName().equals("getElementClass")) {
      return getElementClass();
    }
    if (method.getName().equals("getConnectionPoints")) {
      return getConnectionPoints();
    }
    // Without NO_PARAMS this falls through to the raw module.
    if (method.getName().equals("getParameterDescriptors")) {
      if (change.contains(Change.NO_PARAMS)) {
        return Collections.emptyList();
      }
    }
    // Only extension requests whose first argument is the ITerminatedPorts class object itself are
    // masked; other extension types pass through.
    boolean noTerminatedPorts = change.contains(Change.NO_TERMINATED_PORTS);
    if (method.getName().equals("getExtension") && noTerminatedPorts) {
      if (args[0] == ITerminatedPorts.class) {
        return null;
      }
    }
    if (method.getName().equals("hasExtension") && noTerminatedPorts) {
      if (args[0] == ITerminatedPorts.class) {
        return false;
      }
    }
    return method.invoke(rawModule, args);
  }

  /**
   * A new element-class proxy is built on each call, so two calls return distinct objects; it uses
   * this handler's class loader, not the module's.
   */
  private IElementClass<IModule> getElementClass() {
    IElementClass<IModule> rawEc = rawModule.getElementClass();
    ClassLoader cl = getClass().getClassLoader();
    InvocationHandler handler = new ElementClassHandler(rawEc);
    @SuppressWarnings("unchecked")
    IElementClass<IModule> proxyEc = (IElementClass<IModule>)Proxy.newProxyInstance(
        cl, new Class<?>[] { IElementClass.class }, handler);
    return proxyEc;
  }

  /**
   * Being non-static, it reads the enclosing handler's change set on every call.
   */
  public class ElementClassHandler implements InvocationHandler {

    private final IElementClass<IModule> rawEc;


    public ElementClassHandler(IElementClass<IModule> rawEc) {
      this.rawEc = rawEc;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String methodName = method.getName();
      // An empty list here makes ParamInfo.makeList return no entries for a module wrapped with
      // NO_PARAMS.
      if (methodName.equals("getParameterStatics") && change.contains(Change.NO_PARAMS)) {
        return Collections.emptyList();
      }
      // hasExtension and getExtension mask IModuleClassSuperset together, answering false and
      // null, so the two never disagree.
      if (methodName.equals("hasExtension") && change.contains(Change.NO_PARAMS)) {
        if (args[0] == IModuleClassSuperset.class) {
          return false;
        }
      }
      if (methodName.equals("getExtension") && change.contains(Change.NO_PARAMS)) {
        if (args[0] == IModuleClassSuperset.class) {
          return null;
        }
      }
      return method.invoke(rawEc, args);
    }
  }

  /**
   * Wraps each raw point in its own proxy, keeps the raw order and returns a read-only list; the
   * flags are read once here and copied into each handler.
   */
  private List<IConnectionPoint> getConnectionPoints() {
    Collection<IConnectionPoint> rawCps = rawModule.getConnectionPoints();
    List<IConnectionPoint> cps = new ArrayList<IConnectionPoint>(rawCps.size());
    ClassLoader cl = getClass().getClassLoader();
    boolean noTerminatedPorts = change.contains(Change.NO_TERMINATED_PORTS);
    // Port fragment lists stay visible only when terminated ports are not hidden, so both kinds of
    // termination data are masked together.
    boolean hasFragments = !noTerminatedPorts;
    boolean no1BitVector = change.contains(Change.NO_1BIT_VECTOR);
    for (IConnectionPoint rawCp : rawCps) {
      InvocationHandler handler =
          new ConnPointHandler(rawCp, hasFragments, no1BitVector);
      IConnectionPoint proxyCp = (IConnectionPoint)Proxy.newProxyInstance(
          cl, new Class<?>[] { IConnectionPoint.class }, handler);
      cps.add(proxyCp);
    }
    return Collections.unmodifiableList(cps);
  }

  public class ConnPointHandler implements InvocationHandler {

    private final IConnectionPoint rawCp;
    private final boolean hasFragments;
    private final boolean no1BitVector;


    public ConnPointHandler(IConnectionPoint rawCp, boolean hasFragments,
        boolean no1BitVector) {
      this.rawCp = rawCp;
      this.hasFragments = hasFragments;
      this.no1BitVector = no1BitVector;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getName().equals("getPorts")) {
        return getPorts();
      }
      return method.invoke(rawCp, args);
    }

    /**
     * Each call builds a fresh read-only list of port proxies in raw order.
     */
    public Collection<IPort> getPorts() {
      Collection<IPort> rawPorts = rawCp.getPorts();
      List<IPort> ports = new ArrayList<IPort>(rawPorts.size());
      ClassLoader cl = getClass().getClassLoader();
      for (IPort rawPort : rawPorts) {
        InvocationHandler handler =
            new PortHandler(rawPort, hasFragments, no1BitVector);
        IPort proxyPort = (IPort)Proxy.newProxyInstance(
            cl, new Class<?>[] { IPort.class }, handler);
        ports.add(proxyPort);
      }
      return Collections.unmodifiableList(ports);
    }
  }

  public static class PortHandler implements InvocationHandler {

    private final IPort rawPort;
    private final boolean revealPortFragments;
    private final boolean no1BitVector;


    public PortHandler(IPort rawPort, boolean revealPortFragments,
        boolean no1BitVector) {
      this.rawPort = rawPort;
      this.revealPortFragments = revealPortFragments;
      this.no1BitVector = no1BitVector;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String methodName = method.getName();
      if (methodName.equals("getVhdlType")) {
        IPort.VhdlType vhdlType = rawPort.getVhdlType();
        int width = rawPort.getWidth();
        // Example: a width-1 port typed STD_LOGIC_VECTOR with no1BitVector set reports STD_LOGIC;
        // at width 2, or with the flag off, the raw type is returned unchanged.
        if (width == 1 && vhdlType == IPort.VhdlType.STD_LOGIC_VECTOR && no1BitVector) {
          vhdlType = IPort.VhdlType.STD_LOGIC;
        }
        return vhdlType;
      }
      if (methodName.equals("getExtension")) {
        if (args[0] == IPortFragmentList.class) {
          Object extension = null;
          // With fragments hidden, getExtension gives null and hasExtension gives false without
          // consulting the raw port.
          if (revealPortFragments) {
            extension = rawPort.getExtension(IPortFragmentList.class);
          }
          return extension;
        }
      }
      if (methodName.equals("hasExtension")) {
        if (args[0] == IPortFragmentList.class) {
          boolean has = false;
          if (revealPortFragments) {
            has = rawPort.hasExtension(IPortFragmentList.class);
          }
          return has;
        }
      }
      return method.invoke(rawPort, args);
    }
  }
}
