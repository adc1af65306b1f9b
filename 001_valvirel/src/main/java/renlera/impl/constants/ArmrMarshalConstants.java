package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrRuleType;

public final class ArmrMarshalConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant MARSHAL_KEY = ArmrRuleType.MARSHAL.getName();

	/** deserialize(java) names the deserialization kinds; rce() and dos() the attacks looked for. */
	public static final ArmrConstant DESERIALIZE_KEY = new ArmrConstant( "deserialize" );
	public static final ArmrConstant RCE_KEY = new ArmrConstant( "rce" );
	public static final ArmrConstant DOS_KEY = new ArmrConstant( "dos" );
}
