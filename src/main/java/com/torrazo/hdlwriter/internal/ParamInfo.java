/*
 * Collects the HDL-facing facts about a module's parameters: the VHDL generic type, a width
 * expression for vector types, and whether the parameter affects generated files. makeList reads
 * the parameter statics from the module's element class, keeps only those whose
 * IParameterHDLPresence extension says they exist on the child HDL, and builds one ParamInfo per
 * kept parameter. The constructor fixes type and width; the remaining getters delegate to the
 * wrapped IParameterStatics.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType.VHDLGenericType;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLWidth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates HDL-related information about parameters.
 */
public class ParamInfo {

  private static final String EMPTY = "";

  private final IParameterStatics<?> param;
  private final VHDLGenericType type;
  private final String widthExpr;
  private final boolean affectsGeneratedFiles;


  /**
   * Null or empty statics give an empty list. A parameter without the presence extension is
   * skipped because existsOnChildHdl starts false, so the default of true for affectsGenerated is
   * never stored.
   */
  public static List<ParamInfo> makeList(IModule instance) {
    IElementClass<IModule> ec = instance.getElementClass();
    @SuppressWarnings("unchecked")
    Collection<IParameterStatics> params = ec.getParameterStatics();
    if (params == null || params.isEmpty()) {
      params = Collections.emptyList();
    }
    List<ParamInfo> paramInfos = new ArrayList<ParamInfo>();
    for (IParameterStatics<?> desc : params) {
      boolean existsOnChildHdl = false;
      boolean affectsGenerated = true;
      if (desc.hasExtension(IParameterHDLPresence.class)) {
        IParameterHDLPresence presenceExt = desc.getExtension(IParameterHDLPresence.class);
        existsOnChildHdl = presenceExt.isExistsOnChildHdl();
        affectsGenerated = presenceExt.isAffectsGeneratedFiles();
      }
      if (!existsOnChildHdl) {
        continue;
      }
      paramInfos.add(new ParamInfo(desc, affectsGenerated));
    }
    return paramInfos;
  }

  //for test
  static ParamInfo createForTest(IParameterStatics<?> desc) {
    // Package-private, and it bypasses the presence check, always recording affectsGenerated as
    // false.
    return new ParamInfo(desc, false);
  }

  // desc != null
  private ParamInfo(IParameterStatics<?> desc, boolean affectsGenerated) {
    param = desc;
    affectsGeneratedFiles = affectsGenerated;
    // STRING is the type when no type extension exists; an extension that reports a null type ends
    // construction with a NullPointerException.
    VHDLGenericType paramType = VHDLGenericType.STRING;
    if (desc.hasExtension(IParameterHDLType.class)) {
      IParameterHDLType paramTypeExt = desc.getExtension(IParameterHDLType.class);
      paramType = paramTypeExt.getParameterHDLType();
    }
    type = paramType;
    if (type == null)
      throw new NullPointerException("Parameter HDL type is null");
    String paramWidthExpr = EMPTY;
    // Only STD_LOGIC_VECTOR gets a width; a missing extension or null expression leaves the empty
    // string, so widthExpr is never null, which hashCode, equals and toString rely on.
    if (paramType == VHDLGenericType.STD_LOGIC_VECTOR) {
      IParameterHDLWidth paramWidthExt = desc.getExtension(IParameterHDLWidth.class);
      if (paramWidthExt != null) {
        paramWidthExpr = paramWidthExt.getParameterHDLWidthExpr();
      }
      if (paramWidthExpr == null)
        paramWidthExpr = EMPTY;
    }
    widthExpr = paramWidthExpr;
  }


  /**
   * Name is left out here but compared in equals, so equal objects still hash alike, while
   * parameters differing only in name collide.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + type.hashCode();
    result = prime * result + widthExpr.hashCode();
    result = prime * result + (affectsGeneratedFiles ? 1 : 0);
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
    ParamInfo other = (ParamInfo)obj;
    if (type != other.type)
      return false;
    if (!widthExpr.equals(other.widthExpr))
      return false;
    if (affectsGeneratedFiles != other.affectsGeneratedFiles)
      return false;
    // Name and Java type must be non-null here, or equals throws.
    if (!param.getName().equals(other.param.getName()))
      return false;
    if (!param.getType().equals(other.param.getType()))
      return false;
    return true;
  }


  @Override
  public String toString() {
    // Gives the name, a space and the type's toString; only vectors append the width in
    // parentheses, which are empty when no width was found.
    String value = param.getName() + " " + type.toString();
    if (type == VHDLGenericType.STD_LOGIC_VECTOR) {
      value += "(" + widthExpr + ")";
    }
    return value;
  }


  public String getName() {
    return param.getName();
  }


  public VHDLGenericType getType() {
    return type;
  }


  public String getWidthExpr() {
    return widthExpr;
  }


  public Class<?> getJavaType() {
    return param.getType();
  }


  public boolean isAffectsGeneratedFiles() {
    return affectsGeneratedFiles;
  }

  public Object getDefaultValue() {
    return param.getDefaultValue();
  }

  public String getDefaultValueString() {
    return param.getDefaultValueString();
  }
}
