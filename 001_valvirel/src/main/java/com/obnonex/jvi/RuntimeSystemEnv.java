/*
 * Decides, for guest code that asks to load a native library by path, whether to really load it,
 * pretend to load it, or refuse it. load0 first checks that the file exists and canonicalises the
 * path. It then answers from a per-instance cache of paths already loaded and rejects callers
 * whose class has no class loader. Libraries under the configured container home count as loaded
 * unless their file name contains an entry of the allowed-JRE list; the rest go through the deny
 * check and are handed to JNIEnvHooks. The allowed list and container home are read once from
 * flags at class load, and only successful real loads are cached.
 */
package com.obnonex.jvi;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.jaf.UncachedNativeSecurityInterceptor;
import valvirel.host.zones.JNIEnvHooks;

public class RuntimeSystemEnv {
    private static final LogCategory LOG_CATEGORY = LogCategory.RUNTIME_BACKEND;
    private final static boolean TRACE_JNI = Flag.getBoolean("com.obnonex.TraceJNI");
    /**
     * The flag value is split on commas; an empty entry, such as one left by a trailing comma,
     * matches nothing because load0 skips zero-length entries.
     */
    private static final String[] loadJreNativeLibs = Flag.getValue("com.obnonex.LoadJRENativeLibraries").split(",");

    static {
        VMLog.info(LOG_CATEGORY, "Allowed JRE native libraries are: " + Arrays.toString(loadJreNativeLibs));
    }

    private static final String guestJavaHome;
    private final HashMap loadedLibraries;

    static {
        // load0 compares both the given path and the canonical path against this value as a plain
        // string prefix, so its exact spelling decides which libraries count as JRE ones.
        guestJavaHome = Flag.getValue("com.obnonex.ContainerHome");
        if (guestJavaHome == null || guestJavaHome.length() == 0) {
          BuiltInSelfTest.JNI.fail("com.obnonex.ContainerHome property is not defined");
        }
    }

    public RuntimeSystemEnv() {
        loadedLibraries = new HashMap();
    }

    /**
     * Returns true when the library is loaded, already cached, or skipped as a JRE library, and
     * false only for a null or nonexistent path; every other refusal throws UnsatisfiedLinkError.
     */
    public boolean load0(String lib, Class caller) {
        if (lib == null) {
          return false;
        }
        File libFile = new File(lib);
        if (!libFile.exists()) {
          return false;
        }

        String nameToCheck;
        try {
            // The canonical form resolves links and "..", so the cache lookup, the JRE check, the
            // deny check and the load all see the real file.
            nameToCheck = libFile.getCanonicalPath();
        } catch (IOException ex) {
            throw new UnsatisfiedLinkError("File I/O Error " + ex.toString());
        }

        if (loadedLibraries != null && loadedLibraries.containsKey(nameToCheck)) {
          return true;
        }

        // __assert logs the failure first and, when VMLog assertions are enabled, throws
        // AssertionError itself before the link error is reached.
        if (caller.getClassLoader() == null) {
          // Loading on behalf of a non-guest class is not supported
          String message = "Library load requested for :'" + lib + "' by non-guest class '" + caller + "'";
          VMLog.__assert(false, message);
          throw new UnsatisfiedLinkError(message);
        }

        if (lib.startsWith(guestJavaHome) || nameToCheck.startsWith(guestJavaHome)) {
          // the library is located in the JRE; only the allowed ones are really loaded
          boolean canLoad = false;
          String libName = libFile.getName();
          for (String trustedLib : loadJreNativeLibs) {
            // Substring match on the bare file name: an entry "net" allows "libnet.so" and any
            // other name that contains it.
            if ((trustedLib.length() > 0) && libName.contains(trustedLib)) {
              canLoad= true;
              break;
            }
          }
          if (!canLoad) {
            if (TRACE_JNI) {
              String message = "fake loading JRE native library '" + libFile.getAbsolutePath() + "' from class '" + caller + "'";
              ConsoleLogger.debug("com.obnonex.TraceJNI", message); /* To console */
            }
            // Reports success without loading or caching, so the same check runs again on the next
            // request for this path.
            return true;
          }
        }

        if (!UncachedNativeSecurityInterceptor.isAllowed(nameToCheck)) {
            throw new UnsatisfiedLinkError("Denied Blacklisted library, '" + nameToCheck + "'");
        }

        try {
            JNIEnvHooks.loadLibraryForGuest(caller, nameToCheck);
            // The path is cached only after loadLibraryForGuest returns, so a failed load is
            // attempted again on the next call.
            loadedLibraries.put(nameToCheck, nameToCheck);
            VMLog.warn("loaded native library '" + nameToCheck + "'");
            return true;
        } catch (UnsatisfiedLinkError linkError) {
            // Loading failed
            VMLog.warn( "UnsatisfiedLinkError for native library '" + nameToCheck + "' : " + linkError.getMessage());
            throw linkError;
        } catch (Throwable e) {
            VMLog.warn( "Throwable during loading for native library '" + nameToCheck + "' : " + e.getMessage());
            VMLog.__assert(false, e);
            // Any other throwable surfaces as UnsatisfiedLinkError, unless the __assert above has
            // already thrown AssertionError.
            throw new UnsatisfiedLinkError("HARD ASSERT: " + e.toString());
        }
    }



}
