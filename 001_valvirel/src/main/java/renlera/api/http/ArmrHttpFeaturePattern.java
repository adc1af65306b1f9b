package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The security feature an http rule turns on; each is named by the declaration that selects it.
 */
public enum ArmrHttpFeaturePattern implements ArmrObject {
  XSS("xss"),
  CSRF("csrf"),
  OPEN_REDIRECT("open-redirect"),
  AUTHENTICATE("authenticate"),
  INPUT_VALIDATION("validate"),
  RESPONSE_HEADER_INJECTION("injection"),
  SET_HEADERS("set-header");

  private final ArmrConstant name;

  ArmrHttpFeaturePattern(String name) {
    this.name = new ArmrConstant(name);
  }

  public ArmrConstant getName() {
    return name;
  }

  @Override
  public String toString() {
    return name.toString();
  }
}
