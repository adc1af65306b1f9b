package renlera.api.library;

import renlera.api.ArmrConstant;

/**
 * Enumeration for library operations, currently only the load operation.
 */
public enum ArmrLibraryOperation {
	LOAD("load");

	private final ArmrConstant name;

	private ArmrLibraryOperation( String name )
	{
		// Wrapped once at construction, so getName always returns the same ArmrConstant instance.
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
}
