package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * The patched function: function("pkg.Class.method(desc)ret", checksums: ["..."]).
 */
public interface ArmrFunction extends ArmrObject {
	ArmrString getFunctionName();

	/**
	 * Checksums of the class versions the patch applies to; empty for every version.
	 */
	ArmrList getChecksums();
}
