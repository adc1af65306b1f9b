package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatchType;

public final class ArmrPatchConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant PATCH_KEY = ArmrRuleType.PATCH.getName();

	/** function("pkg.Class.method(desc)ret", checksums: ["..."]) */
	public static final ArmrConstant FUNCTION_KEY = new ArmrConstant( "function" );
	public static final ArmrConstant CHECKSUMS_KEY = new ArmrConstant( "checksums" );
	/** line(42, occurrences: [1, 3]) */
	public static final ArmrConstant OCCURRENCES_KEY = new ArmrConstant( "occurrences" );
	public static final ArmrConstant JAVA_KEY = new ArmrConstant( "java" );

	/** The code declaration always comes with its source text, kept under SOURCE_CODE_KEY. */
	public static final ArmrList MANDATORY_PATCH_FIELDS = new ArmrList( PATCH_KEY, FUNCTION_KEY, CODE_KEY, SOURCE_CODE_KEY );

	/** The location declarations, one per ArmrPatchType. */
	public static final ArmrList PATCH_LOCATION_FIELDS = locationFields();

	private static ArmrList locationFields() {
		ArmrObject[] fields = new ArmrObject[ArmrPatchType.values().length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = ArmrPatchType.values()[i].getName();
		}
		return new ArmrList( fields );
	}
}
