/*
 * Implements JavaLangClassLoaderAccess by passing each call straight to the matching method of the
 * given ClassLoader and returning its result.
 */
package java.lang;

import com.sap.jvm.impl.monitor.vm.JavaLangClassLoaderAccess;

public final class JavaLangClassLoaderAccessImpl implements JavaLangClassLoaderAccess {

	@Override
	public void setClassLoaderDisabled(final ClassLoader classLoader) {
		classLoader.setClassLoaderDisabled();
	}

	@Override
	public boolean setClassLoaderInfo(final ClassLoader classLoader, final byte[] info, final byte[][] signs, final ClassLoader[] loaders, final byte[][] resourceNames) {
		return classLoader.setClassLoaderInfo(info, signs, loaders, resourceNames);
	}

}
