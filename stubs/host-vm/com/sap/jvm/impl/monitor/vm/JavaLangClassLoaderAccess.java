// Compile-only stand-in: the SAP host VM's com.sap.jvm.impl.monitor.vm.JavaLangClassLoaderAccess
// (implemented by java.lang.JavaLangClassLoaderAccessImpl); merged into the opened JDK by
// build/opened-jdk for compiling the host layer; never run, never shipped. Only the members the
// layer calls.
package com.sap.jvm.impl.monitor.vm;

public interface JavaLangClassLoaderAccess {

    void setClassLoaderDisabled(ClassLoader classLoader);

    boolean setClassLoaderInfo(ClassLoader classLoader, byte[] info, byte[][] signs, ClassLoader[] loaders,
                               byte[][] resourceNames);
}
