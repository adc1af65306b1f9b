package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * An http rule: the request URIs it applies to and one security feature with its configuration.
 * The getters of the other features return null.
 */
public interface ArmrHttp extends ArmrActionableRule, ArmrDataInputsRule {
  ArmrHttpFeaturePattern getSecurityFeature();

  /**
   * URI patterns of the requests the rule applies to; empty means every URI.
   */
  ArmrList getUriValues();

  ArmrBoolean isOpenRedirect();

  ArmrBoolean isAuthenticate();

  ArmrXss getXssConfiguration();

  ArmrCsrf getCsrfConfiguration();

  ArmrOpenRedirect getOpenRedirectConfiguration();

  ArmrHttpInputValidation getInputValidation();

  ArmrHttpInjectionType getInjectionType();
}
