/*
 * When SupportDynatrace is set, defines a guest class through a throwaway class loader so bytes
 * produced for it can be captured. transformImpl makes one instance per class, and start defines
 * the class with that instance as its loader. end takes class bytes: bytes for the class being
 * defined escape in a NativeTransformException that transformImpl returns, while bytes of any
 * other class are defined in the guest and answered with a stub or an IgnoreDefineClass.
 */
package valvirel.host.dynatrace;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.ClassLoaderBackend;

public final class NativeAgentSupport extends ClassLoader
{
	private static final boolean HIDE_DYNATRACE_WARNINGS = Flag.getBoolean("com.obnonex.HideDynatraceWarnings");
	private static final boolean SUPPORT_DYNATRACE       = Flag.getBoolean("com.obnonex.SupportDynatrace");
	
	/**
	 * One shared exception with an empty stack trace serves every failed lookup, so no trace is
	 * captured each time.
	 */
	private static ClassNotFoundException NO_CLASS;
	
	public static byte[] transform (ClassLoaderBackend backend, String className, byte[] classfileBuffer, int startIndex, int endIndex)
	{
		return SUPPORT_DYNATRACE ? transformImpl(backend, className, classfileBuffer, startIndex, endIndex) : null;
	}
	
	private static byte[] transformImpl (ClassLoaderBackend backend, String className, byte[] classfileBuffer, int startIndex, int endIndex)
	{
		try
		{
			ClassFileInfo classfile = new ClassFileInfo(classfileBuffer, startIndex, endIndex);
			String name = classfile.getName();
			// Dynatrace and valvirel classes are not put through this path.
			if (name.startsWith("com/dynatrace/") || name.startsWith("valvirel/"))
				return null;
			new NativeAgentSupport().start(backend, classfile);
		}
		catch (NativeTransformException e)
		{
			// The only path that returns bytes; every other outcome returns null, meaning no
			// change.
			return e.buffer;
		}
		catch (IgnoreDefineClass e)
		{
			BuiltInSelfTest.RECOMPILER.fail(e);
		}
		catch (Throwable e)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
		}
		return null;
	}
	
	private static Class noClass () throws ClassNotFoundException
	{
		if (NO_CLASS == null)
		{
			NO_CLASS = new ClassNotFoundException("NativeTransformLoader");
			NO_CLASS.setStackTrace(new StackTraceElement[0]);
		}
		throw NO_CLASS;
	}
	
	private NativeAgentSupport ()
	{
	}
	
	/**
	 * Set by start and read by end, so end needs an instance whose start has already run.
	 */
	private ClassLoaderBackend loader;
	private ClassFileInfo classFile;
	
	private void start (ClassLoaderBackend loader, ClassFileInfo classFile)
	{
		this.loader = loader;
		this.classFile = classFile;
		UnsafeUtils.defineClass(
				this.classFile.getName(),
				this.classFile.getBytes(),
				this.classFile.getStartIndex(),
				this.classFile.getEndIndex(),
				this,
				null);
	}
	
	@Override
	public Class loadClass (String name) throws ClassNotFoundException
	{
		// Every name except java.lang.Object fails, so the throwaway definition can't link against
		// other classes through this loader.
		if (name.equals("java.lang.Object"))
			return Object.class;
		return noClass();
	}
	
	@Override
	protected Class loadClass (String name, boolean resolve) throws ClassNotFoundException
	{
		if (name.equals("java.lang.Object"))
			return Object.class;
		return noClass();
	}
	
	public byte[] end (byte[] classfileBuffer)
	{
		ClassFileInfo classFile = new ClassFileInfo(classfileBuffer);
		
		String className = classFile.getName();
		// Bytes for the class this instance is defining end the transform;
		// NativeTransformException extends Error, so handlers that catch only Exception let it
		// pass up to transformImpl.
		if (className.equals(this.classFile.getName()))
			throw new NativeTransformException(classfileBuffer);
		
		try
		{
			String dotName = className.replace('/', '.');
			// Other classes are defined in the guest only if not already loaded there, and linkage
			// errors are ignored.
			if (loader.findLoadedGuestClass(dotName) == null)
			{
				loader.getRecompiler().recompileAndDefineClass (loader, dotName, classfileBuffer, 0, classfileBuffer.length, false);
			}
		}
		catch (LinkageError e)
		{
		}
		catch (Throwable e)
		{
			BuiltInSelfTest.DYNATRACE.failIfEnabled(e);
		}
		// Unless warnings are hidden, IgnoreDefineClass is thrown, and transformImpl reports it to
		// the recompiler self test.
		if (!HIDE_DYNATRACE_WARNINGS)
			throw new IgnoreDefineClass();
		return makeStubClass(className);
	}
	
	static final class NativeTransformException extends Error
	{
		final byte[] buffer;
		NativeTransformException (byte[] buffer)
		{
			this.buffer = buffer;
		}
	}
	
	static final class IgnoreDefineClass extends RuntimeException
	{
		@Override
		public String toString ()
		{
			return "resolved, defining Agent class completed successfully.";
		}
	}
	
	/**
	 * Emits an empty private interface with the given name and Object as its superclass; with no
	 * methods, ClassWriter(0) needs no computed frames or stack sizes.
	 */
	private static byte[] makeStubClass (String className)
	{
		ClassWriter cw = new ClassWriter(0);
		cw.visit (Opcodes.V1_5, Opcodes.ACC_INTERFACE + Opcodes.ACC_PRIVATE, className, null, "java/lang/Object", null);
		cw.visitEnd();
		return cw.toByteArray();
	}
}
