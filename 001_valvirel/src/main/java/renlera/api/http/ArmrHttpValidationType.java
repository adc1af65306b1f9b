package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The parts of an HTTP request that input validation rules check.
 */
public enum ArmrHttpValidationType implements ArmrObject {
  PARAMETERS("parameters"),
  COOKIES("cookies"),
  HEADERS("headers"),
  METHOD("method");

  private final ArmrConstant name;

  ArmrHttpValidationType(String name) {
    this.name = new ArmrConstant(name);
  }

  public ArmrConstant getName() {
    return name;
  }

  /**
   * Returns null for an unknown name.
   */
  public static ArmrHttpValidationType fromConstant(ArmrConstant name) {
    for (ArmrHttpValidationType type : values()) {
      if (type.name.equals(name)) {
        return type;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return name.toString();
  }
}
