package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * Representation of a rule that applies validations on an HTTP request input.
 *
 */
public abstract class ArmrHttpInputValidation implements ArmrObject {

  /**
   * Returns the input type that this validation rule applies to.
   */
  public abstract ArmrHttpValidationType getType();

  /**
   * Returns a list of targets related to this input validation. Might not be
   * specified, e.g. with full cookie or full header validations.
   */
  public abstract ArmrList getTargets();

  /**
   * Returns predefined built-in types to build a matcher over a request
   * input.
   *
   * @return list of built-in matchers.
   */
  public abstract ArmrList getBuiltInMatchers();

  /**
   * Returns a regular expression to be used to match request inputs with a
   * specific pattern over its value.
   */
  public abstract ArmrString getRegexPattern();

  /**
   * Returns whether this rule contains a regex pattern matcher.
   */
  public abstract ArmrBoolean hasRegexPattern();

  /**
   * Returns whether this rule contains omit rules.
   */
  public abstract ArmrBoolean hasOmitRule();

  /**
   * Tells whether targets were given. Check it before relying on getTargets, which may be
   * unspecified, as with full cookie or full header validations.
   */
  public abstract ArmrBoolean hasTargets();

  /**
   * Returns an immutable list instance of omit rules if any value was
   * specified, or an empty list otherwise.
   */
  public abstract ArmrList getOmitRules();
}
