package valvirel.core.armr.patch;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import valvirel.core.env.ClassLoaderReference;

/**
 * In-memory file manager for compiling patch code: the sources come from strings, the generated
 * classes stay in memory for ARMRClassLoader, and the class path holds the agent classes, the
 * application class path and the class being patched (from its bytes).
 */
@Inaccessible
public final class JavacFileManager extends ForwardingJavaFileManager<StandardJavaFileManager>
{
	/**
	 * A source file held in a string.
	 */
	public static final class SourceCodeBuffer extends SimpleJavaFileObject
	{
		private final String code;

		public SourceCodeBuffer(String className, String code)
		{
			super(uriFor(className, Kind.SOURCE), Kind.SOURCE);
			this.code = code;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors)
		{
			return code;
		}
	}

	/**
	 * A class file written by javac, or the class being patched.
	 */
	public static final class GeneratedClassBuffer extends SimpleJavaFileObject
	{
		private final String className;
		private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		GeneratedClassBuffer(String className)
		{
			super(uriFor(className, Kind.CLASS), Kind.CLASS);
			this.className = className;
		}

		GeneratedClassBuffer(String className, byte[] data)
		{
			this(className);
			bytes.write(data, 0, data.length);
		}

		@Override
		public String getName()
		{
			return className;
		}

		public byte[] getBytes()
		{
			return bytes.toByteArray();
		}

		@Override
		public OutputStream openOutputStream()
		{
			bytes = new ByteArrayOutputStream();
			return bytes;
		}

		@Override
		public InputStream openInputStream()
		{
			return new ByteArrayInputStream(getBytes());
		}
	}

	private static JavaCompiler compiler;

	private final Map<String, GeneratedClassBuffer> generatedClasses = new HashMap<>();
	private final GeneratedClassBuffer guestClass;

	private JavacFileManager(StandardJavaFileManager fileManager, GeneratedClassBuffer guestClass)
	{
		super(fileManager);
		this.guestClass = guestClass;
	}

	/**
	 * @param guestClassName the patched class, internal or binary name
	 * @param guestClassData its class file bytes, null if the patch does not refer to it
	 */
	public static JavacFileManager getInstance(ClassLoaderReference loader, String[] imports, String guestClassName,
			byte[] guestClassData) throws IOException
	{
		StandardJavaFileManager standard = getJavaCompiler().getStandardFileManager(null, null, null);
		List<File> classPath = new ArrayList<>();
		try
		{
			classPath.add(new File(CodeImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		}
		catch (RuntimeException | URISyntaxException e)
		{
			// no code source: the agent classes come from the application class path
		}
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
		{
			if (entry.length() > 0)
			{
				classPath.add(new File(entry));
			}
		}
		standard.setLocation(StandardLocation.CLASS_PATH, classPath);
		GeneratedClassBuffer guest = null;
		if (guestClassName != null && guestClassData != null)
		{
			String binaryName = guestClassName.replace('/', '.');
			int member = binaryName.indexOf('(');
			guest = new GeneratedClassBuffer(member < 0 ? binaryName : binaryName.substring(0, binaryName.lastIndexOf('.', member)),
					guestClassData);
		}
		return new JavacFileManager(standard, guest);
	}

	public static synchronized JavaCompiler getJavaCompiler()
	{
		if (compiler == null)
		{
			compiler = ToolProvider.getSystemJavaCompiler();
			if (compiler == null)
			{
				throw new IllegalStateException("no Java compiler available to compile ARMR patches");
			}
		}
		return compiler;
	}

	public static Iterable<String> getJavaCompilerOptions()
	{
		return Arrays.asList("-g", "-nowarn", "-proc:none");
	}

	public Map<String, GeneratedClassBuffer> getGeneratedClasses()
	{
		return generatedClasses;
	}

	@Override
	public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling)
	{
		GeneratedClassBuffer buffer = new GeneratedClassBuffer(className);
		generatedClasses.put(className, buffer);
		return buffer;
	}

	@Override
	public Iterable<JavaFileObject> list(Location location, String packageName, Set<JavaFileObject.Kind> kinds, boolean recurse)
			throws IOException
	{
		Iterable<JavaFileObject> listed = super.list(location, packageName, kinds, recurse);
		if (guestClass == null || location != StandardLocation.CLASS_PATH || !kinds.contains(JavaFileObject.Kind.CLASS)
				|| !packageName.equals(packageOf(guestClass.getName())))
		{
			return listed;
		}
		List<JavaFileObject> withGuest = new ArrayList<>();
		withGuest.add(guestClass);
		for (JavaFileObject file : listed)
		{
			withGuest.add(file);
		}
		return withGuest;
	}

	@Override
	public String inferBinaryName(Location location, JavaFileObject file)
	{
		if (file instanceof GeneratedClassBuffer)
		{
			return ((GeneratedClassBuffer) file).getName();
		}
		return super.inferBinaryName(location, file);
	}

	private static String packageOf(String className)
	{
		int dot = className.lastIndexOf('.');
		return dot < 0 ? "" : className.substring(0, dot);
	}

	private static URI uriFor(String className, JavaFileObject.Kind kind)
	{
		return URI.create("string:///" + className.replace('.', '/') + kind.extension);
	}
}
