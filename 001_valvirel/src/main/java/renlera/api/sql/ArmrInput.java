/*
 * Fixed set of input sources for SQL rules (HTTP, database, deserialization), each identified by a
 * constant name. The HTTP name is taken from the HTTP rule type. valueOf turns a name back into
 * one of these instances, and equality and hashing both depend only on that name.
 */
package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.utils.ObjectUtils;

public class ArmrInput implements ArmrObject
{
	private final ArmrConstant name;
	/**
	 * Hash computed once in the constructor from the name, which is final, so it never goes stale.
	 */
	private final int hashCode;
	
	private ArmrInput( ArmrConstant name )
	{
		this.name = name;
		
		this.hashCode = ObjectUtils.hash( name );
	}
	
	public static ArmrInput HTTP = new ArmrInput( ArmrRuleType.HTTP.getName() );
	public static ArmrInput DATABASE = new ArmrInput( new ArmrConstant( "database" ) );
	public static ArmrInput DESERIALIZATION = new ArmrInput( new ArmrConstant( "deserialization" ) );
	
	/**
	 * Lookup table for valueOf, so an input that is not listed here cannot be found by name.
	 */
	private final static ArmrInput[] VALUES =
		{
			ArmrInput.HTTP,
			ArmrInput.DATABASE,
			ArmrInput.DESERIALIZATION
		};
	
	public ArmrConstant getName()
	{
		return name;
	}

	/**
	 * Linear scan over the three known inputs that returns null when the name is unknown or null.
	 */
	public static ArmrInput valueOf( ArmrConstant name )
	{
		for( ArmrInput input : VALUES )
		{
			if( input.getName().equals( name ) )
				return input;
		}
		
		return null;
	}
	
	@Override
	public int hashCode()
	{
		return this.hashCode;
	}

	@Override
	public String toString()
	{
		return name.toString();
	}
	
	/**
	 * Equal only to another ArmrInput whose name matches, which keeps it consistent with the
	 * name-based hashCode.
	 */
	@Override
	public boolean equals( Object other )
	{
		if( this == other )
			return true;
		
		if( !(other instanceof ArmrInput) )
			return false;
		
		ArmrInput otherinput = (ArmrInput)other;

		return ObjectUtils.equals( this.name, otherinput.name );
	}
}
