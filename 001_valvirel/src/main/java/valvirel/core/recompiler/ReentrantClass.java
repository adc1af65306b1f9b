/*
 * Carries one class through a fixed chain of preprocessing states until it is defined in a guest
 * class loader. The constructor sends the bytes through the native agent's transform and builds a
 * ReentrantClassVisitor, which supplies the real name, superclass and interfaces. run advances
 * through the package and version checks, method recompilation and the superclass, interface and
 * wait steps, which here simply move on, and it stops at DEFINE_CLASS_STATE. defineClass is called
 * separately to define the class or reuse an existing one and to add it to the queue's cache.
 * LookupKey provides map keys that treat '.' and '/' as the same separator.
 */
package valvirel.core.recompiler;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileOutputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.NativeAgentSupport;

@Inaccessible
public final class ReentrantClass {

	/**
	 * Read once when the class initialises.
	 */
	private static final boolean VERIFY_CLASS_FILE_VERSION = Flag.getBoolean("com.obnonex.VerifyClassFileVersion");

	/**
	 * Fetched lazily by verifyClassFileVersion and shared by all instances.
	 */
	private static JREInfo appJRE;

	private static final LookupKey OBJECT_CLASS_KEY = new LookupKey("java/lang/Object");
	private static final LookupKey[] NO_INTERFACE_KEYS = new LookupKey[0];

	/**
	 * Declaration order matters: getNext and isWaitingForLoading both work from ordinals.
	 */
	enum ProcessState {
		PROCESS_CLASS_STATE,
		PROCESS_METHODS_STATE,
		LOAD_SUPERCLASS_STATE,
		LOAD_SUPERINTERFACES_STATE,
		WAIT_SUPERCLASSES_STATE,
		DEFINE_CLASS_STATE,
		DEFINED_STATE;

		public ProcessState getNext() {
			// Wraps around at the end: DEFINED_STATE (ordinal 6) gives (6 + 1) % 7 = 0, which is
			// PROCESS_CLASS_STATE.
			int nextState = (ordinal() + 1) % values().length;
			return values()[nextState];
		}
	}

	/**
	 * Stores the name in the form it was given and derives the other form lazily. Hash and
	 * equality ignore the separator, so "java.lang.String" and "java/lang/String" are equal keys.
	 */
	static final class LookupKey {
		private final int hashCode;
		private String slashName;
		private String dotName;

		LookupKey(String name) {
			// The loop applies String.hashCode's formula to the slash form, so the result equals
			// "java/lang/String".hashCode() whichever form was passed in.
			int hash = 0;
			boolean dotted = false;

			int length = name.length();
			for (int i = 0; i < length; i++) {
				char c = name.charAt(i);
				if (c =='.') {
					dotted = true;
					c = '/';
				}
				// Hash the forward slash variant.
				hash = (31 * hash) + c;
			}
			this.hashCode = hash;

			// A name with any '.' is kept as dotName; a name with no '.', including one with no
			// separator at all, is kept as slashName.
			if (dotted) {
				slashName = null;
				dotName = name;
			} else {
				slashName = name;
				dotName = null;
			}
		}
		public String getInternalName() {
			if (slashName == null)
				slashName = dotName.replace('.', '/');
			return slashName;
		}
		@SuppressWarnings("unused")
		public String getName() {
			if (dotName == null)
				dotName = slashName.replace('/', '.');
			return dotName;
		}
		@Override
		public final boolean equals(Object obj) {
			// Do a fast pointer compare() first.
			if (this == obj)
				return true;
			// The hash code is pre-computed.
			if (obj instanceof LookupKey) {
				LookupKey thatKey = (LookupKey) obj;
				if (this.hashCode == thatKey.hashCode)
					return equalsName(thatKey);
			}
			return false;
		}
		/**
		 * Compares the names of both keys, treating '.' and '/' as equal separators.
		 */
		private boolean equalsName(LookupKey thatKey) {
			String slashName = this.slashName;
			String thatSlashName = thatKey.slashName;

			if (slashName != null) {
				if (thatSlashName != null) {
					return slashName.equals(thatSlashName);
				}
				thatSlashName = thatKey.dotName;
			} else if (thatSlashName == null) {
				return dotName.equals(thatKey.dotName);
			} else {
				// This key holds only the dot form and the other holds the slash form, so the dot
				// string takes part in the mixed comparison.
				slashName = dotName;
				// thatSlashName is slash variant.
			}

			if (slashName.length() != thatSlashName.length())
				return false;

			int length = slashName.length();
			for (int i = 0; i < length; i++) {
				char c0 = slashName.charAt(i);
				char c1 = thatSlashName.charAt(i);
				if (c1 == c0)
					continue;
				if (c0 == '/' || c0 == '.') {
					if (c1 == '/' || c1 == '.')
						continue;
				}
				return false;
			}
			return true;
		}
		@Override
		public final int hashCode() {
			return hashCode;
		}
		@Override
		public final String toString() {
			return getInternalName();
		}
	}

	/**
	 * Does nothing unless the recompiler self-test is enabled. Otherwise it turns on debug mode
	 * and, when saving to disk is requested, deletes files in the temp directory named like
	 * "JVC123_x.class". A name such as "JVC_x.class" is kept because its '_' is at index 3, not
	 * past it.
	 */
	@KeepClassMember
	private static void __init_class() {
		if (!BuiltInSelfTest.RECOMPILER.isEnabled())
			return;

		ReentrantClass.isDebugBuild = true;
		ReentrantClass.saveToDisk = Boolean.getBoolean("valvirel.core.recompiler.ReentrantClass.saveToDisk");
		if (saveToDisk) try {
			File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
			for (String fileName : tmpDir.list()) {
				if (fileName.startsWith("JVC") && fileName.endsWith(".class")) {
					int offset = fileName.indexOf('_');
					if (offset > 3) {
						String pid = fileName.substring(3, offset);
						try {
							// A prefix that is not a number makes parseInt throw, which is
							// ignored, so the file is kept.
							if (Integer.parseInt(pid) >= 0) {
								File f = new File(tmpDir, fileName);
								f.delete();
							}
						} catch (Exception ignored) {
						}
					}
				}
			}
		} catch (Exception e) {
			VMLog.errorWithTrace(e);
		}
	}

	/**
	 * Note: Class name, as in its internal form (aka <code>java/lang/String</code>).
	 */
	private final String name;

	/**
	 * The three keys are built lazily from the visitor's names. A null superclass maps to the
	 * shared java/lang/Object key, and null interfaces map to a shared empty array.
	 */
	private LookupKey thisClassKey;
	private LookupKey superClassKey;
	private LookupKey[] superInterfaceKeys;

	public LookupKey getClassKey() {
		if (thisClassKey == null)
			thisClassKey = new LookupKey(realName);
		return thisClassKey;
	}
	public LookupKey getSuperClassKey() {
		if (superClassKey == null) {
			String superClassName = classVisitor.getSuperclass();
			this.superClassKey = (superClassName == null) ? OBJECT_CLASS_KEY
						: new LookupKey(superClassName);
		}
		return superClassKey;
	}
	public LookupKey[] getSuperInterfaceKeys() {
		if (superInterfaceKeys == null) {
			String[] superInterfaceNames = classVisitor.getInterfaces();
			superInterfaceKeys = (superInterfaceNames == null) ? NO_INTERFACE_KEYS
						: new LookupKey[superInterfaceNames.length];
			for (int i = 0; i < superInterfaceKeys.length; i++)
				superInterfaceKeys[i] = new LookupKey(superInterfaceNames[i]);
		}
		return superInterfaceKeys;
	}

	private final ReentrantQueue queue;
	/**
	 * Neighbour links used by ReentrantQueue; this class never reads or writes them.
	 */
	ReentrantClass nextClass, prevClass;

	private ClassFileInfo classFile;
	private final boolean isObnonexClass;
	private ClassLoaderReference classLoader;
	private final String realName;
	private final ReentrantClassVisitor classVisitor;

	private ProcessState state = ProcessState.PROCESS_CLASS_STATE;
	/**
	 * Cleared at the start of every run; nothing in this class sets it to anything else.
	 */
	private String loadingClass;
	private Class<?> definedClass;

	/**
	 * True when the constructor was given an existing Class definition.
	 */
	public boolean isAlreadyLoaded() {
		return currentDefinition != null;
	}

	/**
	 * Valid only after defineClass has run; in any other state it throws AssertionError.
	 */
	public Class<?> getDefinedClass() {
		checkState(ProcessState.DEFINED_STATE);
		return definedClass;
	}

	public boolean isCodeModified() {
		return classVisitor.isCodeModified();
	}

	/**
	 * The recompiled bytes can be read only once processMethods has finished, which means in
	 * DEFINE_CLASS_STATE or DEFINED_STATE.
	 */
	public byte[] getRecompiledClassFile() {
		if ((getState() == ProcessState.DEFINE_CLASS_STATE
					|| getState() == ProcessState.DEFINED_STATE))
			return classFile.getBytesTrimmed();
		throw RecompilerError.invalidState();
	}

	public ClassLoader getClassLoader() {
		return ClassLoaderSupport.asClassLoader(classLoader);
	}

	public boolean isObnonexClass() {
		return isObnonexClass;
	}

	/**
	 * When doDefine is set, defines a new class from the current bytes and the visitor's member
	 * info. Otherwise it reuses currentDefinition. A non-null result is cached under its slash
	 * name before the state moves to DEFINED_STATE.
	 */
	void defineClass() {
		checkState(ProcessState.DEFINE_CLASS_STATE);

		if (isDebugBuild) VMLog.debug(LogCategory.PRE_PROC_QUEUE,
					(doDefine ? "Defining" : "Redefining") + " preprocessed class="
								+ realName + " with classloader="
								+ classLoader + ReentrantQueue.logQueue(queue));
		/*
		 * We use the encoded form of the name for the class loader
		 */
		String encodedName = NSLRSupport.encodeName(classLoader, name);
		Class<?> definedClass;
		if (doDefine) {
			definedClass = classLoader.defineProcessedGuestClass(encodedName, classFile.getBytes(),
						classFile.getStartIndex(), classFile.getLength(), classVisitor.getMemberInfo());
		} else {
			definedClass = currentDefinition;
		}
		this.definedClass = definedClass;
		if (definedClass != null) {
			queue.addToCache(new LookupKey(definedClass.getName().replace('.','/')), definedClass);
		}

		nextState();
	}

	/**
	 * These three steps only advance the state, so run passes through them in a single loop.
	 */
	void loadSuperClass() throws RecompilerInterrupt {
		checkState(ProcessState.LOAD_SUPERCLASS_STATE);

		nextState();
	}

	void loadSuperInterfaces() throws RecompilerInterrupt {
		checkState(ProcessState.LOAD_SUPERINTERFACES_STATE);

		nextState();
	}

	void waitSuperClasses() throws RecompilerInterrupt {
		checkState(ProcessState.WAIT_SUPERCLASSES_STATE);

		nextState();
	}

	/**
	 * Reports through VMLog.__assert and then throws AssertionError, so calling steps out of order
	 * always fails.
	 */
	void checkState(ProcessState expectedState) {
		if (this.state != expectedState) {
			VMLog.__assert(false, "wrong state=" + this.state);
			throw new AssertionError("wrong state=" + this.state);
		}
	}

	/**
	 * getNext wraps, so advancing past DEFINED_STATE returns to PROCESS_CLASS_STATE rather than
	 * leaving the enum's range.
	 */
	void nextState() {
		this.state = this.state.getNext();
		if ((state.ordinal() < ProcessState.PROCESS_CLASS_STATE.ordinal())
					|| (state.ordinal() > ProcessState.DEFINED_STATE.ordinal())) {
			VMLog.__assert(false, "invalid state=" + state);
			throw new AssertionError("invalid state=" + state);
		}
	}

	String getLoadingClass() {
		return loadingClass;
	}

	/**
	 * Each handler advances exactly one state, so a fresh instance runs from processClass through
	 * waitSuperClasses and returns at DEFINE_CLASS_STATE. If a step throws, for example with a
	 * RecompilerInterrupt from recompilation, the state is left unchanged and a later run resumes
	 * at that same step.
	 */
	void run() throws RecompilerInterrupt {
		loadingClass = null;
		for (;;) {
			switch (state) {
			case PROCESS_CLASS_STATE:
				processClass();
				break;
			case PROCESS_METHODS_STATE:
				processMethods();
				break;
			case LOAD_SUPERCLASS_STATE:
				loadSuperClass();
				break;
			case LOAD_SUPERINTERFACES_STATE:
				loadSuperInterfaces();
				break;
			case WAIT_SUPERCLASSES_STATE:
				waitSuperClasses();
				break;
			case DEFINE_CLASS_STATE:
			case DEFINED_STATE:
				return;
			default:
				VMLog.__assert(false, "invalid state=" + state);
				throw new AssertionError("invalid state=" + state);
			}
		}
	}

	/**
	 * True for the first four states, ordinals 0 to 3.
	 */
	boolean isWaitingForLoading() {
		return state.ordinal() < ProcessState.WAIT_SUPERCLASSES_STATE.ordinal();
	}

	/**
	 * Throws SecurityException for a disallowed package. Internal valvirel classes skip the
	 * loader check.
	 */
	void isDisallowedClass() {
		// Shortcut for internal classes
		if (isObnonexClass && realName.startsWith("valvirel/"))
			return;
		/*
		 * Get the internal name in its dot form.
		 */
		String fullyQualifiedName = realName.replace('/', '.');
		// The loader returns the prohibited package name, or null when the class is allowed.
		String disallowedPackage = classLoader.isDisallowedClass(fullyQualifiedName);
		if (disallowedPackage == null)
			return;
		throw new SecurityException("Prohibited package name: " + disallowedPackage);
	}

	void processClass() {
		checkState(ProcessState.PROCESS_CLASS_STATE);

		// The package check runs before the version check. If either throws, the state stays at
		// PROCESS_CLASS_STATE.
		isDisallowedClass();

		// Verify class-file version
		if (VERIFY_CLASS_FILE_VERSION) {
			verifyClassFileVersion();
		}

		nextState();
	}

	private void verifyClassFileVersion() {
		// The environment's own classes are skipped. For example, a major version of 65 against an
		// application JRE whose limit is 61 throws with "65.0" in the message.
		if (!isObnonexClass && !realName.startsWith("valvirel/")) {
			if (appJRE == null)
				appJRE = Environment.getEnvironment().getApplicationJRE();
			if (classFile.getMajorVersion() > appJRE.getMajorClassVersion())
				throw new UnsupportedClassVersionError(realName + " : Unsupported major.minor version " + classFile.getMajorVersion() + ".0");
		}
	}

	void processMethods() throws RecompilerInterrupt {
		checkState(ProcessState.PROCESS_METHODS_STATE);

		// A null result keeps the current bytes in classFile unchanged.
		byte recompiledBytecode[] = classVisitor.recompile();
		if (recompiledBytecode != null)
			classFile.reset(recompiledBytecode);

		saveToDisk();
		nextState();
	}

	/**
	 * Runs only in a debug build with the save property set. For example, "java/lang/String" is
	 * written to "/tmp/JVC_java_lang_String.class", and any failure is logged rather than thrown.
	 */
	private final void saveToDisk() {
		if (!isDebugBuild) return;

		if (saveToDisk) try {
			String fileName = "/tmp/JVC_" + realName.replace('.', '_').replace('/', '_') + ".class";
			FileOutputStream writer = new FileOutputStream(fileName);
			try {
				writer.write(classFile.getBytes(), classFile.getStartIndex(), classFile.getLength());
				writer.flush();
			} finally {
				writer.close();
			}
		} catch(Exception e) {
			VMLog.errorWithTrace(e);
		}
	}

	/*
	 * Preserve this across recompilations
	 */
	private Class<?> currentDefinition;
	private boolean doDefine;
	private static boolean isDebugBuild = false;
	private static boolean saveToDisk = false;

	// Runs after the debug flags above are initialized
	static {
		__init_class();
	}

	/**
	 * The loader is set before the native transform runs, and any transformed bytes replace
	 * classFile's contents before the visitor is built, so both the visitor and realName see the
	 * transformed class. name keeps the requested name, which defineClass encodes for the loader.
	 */
	public ReentrantClass(ReentrantQueue queue, ClassLoaderReference classLoader, Class currentDefinition, String className, ClassFileInfo classFile, boolean isObnonexClass, boolean doDefine) {
		this.queue = queue;
		this.name = className;
		this.isObnonexClass = isObnonexClass;
		this.currentDefinition = currentDefinition;
		this.doDefine = doDefine;
		ClassLoaderReference backedLoader = classLoader;
		setClassLoaderBackend(backedLoader);

		byte[] tmp_buffer = NativeAgentSupport.transform(backedLoader, className, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength());
		if (tmp_buffer != null) {
			classFile.reset(tmp_buffer, 0, tmp_buffer.length);
		}

		this.classFile = classFile;
		this.classVisitor = new ReentrantClassVisitor(classLoader.getRecompiler(), this, className, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength());
		this.realName = classVisitor.getClassName();
	}

	public String getClassName() {
		return realName;
	}

	public ClassLoaderReference getClassLoaderReference() {
		return classLoader;
	}

	/**
	 * Replaces the loader used by later checks and by defineClass.
	 */
	public void setClassLoaderBackend(ClassLoaderReference recompiler) {
		this.classLoader = recompiler;
	}

	@Override
	public String toString() {
		String className = realName;
		// Falls back to the requested name when the visitor supplied none.
		if (className == null)
			className = name;
		return className + "[state=" + state + "]";
	}

	public ProcessState getState() {
		return state;
	}

}
