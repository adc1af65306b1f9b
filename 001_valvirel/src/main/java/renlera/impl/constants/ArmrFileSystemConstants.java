package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystemOperation;

public final class ArmrFileSystemConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant FILESYSTEM_KEY = ArmrRuleType.FILESYSTEM.getName();

	public static final ArmrConstant READ_KEY = ArmrFileSystemOperation.READ.getName();
	public static final ArmrConstant WRITE_KEY = ArmrFileSystemOperation.WRITE.getName();

	/** read(paths: [...], traversal: [relative, absolute]) */
	public static final ArmrConstant PATHS_KEY = new ArmrConstant( "paths" );
	public static final ArmrConstant TRAVERSAL_KEY = new ArmrConstant( "traversal" );
	public static final ArmrConstant RELATIVE_KEY = new ArmrConstant( "relative" );
	public static final ArmrConstant ABSOLUTE_KEY = new ArmrConstant( "absolute" );
}
