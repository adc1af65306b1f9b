package valvirel.core.utils;

import valvirel.core.recompiler.ClassFileInfo;

/**
 * Defines a class in any loader, the bootstrap loader (null) included.
 */
public final class ClassLoaderAccess {

    private ClassLoaderAccess() {
    }

    public static Class defineClass(ClassLoader loader, String name, byte[] bytes, int offset, int length) {
        return UnsafeUtils.defineClass(name == null ? null : name.replace('/', '.'), bytes, offset, length, loader, null);
    }

    public static Class defineClass(ClassLoader loader, String name, ClassFileInfo classFile) {
        return defineClass(loader, name, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength());
    }
}
