/*
 * Rule contract exposing a DNS lookup target and an all-targets flag.
 */
package renlera.api.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionableRule;

public interface ArmrDns extends ArmrActionableRule {
  ArmrString getLookupTarget();

  ArmrBoolean onAllTargets();
}
