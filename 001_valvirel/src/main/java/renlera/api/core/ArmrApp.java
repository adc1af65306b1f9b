package renlera.api.core;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;

public interface ArmrApp extends ArmrObject {
    ArmrString getAppName();

    ArmrVersion getRequiredVersion();

    ArmrRuleIterator getRuleIterator();

    /**
     * Keeps a value for the patches of this app, e.g. between load and patch.
     */
    void saveValue(String key, Object value);

    /**
     * @return the value saved under key, null when none was saved
     */
    Object restoreValue(String key);
}
