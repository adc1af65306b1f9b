/*
 * Fixed pair of HTTP direction values. Each one wraps its lowercase label in an ArmrConstant,
 * which both getName and toString expose.
 */
package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

public enum ArmrHttpIOType implements ArmrObject {
  REQUEST("request"),
  RESPONSE("response");

  private final ArmrConstant name;

  ArmrHttpIOType(String name) {
    this.name = new ArmrConstant(name);
  }

  public ArmrConstant getName() {
    return name;
  }

  /**
   * Scans the values in order and compares labels as ArmrStrings, so "request" gives REQUEST; any
   * other input throws.
   */
  public static ArmrHttpIOType fromArmrString(ArmrString httpIOType) {
    for(ArmrHttpIOType type : values()) {
      if(type.name.asArmrString().equals(httpIOType)) {
        return type;
      }
    }
    throw new IllegalArgumentException("unknown armr http IO type specified: " + httpIOType);
  }

  @Override
  public String toString() {
    return name.toString();
  }
}
