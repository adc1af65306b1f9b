package renlera.api.process;

import renlera.api.ArmrConstant;

/**
 * Enumeration for process operations, currently only the execute operation.
 */
public enum ArmrProcessOperation
{
	EXECUTE("execute");

	/**
	 * Built once per constant; getName and toString expose the same wrapped text.
	 */
	private final ArmrConstant name;

	private ArmrProcessOperation( String name )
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
}
