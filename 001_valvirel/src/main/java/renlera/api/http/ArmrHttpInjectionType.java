/*
 * Closed, enum-like set of injection kinds whose only instances reuse the header and cookie names
 * from ArmrHttpValidationType. valueOf maps a name back to its instance, and equality and hashing
 * depend on that name alone.
 */
package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.utils.ObjectUtils;

public class ArmrHttpInjectionType implements ArmrObject {
  public static ArmrHttpInjectionType HEADERS = new ArmrHttpInjectionType(ArmrHttpValidationType.HEADERS.getName());
  public static ArmrHttpInjectionType COOKIES = new ArmrHttpInjectionType(ArmrHttpValidationType.COOKIES.getName());

  /**
   * This must stay below HEADERS and COOKIES because static fields initialize in source order, and
   * an earlier array would hold nulls.
   */
  private static final ArmrHttpInjectionType[] VALUES = new ArmrHttpInjectionType[] { HEADERS, COOKIES };

  private final ArmrConstant name;
  /**
   * Computed once in the constructor, since name is final.
   */
  private final int hashCode;

  private ArmrHttpInjectionType(ArmrConstant name) {
    this.name = name;
    this.hashCode = ObjectUtils.hash(name);
  }

  public ArmrBoolean onHeaderInjection() {
    return this == HEADERS ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
  }

  public ArmrConstant getName() {
    return name;
  }

  /**
   * Returns null instead of throwing when no name matches, so callers must check the result.
   */
  public static ArmrHttpInjectionType valueOf(ArmrConstant name) {
    for (ArmrHttpInjectionType injectionType : VALUES) {
      if (injectionType.getName().equals(name)) {
        return injectionType;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return name.toString();
  }

  @Override
  public boolean equals(Object other) {
    if(this == other) {
      return true;
    }

    if(!(other instanceof ArmrHttpInjectionType)) {
      return false;
    }

    ArmrHttpInjectionType otherInjectionType = (ArmrHttpInjectionType) other;
    return ObjectUtils.equals(name, otherInjectionType.name);
  }

  @Override
  public int hashCode() {
    return hashCode;
  }
}
