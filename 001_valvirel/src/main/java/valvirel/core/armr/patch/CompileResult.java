package valvirel.core.armr.patch;

/**
 * Result of compiling a patch: the key of the installed code, or FAILED.
 */
public final class CompileResult
{
	public static final CompileResult FAILED = new CompileResult(-1, true);

	private final long patchKey;
	private final boolean compilationErrors;

	public CompileResult(long patchKey)
	{
		this(patchKey, false);
	}

	private CompileResult(long patchKey, boolean compilationErrors)
	{
		this.patchKey = patchKey;
		this.compilationErrors = compilationErrors;
	}

	public long getPatchKey()
	{
		return patchKey;
	}

	public boolean hasCompilationErrors()
	{
		return compilationErrors;
	}
}
