package renlera.java;

import renlera.patch.Frame;

/**
 * The frame of a patched Java method.
 */
public abstract class JavaFrame extends Frame
{
	/**
	 * The receiver of an instance method, null in a static method.
	 */
	public abstract Object getThis();

	/**
	 * Makes the patched code throw the given exception once the patch returns.
	 */
	public abstract void raiseException( Throwable exception );
}
