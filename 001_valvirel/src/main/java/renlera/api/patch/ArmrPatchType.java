package renlera.api.patch;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * Where a patch applies; the lower-case name is the location declaration of the patch rule, e.g.
 * entry(), line(42) or call("java.lang.Runtime.exec(Ljava/lang/String;)Ljava/lang/Process;").
 */
public enum ArmrPatchType implements ArmrObject {
	ENTRY,
	EXIT,
	ERROR,
	LINE,
	INSTRUCTION,
	CALL,
	CALLSITE,
	CALLRETURN,
	READ,
	READSITE,
	READRETURN,
	WRITE,
	WRITESITE,
	WRITERETURN;

	private final ArmrConstant name = new ArmrConstant( name().toLowerCase() );

	public ArmrConstant getName() {
		return name;
	}

	/**
	 * @throws IllegalArgumentException for an unknown location name
	 */
	public static ArmrPatchType fromArmrString( ArmrConstant name ) {
		for( ArmrPatchType type : values() ) {
			if( type.name.equals( name ) ) {
				return type;
			}
		}
		throw new IllegalArgumentException( "unknown armr patch location: " + name );
	}
}
