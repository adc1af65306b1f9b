package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.FileHandler;

/**
 * Answers the FileHandler set-UID check with the host's own native.
 */
@Inaccessible
public final class FileHandlerBackend {

	/**
	 * FileHandler.isSetUID(); hosts after Java 8 dropped the check and this stays null.
	 */
	private static Method methodIsSetUID;

	static
	{
		try
		{
			methodIsSetUID = FileHandler.class.getDeclaredMethod("isSetUID");
			methodIsSetUID.setAccessible(true);
		}
		catch(NoSuchMethodException e)
		{
			methodIsSetUID = null;
		}
	}

	private FileHandlerBackend() {
	}

	/**
	 * True when the process runs with another effective user than its real one. A host without
	 * the check never treats the process as set-UID.
	 */
	public static boolean isSetUID()
	{
		if(methodIsSetUID == null)
		{
			return false;
		}
		try
		{
			return (Boolean)methodIsSetUID.invoke(null);
		}
		catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
}
