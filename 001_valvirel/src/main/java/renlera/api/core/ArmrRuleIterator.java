package renlera.api.core;

import renlera.api.ArmrBoolean;

public interface ArmrRuleIterator {
    ArmrBoolean hasNext();

    ArmrRule next();
}
