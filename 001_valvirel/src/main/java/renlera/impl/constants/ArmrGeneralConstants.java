package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * Names shared by all rule kinds. The rule kinds' own constants classes extend this one.
 */
public class ArmrGeneralConstants
{
	protected ArmrGeneralConstants() {
		//constants only
	}

	/** requires(version: ARMR/2.1) */
	public static final ArmrConstant VERSION_KEY = new ArmrConstant( "version" );

	public static final ArmrConstant INPUT_KEY = new ArmrConstant( "input" );
	public static final ArmrConstant ACTION_KEY = new ArmrConstant( "action" );

	public static final ArmrConstant PROTECT_KEY = new ArmrConstant( "protect" );
	public static final ArmrConstant ALLOW_KEY = new ArmrConstant( "allow" );
	public static final ArmrConstant DETECT_KEY = new ArmrConstant( "detect" );
	public static final ArmrConstant CORRECT_KEY = new ArmrConstant( "correct" );

	/** Parameters of an action: message: "...", severity: High, log: off */
	public static final ArmrConstant MESSAGE_KEY = new ArmrConstant( "message" );
	public static final ArmrConstant SEVERITY_KEY = new ArmrConstant( "severity" );
	public static final ArmrConstant LOG_KEY = new ArmrConstant( "log" );
	public static final ArmrConstant ON_KEY = new ArmrConstant( "on" );
	public static final ArmrConstant OFF_KEY = new ArmrConstant( "off" );

	/** code(language: java, import: [...]) followed by the source text */
	public static final ArmrConstant CODE_KEY = new ArmrConstant( "code" );
	public static final ArmrConstant LANGUAGE_KEY = new ArmrConstant( "language" );
	public static final ArmrConstant IMPORT_KEY = new ArmrConstant( "import" );
	/** Holds a space, so no declaration name of a rule can be equal to it. */
	public static final ArmrConstant SOURCE_CODE_KEY = new ArmrConstant( "source code" );

	/** os: [linux, windows] in the rule parameters */
	public static final ArmrConstant OS_KEY = new ArmrConstant( "os" );
	public static final ArmrConstant ANY_KEY = new ArmrConstant( "any" );
	public static final ArmrList ANY_OPERATING_SYSTEM = new ArmrList( ANY_KEY );
	public static final ArmrList SUPPORTED_OPERATING_SYSTEMS = new ArmrList(
			ANY_KEY,
			new ArmrConstant( "windows" ),
			new ArmrConstant( "linux" ),
			new ArmrConstant( "mac" ),
			new ArmrConstant( "solaris" ),
			new ArmrConstant( "aix" ) );
}
