package renlera.api.core;

import renlera.api.ArmrInteger;

public interface ArmrVersion {
    ArmrInteger getMajor();

    ArmrInteger getMinor();
}
