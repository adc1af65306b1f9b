/*
 * Applies configured rules to file access, process launches and class-loader resource lookups,
 * answering each hook from FileTrampoline with an allow/deny boolean or, for resource lookups, a
 * replacement return value. Until the environment reports it is booted, path and file read/write
 * checks pass; once booted, a static flag latches and the environment is not asked again. Read and
 * write checks resolve the absolute path against the filesystem rule storage, while path checks
 * and resource lookups go through one shared path-traversal backend. Guarded File setters and
 * space queries call the real File methods by descriptor only after the checks pass.
 */
package valvirel.core.file;

import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystemOperation;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.core.env.Environment;
import valvirel.core.jaf.FileRuleExecUtils;
import valvirel.core.jaf.path.PathTraversalBackend;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class FileTrampolineImpl extends FileTrampoline {

   /**
    * Read once at class load; the redirect checks in the ProcessBuilder hook use
    * ProcessBuilder.Redirect, so they run only when this is true.
    */
   private static final boolean IS_JAVA7_PLUS = JREInfo.getHostInfo().isJava7Plus();

   private static final PathTraversalBackend PATH_TRAVERSAL_BACKEND = new PathTraversalBackend();

   /**
    * Created on the first denied resources lookup and then reused for every later one.
    */
   private static Enumeration EMPTY_ENUMERATION;
   /**
    * Once true it is never reset, so later calls skip the environment query.
    */
   private static boolean booted = false;

   /**
    * Queries the environment only while the flag is false and returns the latched value, so
    * callers read false as "not booted yet, allow".
    */
   private static boolean refreshIsBooted() {
      if (Environment.getEnvironment().isBooted())
         booted = true;
      return booted;
   }

   private static String getAbsolutePath(File file) {
      return file.getAbsolutePath();
   }

   /**
    * Returns true when the environment is not booted, when no filesystem rules are loaded or the
    * storage is empty, or for any operation other than READ or WRITE. Otherwise the storage
    * decides on the absolute path, so a relative File "a.txt" is checked as the working directory
    * joined with "a.txt".
    */
   private static boolean fileEvent(File file, ArmrFileSystemOperation op) {
      if (!booted) {
         boolean ok = refreshIsBooted();
         if (!ok) {
            return true;
         }
      }

      final FileSystemRuleStorage fsRules = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
      if (fsRules == null || fsRules.isEmpty()) {
         return true;
      }

      final String path = getAbsolutePath(file);

      switch (op) {
         case READ:
            return fsRules.canReadTo(path);
         case WRITE:
            return fsRules.canWriteTo(path);
      }

      return true;
   }

   /**
    * Unlike the read and write checks, the backend receives the path as the File was built
    * (getPath), not the absolute form.
    */
   @Override
   protected final boolean pathEvent(File file) {
      if (!booted) {
         boolean ok = refreshIsBooted();
         if (!ok) {
            return true;
         }
      }
      return PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(file.getPath());
   }

   /**
    * Resource names are checked with "/" as a second argument; a denied name yields
    * ReturnAction.RETURN_NULL, an allowed one Action.NOP.
    */
   @Override
   protected final Object findResourceImpl(ClassLoader thiz, String name) {
      final boolean allowed = PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(name, "/");
      if (!allowed) {
         return ReturnAction.RETURN_NULL;
      }
      return Action.NOP;
   }

   /**
    * Same check as findResourceImpl, but a denial returns a ReturnAction wrapping an empty
    * enumeration rather than null, matching the Enumeration that ClassLoader.getResources returns.
    */
   @Override
   protected final Object findResourcesImpl(ClassLoader thiz, String name) {
      final boolean allowed = PATH_TRAVERSAL_BACKEND.verifyAndApplyAction(name, "/");
      if (!allowed) {
         if (EMPTY_ENUMERATION == null) {
            // Built from an empty Vector, so hasMoreElements is false on every use.
            final Vector ev = new Vector();
            EMPTY_ENUMERATION = ev.elements();
         }
         return new ReturnAction(EMPTY_ENUMERATION);
      }
      return Action.NOP;
   }

   @Override
   protected final boolean readEvent(File file) {
      return fileEvent(file, ArmrFileSystemOperation.READ);
   }

   @Override
   protected final boolean writeEvent(File file) {
      return fileEvent(file, ArmrFileSystemOperation.WRITE);
   }

   /**
    * Only the program name, cmd[0], reaches the exec rule check; the remaining arguments are not
    * passed on.
    */
   @Override
   protected final boolean execEvent(String[] cmd, String[] envp, File dir) {
      return execEvent(cmd[0], envp, dir);
   }

   /**
    * The deserialization access check runs before the exec rule check, so a denial there skips the
    * rule check; an IOException from either becomes false.
    */
   private boolean execEvent(String cmd, String[] envp, File dir) {
      try {
         DeserialHandle.checkAccess("java.lang.Runtime.exec()");

         // A null envp makes Runtime.exec inherit the current environment, so that environment is
         // what the rule sees.
         if (envp == null) {
            envp = getSystemEnvArray();
         }

         FileRuleExecUtils.checkExecRule(cmd, envp, dir != null ? getAbsolutePath(dir) : null);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * A File-based launch carries no environment or directory, so envp falls back to the process
    * environment.
    */
   @Override
   protected final boolean execEvent(File cmdFile) {
      return execEvent(getAbsolutePath(cmdFile), null, null);
   }

   /**
    * Builds "KEY=value" strings, e.g. {PATH=/bin} gives ["PATH=/bin"]; returns null when getenv
    * gives no map.
    */
   private static String[] getSystemEnvArray() {
      Map<String, String> map = System.getenv();
      if (map == null) {
         return null;
      }
      String[] envp = new String[map.size()];
      Iterator<String> iterator = map.keySet().iterator();
      for (int i = 0; iterator.hasNext() && i < envp.length; ++i) {
         String key = iterator.next();
         String value = map.get(key);
         envp[i] = key + "=" + value;
      }
      return envp;
   }

   /**
    * Checks the first command element with the builder's environment and its directory as given
    * (not made absolute), then on Java 7 or later sorts file redirects into read and write lists
    * and checks them in one call; an IOException from any check means deny.
    */
   @Override
   protected final boolean execEvent(ProcessBuilder processBuilder) {
      try {
         DeserialHandle.checkAccess("java.lang.Runtime.exec()");

         final File directory = processBuilder.directory();
         FileRuleExecUtils.checkExecRule(processBuilder.command().get(0), getEnvArray(processBuilder), directory != null ? directory.getPath() : null);

         if (IS_JAVA7_PLUS) {
            ArrayList<String> readPaths = new ArrayList<String>(3);
            ArrayList<String> writePaths = new ArrayList<String>(3);

            addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectInput.invoke(processBuilder));
            addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectOutput.invoke(processBuilder));
            addRedirectFilePathToReadOrWritePaths(readPaths, writePaths, redirectError.invoke(processBuilder));

            FileRuleExecUtils.checkFileReadAndWriteRule(readPaths.toArray(new String[readPaths.size()]), writePaths.toArray(new String[writePaths.size()]));
         }

         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * True only if the path check, the read rule and the write rule all allow the file, stopping at
    * the first denial; the permission setters below require all three whichever permission they
    * change.
    */
   private final boolean isPathTraversalReadWriteAllowed(File file) {
      return pathEvent(file) && readEvent(file) && writeEvent(file);
   }

   /**
    * These descriptors name the Redirect API added in Java 7; they are invoked only under
    * IS_JAVA7_PLUS.
    */
   private static final MethodAccess<Object> redirectInput = new MethodAccess<Object>(
      "java/lang/ProcessBuilder.redirectInput()Ljava/lang/ProcessBuilder$Redirect;");
   private static final MethodAccess<Object> redirectOutput = new MethodAccess<Object>(
      "java/lang/ProcessBuilder.redirectOutput()Ljava/lang/ProcessBuilder$Redirect;");
   private static final MethodAccess<Object> redirectError = new MethodAccess<Object>(
      "java/lang/ProcessBuilder.redirectError()Ljava/lang/ProcessBuilder$Redirect;");
   private static final MethodAccess<File> redirectFile = new MethodAccess<File>("java/lang/ProcessBuilder$Redirect.file()Ljava/io/File;");
   private static final MethodAccess<Object> redirectType = new MethodAccess<Object>(
      "java/lang/ProcessBuilder$Redirect.type()Ljava/lang/ProcessBuilder$Redirect$Type;");

   /**
    * A READ redirect adds the absolute path to readPaths, WRITE and APPEND to writePaths; e.g.
    * appending to out.log lands in writePaths, and any other type with a file is ignored.
    */
   private static void addRedirectFilePathToReadOrWritePaths(ArrayList<String> readPaths, ArrayList<String> writePaths, Object redirect) {
      final File file = redirectFile.invoke(redirect);
      if (file == null) {
         // redirect has no file (e.g. PIPE or INHERIT)
         return;
      }
      final Object type = redirectType.invoke(redirect);
      if (type != null) {
         // only READ, WRITE and APPEND redirects are checked
         String typeStr = type.toString();
         if (typeStr.equals("READ")) {
            readPaths.add(getAbsolutePath(file));
         } else if (typeStr.equals("WRITE") || typeStr.equals("APPEND")) {
            writePaths.add(getAbsolutePath(file));
         }
      }
   }

   /**
    * Same "KEY=value" format as getSystemEnvArray, but taken from the builder's own, possibly
    * modified, environment map.
    */
   private static String[] getEnvArray(ProcessBuilder processBuilder) {
      Iterator<String> iterator = processBuilder.environment().keySet().iterator();

      String[] envp = new String[processBuilder.environment().size()];
      for (int i = 0; iterator.hasNext() && i < envp.length; ++i) {
         String key = iterator.next();
         String value = processBuilder.environment().get(key);
         envp[i] = key + "=" + value;
      }
      return envp;
   }

   private static final MethodAccess<Boolean> FILE_SET_WRITEABLE_ZZ_Z = new MethodAccess<Boolean>("java/io/File.setWritable(ZZ)Z");

   /**
    * A denial returns false, the value File.setWritable gives on failure, without touching the
    * file.
    */
   @Override
   protected boolean setWritableImpl(File file, boolean writable, boolean ownerOnly) {
      if (isPathTraversalReadWriteAllowed(file))
         return FILE_SET_WRITEABLE_ZZ_Z.invoke(file, writable, ownerOnly);
      return false;
   }

   private static final MethodAccess<Boolean> FILE_SET_WRITEABLE_Z_Z = new MethodAccess<Boolean>("java/io/File.setWritable(Z)Z");

   @Override
   protected boolean setWritableImpl(File file, boolean writable) {
      if (isPathTraversalReadWriteAllowed(file))
         return FILE_SET_WRITEABLE_Z_Z.invoke(file, writable);
      return false;
   }

   private static final MethodAccess<Boolean> FILE_SET_READABLE_ZZ_Z = new MethodAccess<Boolean>("java/io/File.setReadable(ZZ)Z");

   @Override
   protected boolean setReadableImpl(File file, boolean readable, boolean ownerOnly) {
      if (isPathTraversalReadWriteAllowed(file))
         return FILE_SET_READABLE_ZZ_Z.invoke(file, readable, ownerOnly);
      return false;
   }

   private static final MethodAccess<Boolean> FILE_SET_READABLE_Z_Z = new MethodAccess<Boolean>("java/io/File.setReadable(Z)Z");

   @Override
   protected boolean setReadableImpl(File file, boolean readable) {
      if (isPathTraversalReadWriteAllowed(file))
         return FILE_SET_READABLE_Z_Z.invoke(file, readable);
      return false;
   }

   private static final MethodAccess<Boolean> FILE_SET_EXECUTABLE_ZZ_Z = new MethodAccess<Boolean>("java/io/File.setExecutable(ZZ)Z");

   @Override
   protected boolean setExecutableImpl(File file, boolean executable, boolean ownerOnly) {
      if (isPathTraversalReadWriteAllowed(file))
         return FILE_SET_EXECUTABLE_ZZ_Z.invoke(file, executable, ownerOnly);
      return false;
   }

   private static final MethodAccess<Boolean> FILE_SET_EXECUTABLE_Z_Z = new MethodAccess<Boolean>("java/io/File.setExecutable(Z)Z");

   @Override
   protected boolean setExecutableImpl(File file, boolean executable) {
      if (isPathTraversalReadWriteAllowed(file))
         return FILE_SET_EXECUTABLE_Z_Z.invoke(file, executable);
      return false;
   }

   private static final MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess<Boolean>("java/io/File.canExecute()Z");

   /**
    * Directories skip the exec rule; a regular file must also pass execEvent before the real
    * canExecute is consulted.
    */
   @Override
   protected boolean canExecuteImpl(File file) {
      //check read permissions
      if (!pathEvent(file) || !readEvent(file)) {
         return false;
      }

      if (!file.isDirectory()) {
         if (!execEvent(file)) {
            return false;
         }
      }
      return FILE_CAN_EXECUTE.invoke(file);
   }

   private static final MethodAccess<Long> FILE_GET_TOTAL_SPACE = new MethodAccess<Long>("java/io/File.getTotalSpace()J");

   /**
    * A denied path reports 0, the same value File.getTotalSpace gives for a path that names no
    * partition.
    */
   @Override
   protected long getTotalSpaceImpl(File file) {
      //check read permissions
      if (!pathEvent(file) || !readEvent(file)) {
         return 0;
      }

      return FILE_GET_TOTAL_SPACE.invoke(file);
   }

   private static final MethodAccess<Long> FILE_GET_FREE_SPACE = new MethodAccess<Long>("java/io/File.getFreeSpace()J");

   @Override
   protected long getFreeSpaceImpl(File file) {
      //check read permissions
      if (!pathEvent(file) || !readEvent(file)) {
         return 0;
      }

      return FILE_GET_FREE_SPACE.invoke(file);
   }

   private static final MethodAccess<Long> FILE_GET_USABLE_SPACE = new MethodAccess<Long>("java/io/File.getUsableSpace()J");

   @Override
   protected long getUsableSpaceImpl(File file) {
      //check read permissions
      if (!pathEvent(file) || !readEvent(file)) {
         return 0;
      }

      return FILE_GET_USABLE_SPACE.invoke(file);
   }
}
