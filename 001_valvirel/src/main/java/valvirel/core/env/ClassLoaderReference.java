/*
 * Loader handle that the environment passes around instead of a raw ClassLoader, with separate
 * entry points for loading, looking up and defining guest classes and for reaching its Recompiler.
 */
package valvirel.core.env;

import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

public interface ClassLoaderReference extends ValvirelClassLoader {

    Class loadClass(String name) throws ClassNotFoundException;

    Class loadGuestClass(String name, boolean raiseExceptionIfInstrumented) throws ClassNotFoundException;

    Recompiler getRecompiler();

    Class<?> defineProcessedGuestClass(
            String name, byte[] classBytes, int offset, int length, MemberInfo infoOrNull) throws ClassFormatError;

    String isDisallowedClass(String name);

    Class findLoadedGuestClass(String name);
}
