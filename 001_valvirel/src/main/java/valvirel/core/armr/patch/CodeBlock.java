/*
 * Turns one patch's Java source fragment into a runnable CodeImpl instance. The fragment is
 * wrapped into a complete compilation unit with a fixed package, standard and caller imports, and
 * a uniquely numbered final class extending CodeImpl. That unit is compiled in memory by javac
 * through JavacFileManager. The resulting classes are defined by a new ARMRClassLoader for each
 * guest loader, which is cached so later compile calls for the same loader only create a fresh
 * instance. Compile errors and exceptions are logged as rule link failures and yield null.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaCompiler.CompilationTask;
import javax.tools.JavaFileObject;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefSeverity;

@Inaccessible
public class CodeBlock {
	private final static boolean SHOW_ERRORS=Flag.getBoolean("com.obnonex.ShowARMRErrors");
    private final static boolean SHOW_COMPILATION = Flag.getBoolean("com.obnonex.ShowARMRCompilation");
    private final static String PACKAGE="valvirel.handle.armr.patch";
	/**
	 * Shared counter for class names; read and incremented only while holding the CodeBlock class
	 * lock.
	 */
	private static int uniqueClassID=1;
    private static final String PACKAGE_AND_IMPORTS_HEADER =
            "package "+PACKAGE+";\n\n" +
            "import renlera.patch.*;\n" +
            "import renlera.java.*;\n" +
            "import renlera.core.*;\n";


    /**
     * Class header up to the opening brace, built once so the class name stays fixed for the
     * block's lifetime.
     */
    private final String classTemplate;
	private final String language;
    private final String[] imports;
	private String simpleName;
    private final String patchCode;
    /**
     * Maps a guest loader to the patch loader that already defines this block's class; created on
     * the first successful compile.
     */
    private HashMap<ClassLoaderReference, ARMRClassLoader> activeLoaders;

    public CodeBlock(String language, String[] imports, String patchCode) {
		super();
		this.language=language;
        this.imports=imports;
        this.patchCode=patchCode;

        StringBuilder sb = new StringBuilder();
        // The annotation is added only when the application runtime is Java 5 or later.
        if(Environment.getEnvironment().getApplicationJRE().isJava5Plus()) {
            sb.append("@").append(Inaccessible.class.getName()).append("\n");
        }
        // initSimpleName assigns simpleName as a side effect, which is why the null check below
        // can test it.
        sb.append("final class ").append(initSimpleName());
        sb.append(" extends ").append(CodeImpl.class.getName()).append(" {\n");
        classTemplate=sb.toString();

        if (simpleName==null)
            BuiltInSelfTest.RULES2.fail("Name not initialized");
	}

    private String generateSourceCode(String guestClassName) {
        StringBuilder sb=new StringBuilder();
        sb.append(PACKAGE_AND_IMPORTS_HEADER);

        if (imports != null) {
            for(String anImport : imports) {
                anImport=anImport.trim();
                // Each import is trimmed and gets a semicolon if it lacks one, so " java.util.List
                // " and "java.util.List;" both become "import java.util.List;".
                sb.append("import ").append(anImport);
                if (!anImport.endsWith(";"))
                    sb.append(";");
                sb.append('\n');
			}
		}
        sb.append('\n').append(classTemplate).append('\n');
        sb.append(patchCode);
        // Closes the class body opened by classTemplate; patchCode supplies the members in
        // between.
        sb.append("\n\n}");
		return sb.toString();
    }

    private String initSimpleName() {
        // The lock is on the class, not the instance, because uniqueClassID is static and shared
        // by all blocks; names run CodeImpl1, CodeImpl2 and so on.
        synchronized (CodeBlock.class) {
            if (simpleName == null)
                simpleName = "CodeImpl"+(uniqueClassID++);
            return simpleName;
        }
    }

    public String getLanguage() {
        return language;
    }

    public String getClassName() {
        return PACKAGE+"."+simpleName;
    }

    private void showCompilation(String guestClassName, ArmrPatch patch, String patchSourceCode) {
        StringBuilder sb = new StringBuilder();
        int offset = 0;
        int lineNo = 0;
        int pos;
        while ((pos = patchSourceCode.indexOf('\n', offset)) >= 0) {
            lineNo += 1;
            addLinePrefix(sb, lineNo);
            sb.append(patchSourceCode, offset, pos+1);
            offset = pos+1;
        }
        if (offset < patchSourceCode.length()) {
            addLinePrefix(sb, lineNo + 1);
            sb.append(patchSourceCode, offset, patchSourceCode.length());
        }
        String msg = "ARMR debug: compiling patch for " + guestClassName + " at " + patch.getLocation() + "\n" + sb.toString();
        ConsoleLogger.info(msg);
    }

    private static void addLinePrefix(StringBuilder sb, int lineNo) {
        String lineStr = String.valueOf(lineNo);
        sb.append("[").append(lineStr);
        for(int i = lineStr.length(); i< 3; i++)
            sb.append(' ');
        sb.append("] ");
    }

    /**
     * Synchronized on the block so the cache lookup and the later store into activeLoaders cannot
     * interleave for the same block.
     */
    synchronized CodeImpl compile(ArmrLogger logger, ArmrPatch patch, ClassLoaderReference loader, String guestClassName, byte[] guestClassData) {
        JavacFileManager manager = null;

        String errorMsg = null;
        try {
            if (activeLoaders != null) {
                ARMRClassLoader armrClassLoader = activeLoaders.get(loader);
                if (armrClassLoader != null) {
                    Class<?> loadedClass = armrClassLoader.findLoadedGuestClass(getClassName());
                    if (loadedClass == null)
                        BuiltInSelfTest.RULES2.failIfEnabled("Unexpected compilation state");
                    // The class is already defined for this guest loader, so a repeat compile only
                    // creates a new instance of it.
                    return CodeBlockTrampoline.runNewInstance(loadedClass);
                }
            }

			manager = JavacFileManager.getInstance(loader, imports, guestClassName, guestClassData);
            String patchSourceCode = generateSourceCode(guestClassName) ;
            if (SHOW_COMPILATION)
                showCompilation(guestClassName, patch, patchSourceCode);

            List<JavacFileManager.SourceCodeBuffer> sourceCodeBuffers;
            sourceCodeBuffers = new ArrayList<JavacFileManager.SourceCodeBuffer>();
			sourceCodeBuffers.add(new JavacFileManager.SourceCodeBuffer(getClassName(),patchSourceCode));

			DiagnosticCollector<JavaFileObject> diagnosticListener=new DiagnosticCollector<JavaFileObject>();
            JavaCompiler compiler=JavacFileManager.getJavaCompiler();
			StringWriter stdErr=new StringWriter();
                boolean success;
                //synchronize only minimal required compilation stuff
                synchronized (compiler) {
                    CompilationTask compilationTask = compiler.getTask(stdErr, manager, diagnosticListener, JavacFileManager.getJavaCompilerOptions(), null, sourceCodeBuffers);
                    success = compilationTask.call();
                }
            if (!success) {
				StringBuilder sb=new StringBuilder();
				List<Diagnostic<? extends JavaFileObject>> diagnostics=diagnosticListener.getDiagnostics();
				sb.append(stdErr.toString());
				if (!diagnostics.isEmpty()) {
					sb.append('\n');
					for(Diagnostic<? extends JavaFileObject> diagnostic:diagnostics) {
						sb.append(diagnostic).append('\n');
					}
					// The message ends with a count, "1 error" or for example "3 errors".
					sb.append('\n').append(diagnostics.size()).append(diagnostics.size() == 1 ? " error" : " errors");
                }
                errorMsg = sb.toString();
				return null;
			}

            // The new loader is handed the generated class files, so loading getClassName defines
            // the patch class and any classes it needs from memory.
            ARMRClassLoader classLoader =Environment.getEnvironment().newARMRClassLoader(loader, manager.getGeneratedClasses());
            Class<?> patchClass=classLoader.loadClass(getClassName());
            CodeImpl code= CodeBlockTrampoline.runNewInstance(patchClass);

            // The loader is cached only after instantiation succeeded, so a failure here makes the
            // next call compile again.
            if (activeLoaders == null)
                activeLoaders = new HashMap<ClassLoaderReference, ARMRClassLoader>();
            activeLoaders.put(loader, classLoader);
            return code;
        } catch(Throwable e) {
            VMLog.error(e);
			if (e instanceof ClassNotFoundException)
				errorMsg = e.toString();
			else
				errorMsg = e.getMessage();
			if (errorMsg == null || errorMsg.length() == 0)
				errorMsg = e.getClass().getName();
			return null;
		} finally {
            // The file manager is closed on every path, and a failure to close is ignored so it
            // cannot replace the result.
            if (manager != null) {
                try {
                    manager.close();
                } catch(IOException e) {

                }
            }
            // Reporting is done in finally, so compile errors and thrown exceptions are logged the
            // same way and only once.
            if (errorMsg != null) {
				if (SHOW_ERRORS)
                    ConsoleLogger.severe("invalid ARMR patch for "+guestClassName+" at "+patch.getLocation() + "\n" + errorMsg);
                VMLog.info("Javac error: " + errorMsg); // useful for local debug/testing
                logger.logRuleLinkFailure(patch,errorMsg, CefSeverity.VERY_HIGH);
			}
		}
	}
}
