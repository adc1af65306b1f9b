/*
 * Socket side, client or server, each paired with a constant name, with lookup from that constant
 * back to the enum value.
 */
package renlera.api.socket;

import renlera.api.ArmrConstant;

public enum ArmrSocketType
{
	CLIENT("client"),
	SERVER("server");

	private final ArmrConstant name;

	private ArmrSocketType( String name )
	{
		this.name = new ArmrConstant( name );
	}

	public ArmrConstant getName()
	{
		return name;
	}
	
	@Override
	public String toString()
	{
		return this.name.toString();
	}
	
	/**
	 * Checks each value in declaration order and returns the first whose name equals the argument,
	 * or null when none match or the argument is null.
	 */
	public static ArmrSocketType fromConstant( ArmrConstant socType )
	{
		for( ArmrSocketType type : ArmrSocketType.values() )
		{
			if( type.getName().equals( socType ) )
				return type;
		}
		
		return null;
	}
}
