package renlera.api.core;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * A rule of an ARMR app.
 */
public interface ArmrRule extends ArmrObject {
    ArmrApp getApp();

    ArmrString getRuleName();

    ArmrRuleType getRuleType();

    /**
     * Constants naming the operating systems the rule applies to.
     */
    ArmrList getTargetOSList();
}
