/*
 * Checks the arguments of an app declaration and extracts the app's name and required version. The
 * constructor validates the app values first and the requires values second, storing the name and
 * the parsed version in fields that the getters return. Any failed check throws
 * InvalidArmrAppException, so a constructor that returns normally has passed every check. Version
 * text must be the ARMR/ prefix, an integer major, a dot and an integer minor, and the pair must
 * be one that ArmrVersionImpl.valueOf accepts.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.interpreter.ArmrInterpreterUtils;

public class ArmrAppValidator {
    private static final ArmrString ARMR_VERSION = new ArmrString("ARMR/");

    private ArmrString appName;
    private ArmrVersionImpl version;

    /**
     * The app list must hold exactly one element, the non-empty name string, and the requires list
     * is searched for the named version entry.
     */
    public ArmrAppValidator(ArmrList appValues, ArmrList requiresValues) {
        validateAppValues(appValues);
        validateRequiresVersionValue(requiresValues);
    }

    private void validateAppValues(ArmrList appValues) {
        if (appValues.size() != 1) {
            throw new InvalidArmrAppException("invalid number of arguments passed to app constructor");
        }

        ArmrObject appName = appValues.getArmrObject(0);
        if (!(appName instanceof ArmrString)) {
            throw new InvalidArmrAppException("app constructor argument is expected to be the app name as a string value.");
        }

        validateAppName((ArmrString) appName);
    }

    private void validateAppName(ArmrString appName) throws InvalidArmrAppException {
        if (appName.length() == 0) {
            throw new InvalidArmrAppException("app requires a name");
        }
        this.appName = appName;
    }

    private void validateRequiresVersionValue(ArmrList requiresValues) {
        ArmrObject version = ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.VERSION_KEY, requiresValues);

        // A constant is turned into its string form and parsed like a string value; any other kind
        // of value is rejected.
        if (version instanceof ArmrString) {
            this.version = parseVersionNumber((ArmrString) version);
        } else if (version instanceof ArmrConstant) {
            this.version = parseVersionNumber(((ArmrConstant) version).asArmrString());
        } else {
            throw new InvalidArmrAppException("named value \"version\" is expected to be a string or a constant value.");
        }
    }

    private ArmrVersionImpl parseVersionNumber(ArmrString value) {
        if (!value.startsWith(ARMR_VERSION)) {
            throw new InvalidArmrAppException("version is invalid - must begin with ARMR/");
        }

        // The first dot splits the numbers, so "ARMR/1.2" gives major 1 and minor 2, while
        // "ARMR/1.2.3" leaves "2.3" as the minor part, which parseInt rejects.
        int dotIndex = value.indexOf('.');
        if (dotIndex < 0) {
            throw new InvalidArmrAppException("version is invalid - major and minor version must be separated by a dot");
        }
        int majorVersion;
        int minorVersion;
        try {
            majorVersion = Integer.parseInt(value.substring(ARMR_VERSION.length(), dotIndex).toString());
            minorVersion = Integer.parseInt(value.substring(dotIndex + 1).toString());
        } catch (NumberFormatException e) {
            throw new InvalidArmrAppException(e.getMessage(), e);
        }

        // Well-formed numbers can still name a version that valueOf rejects; the resulting message
        // then lists the available versions.
        try {
            return ArmrVersionImpl.valueOf(majorVersion, minorVersion);
        } catch (IllegalArgumentException iae) {
            throw new InvalidArmrAppException(iae.getMessage() + ". Supported versions: " + ArmrVersionImpl.AVAILABLE_VERSIONS);
        }
    }


    public ArmrVersionImpl getAppVersion() {
        return version;
    }

    public ArmrString getAppName() {
        return appName;
    }
}
