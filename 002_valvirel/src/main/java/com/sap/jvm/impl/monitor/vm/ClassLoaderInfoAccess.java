/*
 * Keeps one JavaLangClassLoaderAccess in a static field. The setter stores it and the getter
 * returns the value last stored, or null before any set.
 */
package com.sap.jvm.impl.monitor.vm;

/**
 * Static provision method to the javaLangClassLoaderAccess.
 */
public final class ClassLoaderInfoAccess {
    private static JavaLangClassLoaderAccess javaLangClassLoaderAccess;

    public static void setJavaLangClassLoaderAccess(
            JavaLangClassLoaderAccess javaLangClassLoaderAccess) {
        ClassLoaderInfoAccess.javaLangClassLoaderAccess = javaLangClassLoaderAccess;
    }

    public static JavaLangClassLoaderAccess getJavaLangClassLoaderAccess() {
        return javaLangClassLoaderAccess;
    }
}
