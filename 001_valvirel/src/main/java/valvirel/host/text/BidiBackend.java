package valvirel.host.text;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Bidi;

/**
 * Runs the guest's bidi analysis on the host's BidiBase, reached by reflection. The Object handles
 * given out by getHostBidiBase are host BidiBase instances.
 */
@Inaccessible
public final class BidiBackend {

	/**
	 * Bit that marks a context-RTL paragraph in older host dirProps; it is masked off as ICU's
	 * DirPropFlagNC does.
	 */
	private static final int CONTEXT_RTL = 1 << 6;

	private static Constructor<?> bidiBaseConstructor;
	private static Field fieldDirection;
	private static Field fieldDirProps;
	private static Method methodGetLevels;
	private static Method methodGetLength;
	private static Method methodGetParaLevel;
	private static Method methodGetBaseLevel;
	private static Method methodIsMixed;
	private static Method methodCountRuns;
	private static byte levelOverride;
	private static int maskWS;

	static
	{
		try
		{
			Class<?> bidiBaseClass;
			// The host keeps BidiBase in sun.text.bidi up to Java 12 and in jdk.internal.icu.text
			// after that.
			try
			{
				bidiBaseClass = Class.forName("jdk.internal.icu.text.BidiBase", false, null);
			}
			catch(ClassNotFoundException e)
			{
				bidiBaseClass = Class.forName("sun.text.bidi.BidiBase", false, null);
			}

			bidiBaseConstructor = bidiBaseClass.getDeclaredConstructor(char[].class, int.class, byte[].class, int.class, int.class, int.class);
			bidiBaseConstructor.setAccessible(true);

			fieldDirection = accessible(bidiBaseClass.getDeclaredField("direction"));
			fieldDirProps = accessible(bidiBaseClass.getDeclaredField("dirProps"));

			methodGetLevels = accessible(bidiBaseClass.getDeclaredMethod("getLevels"));
			methodGetLength = accessible(bidiBaseClass.getDeclaredMethod("getLength"));
			methodGetParaLevel = accessible(bidiBaseClass.getDeclaredMethod("getParaLevel"));
			methodGetBaseLevel = accessible(bidiBaseClass.getDeclaredMethod("getBaseLevel"));
			methodIsMixed = accessible(bidiBaseClass.getDeclaredMethod("isMixed"));
			methodCountRuns = accessible(bidiBaseClass.getDeclaredMethod("countRuns"));

			levelOverride = accessible(bidiBaseClass.getDeclaredField("LEVEL_OVERRIDE")).getByte(null);
			maskWS = accessible(bidiBaseClass.getDeclaredField("MASK_WS")).getInt(null);
		}
		catch(ReflectiveOperationException | SecurityException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private static <T extends java.lang.reflect.AccessibleObject> T accessible(T member)
	{
		member.setAccessible(true);
		return member;
	}

	private static Object invoke(Method method, Object bidiBase)
	{
		try
		{
			return method.invoke(bidiBase);
		}
		catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Object read(Field field, Object bidiBase)
	{
		try
		{
			return field.get(bidiBase);
		}
		catch(IllegalAccessException | IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean requiresBidi(char[] text, int start, int limit)
	{
		return Bidi.requiresBidi(text, start, limit);
	}

	/**
	 * The bit that marks an override level in an embedding level array.
	 */
	public static byte getInternalLevelOverride()
	{
		return levelOverride;
	}

	/**
	 * Analyses the paragraph on the host. Override levels in embeddings must already be negative,
	 * as java.text.Bidi expects them.
	 */
	public static Object getHostBidiBase(char[] text, int textStart, byte[] embeddings, int embStart, int paragraphLength, int flags)
	{
		try
		{
			return bidiBaseConstructor.newInstance(text, textStart, embeddings, embStart, paragraphLength, flags);
		}
		catch(InstantiationException | IllegalAccessException | IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvocationTargetException e)
		{
			// Argument errors of the analysis reach the guest as they are.
			if(e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException)e.getCause();
			}
			throw new RuntimeException(e.getCause());
		}
	}

	public static byte getDirection(Object bidiBase)
	{
		return (Byte)read(fieldDirection, bidiBase);
	}

	public static int getBaseLevel(Object bidiBase)
	{
		return (Integer)invoke(methodGetBaseLevel, bidiBase);
	}

	public static int getLength(Object bidiBase)
	{
		return (Integer)invoke(methodGetLength, bidiBase);
	}

	public static boolean isMixed(Object bidiBase)
	{
		return (Boolean)invoke(methodIsMixed, bidiBase);
	}

	public static byte[] getLevels(Object bidiBase)
	{
		return (byte[])invoke(methodGetLevels, bidiBase);
	}

	public static int countRuns(Object bidiBase)
	{
		return (Integer)invoke(methodCountRuns, bidiBase);
	}

	public static int getParaLevel(Object bidiBase)
	{
		return (Byte)invoke(methodGetParaLevel, bidiBase);
	}

	public static byte[] getDirProps(Object bidiBase)
	{
		return (byte[])read(fieldDirProps, bidiBase);
	}

	/**
	 * The flag bit of a directional property, ignoring the context-RTL bit.
	 */
	public static int dirPropFlagNC(byte dirProp)
	{
		return 1 << (dirProp & ~CONTEXT_RTL);
	}

	/**
	 * Mask of the directional properties that count as whitespace.
	 */
	public static int getMaskWS()
	{
		return maskWS;
	}
}
