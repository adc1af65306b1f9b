package valvirel.host;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.ClassData;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;

@Inaccessible
public interface ClassLoaderBackend extends ClassLoaderReference {
	ClassLoaderProxy getClassLoaderProxy();
	
	Object getGuestClassLoader();

	/**
	 * @see ClassLoader#clearAssertionStatus()
	 */
	void clearGuestAssertionStatus();

	/**
	 * @see ClassLoader#setClassAssertionStatus(String, boolean)
	 */
	void setGuestClassAssertionStatus(String className, boolean enabled);

	/**
	 * @see ClassLoader#setDefaultAssertionStatus(boolean)
	 */
	void setGuestDefaultAssertionStatus(boolean enabled);

	/**
	 * @see ClassLoader#setPackageAssertionStatus(String, boolean)
	 */
	void setGuestPackageAssertionStatus(String packageName, boolean enabled);
	
	/**
	 * Takes raw bytecode. AnnotationClassLoader rejects this with UnsupportedOperationException.
	 */
	Class<?> defineUnprocessedGuestClass(String name, byte[] b, int off, int len) throws ClassFormatError;
	
	/**
	 * Returns the class for the specified binary name which has already been loaded for this class loader.
	 */
	@Override
	Class<?> findLoadedGuestClass(String name);
	
	/**
	 * @see ClassLoader#resolveClass(Class)
	 */
	void resolveGuestClass(Class<?> c);
	
	/**
	 * Returns host class loader responsible for loading annotations
	 * for the current guest class loader 
	 * 
	 * @return annotation host class loader
	 */
	ClassLoaderBackend getHostClassLoaderForGuestAnnotations();
	
	/**
	 * @see ClassLoader#defineClass(String, byte[], int, int)
	 */
	@Override
	Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len, MemberInfo info)
			throws ClassFormatError;
	
	/**
	 * Returns the lock guarding loads of the named class. AnnotationClassLoader returns its peer's
	 * lock.
	 */
	Object getClassLoadingLockForGuest(String superName, Object object);

	boolean registerAsParallelCapableForGuest(Class<?> superClass, boolean defaultReturn);
	
	/**
	 * @see ClassLoader#isRegisteredAsParallelCapable()
	 */
	boolean isRegisteredAsParallelCapableForGuest(Class<?> thisClass);
	
	/**
	 * @see ClassLoader#loadClass(String, boolean)
	 */
	@Override
	Class<?> loadGuestClass(String name, boolean resolve) throws ClassNotFoundException;
	
	/**
	 * {@link ClassLoader#findResource(String)}
	 * 
	 * @param name of the resource to locate
	 * 
	 * @return the URL for the resource
	 */
	String findResourceForGuest(String name);
	
	/**
	 * {@link ClassLoader#findResources(String)}
	 * 
	 * @param name of the resource to locate
	 * 
	 * @return the URLs for the resources
	 */
	String[] findResourcesForGuest(String name)
			throws IOException;

	byte[] getResourceForHost(String name)
	throws IOException;
	
	/**
	 * Storage may belong to another backend. AnnotationClassLoader forwards both calls to its
	 * peer.
	 */
	void setClassData(Class<?> c, ClassData classData);

	ClassData getClassData(Class<?> c);
	
	GuestRecompiler getRecompiler();
	
	ContainerReference getContainerReference();
	
	@Override
	String isDisallowedClass(String className);
	
	NativeMethodBinder getNativeMethodBinder();
}
