package renlera.impl.core;

import renlera.api.ArmrInteger;
import renlera.api.core.ArmrVersion;

import java.util.Arrays;
import java.util.List;

/**
 * The ARMR versions an app can require with requires(version: ARMR/major.minor).
 */
public final class ArmrVersionImpl implements ArmrVersion, Comparable<ArmrVersionImpl> {

    public static final ArmrVersionImpl v1_0 = new ArmrVersionImpl(1, 0);
    public static final ArmrVersionImpl v1_1 = new ArmrVersionImpl(1, 1);
    public static final ArmrVersionImpl v1_2 = new ArmrVersionImpl(1, 2);
    public static final ArmrVersionImpl v1_3 = new ArmrVersionImpl(1, 3);
    public static final ArmrVersionImpl v1_4 = new ArmrVersionImpl(1, 4);
    public static final ArmrVersionImpl v1_5 = new ArmrVersionImpl(1, 5);
    public static final ArmrVersionImpl v1_6 = new ArmrVersionImpl(1, 6);
    public static final ArmrVersionImpl v2_0 = new ArmrVersionImpl(2, 0);
    public static final ArmrVersionImpl v2_1 = new ArmrVersionImpl(2, 1);
    public static final ArmrVersionImpl v2_2 = new ArmrVersionImpl(2, 2);

    public static final List<ArmrVersionImpl> AVAILABLE_VERSIONS = Arrays.asList(
            v1_0, v1_1, v1_2, v1_3, v1_4, v1_5, v1_6, v2_0, v2_1, v2_2);

    private final int major;
    private final int minor;

    private ArmrVersionImpl(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * @throws IllegalArgumentException when the version is not one of AVAILABLE_VERSIONS
     */
    public static ArmrVersionImpl valueOf(int major, int minor) {
        for (ArmrVersionImpl version : AVAILABLE_VERSIONS) {
            if (version.major == major && version.minor == minor) {
                return version;
            }
        }
        throw new IllegalArgumentException("unsupported ARMR version " + major + "." + minor);
    }

    /**
     * True when this version is at least from and below to.
     */
    public boolean isWithinCompatibleRange(ArmrVersionImpl from, ArmrVersionImpl to) {
        return compareTo(from) >= 0 && compareTo(to) < 0;
    }

    public boolean greaterOrEqualThan(ArmrVersionImpl other) {
        return compareTo(other) >= 0;
    }

    @Override
    public ArmrInteger getMajor() {
        return new ArmrInteger(major);
    }

    @Override
    public ArmrInteger getMinor() {
        return new ArmrInteger(minor);
    }

    @Override
    public int compareTo(ArmrVersionImpl other) {
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
