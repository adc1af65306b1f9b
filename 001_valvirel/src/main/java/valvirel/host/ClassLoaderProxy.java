/*
 * Callbacks for loading host classes and resources by name, reaching the guest class loader and
 * its backend, and setting up bootstrap classes.
 */
package valvirel.host;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

@Inaccessible
public interface ClassLoaderProxy {
	Class<?> loadClassFromHost(String name) throws ClassNotFoundException;
	
	Object getGuestClassLoader();
	
	byte[] getResourceForHost(String name) throws IOException;
	
	void initBootstrapClass(
			Class<?> cls, 
			String name);
	
	void SET_GLOBAL_LIVE();
	
	ClassLoaderBackend getClassLoaderBackend(Object classLoader);
}
