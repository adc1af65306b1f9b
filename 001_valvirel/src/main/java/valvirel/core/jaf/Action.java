/*
 * Enumerates the outcomes a rule can take and turns rule text or ARMR actions into them; ALLOW and
 * DETECT are the two values isAllowed treats as letting an operation through.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;

import sylara.unsafe.Inaccessible;

@Inaccessible
public enum Action {
   DENY,
   PROTECT,
   DISCONNECT, // only for SQLi rules
   ALLOW,
   DETECT;

   /**
    * Cached because values() returns a fresh array copy on every call.
    */
   private static final Action[] CACHED_VALUES = values();

   /**
    * Throws InvalidRuleException when the action does not fit the rule type; DISCONNECT passes
    * only for SQLI_DATABASE rules.
    */
   void checkIsValid(RuleType ruleType) throws InvalidRuleException{
      if (RuleType.FILE_NATIVE.equals(ruleType) && ordinal() < DENY.ordinal()) {
         throw new InvalidRuleException("Action '" + this + "' is not supported by native file rules");
      }
      if (DISCONNECT.equals(this) && !RuleType.SQLI_DATABASE.equals(ruleType)) {
         throw new InvalidRuleException("Action '" + this + "' is not supported for " + ruleType);
      }
   }

   public boolean isAllowed(){
      return ALLOW.equals(this) || DETECT.equals(this);
   }

   /**
    * Matching ignores case, so "deny" or "Deny" both give DENY; null or empty text defaults to
    * ALLOW, and unknown text throws.
    */
   static Action fromString(String  actionStr) throws InvalidRuleException {
      if(actionStr == null || actionStr.length() == 0) {
         return Action.ALLOW;
      }
      for(Action a: CACHED_VALUES) {
         if(a.name().equalsIgnoreCase(actionStr)) {
            return a;
         }
      }
      throw new InvalidRuleException("Invalid action : \"" + actionStr + "\"");
   }

   /**
    * Types other than PROTECT, CORRECT, ALLOW and DETECT throw IllegalArgumentException; a null
    * type makes the switch throw NullPointerException.
    */
   static Action fromArmrAction(ArmrAction armrAction){
      final ArmrActionType actionType = armrAction.getActionType();

      switch (actionType){
         case PROTECT:
            return DENY;
         case CORRECT:
            return DENY; // CORRECT and PROTECT both map to DENY
         case ALLOW:
            return ALLOW;
         case DETECT:
            return DETECT;
         default:
            throw new IllegalArgumentException("Unsupported ArmrActionType " + actionType.toString());
      }
   }

}
