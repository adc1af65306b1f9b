package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.Path;
import java.nio.file.Paths;

import valvirel.host.io.FileBackend;
import valvirel.host.jaf.FileEntitySecurityWrapper;

/**
 * 
 * Provides access to file system information and space usage information.
 * Security-wise this class disallows to retrieve any information regarding 
 * the FS entry hostStore refers to ("root" field for Windows, mount entry dir for Unix) 
 * iff a file or directory this entry refers to  
 * should not be read according to the file security policy.
 * 
 * 
 * @see sun.nio.fs.UnixFileStore
 */
@Inaccessible
public final class FileStoreBackend {
	private FileStore hostStore;
	private FileEntitySecurityWrapper<Path> pathSecurityWrapper = null;

	private static Class<?> unixFileStoreClass;
	private static Class<?> unixMountEntryClass;
	private static Method methodEntry;
	private static Method methodDir; 
	
	static {
		if (FileBackend.isUnixFileSystem()) {
			try {
				unixMountEntryClass = Class.forName("sun.nio.fs.UnixMountEntry");
				unixFileStoreClass = Class.forName("sun.nio.fs.UnixFileStore");
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}

			try {
				methodEntry = unixFileStoreClass.getDeclaredMethod("entry");
				methodEntry.setAccessible(true);
				
	       		methodDir = unixMountEntryClass.getDeclaredMethod("dir");
	       		methodDir.setAccessible(true);				
			} catch (NoSuchMethodException|SecurityException e) {
				throw new ExceptionInInitializerError(e);
			}
		}
    }
 
	FileStoreBackend(FileStore hostStore) {
		this.hostStore = hostStore;	
		// hostStore must already be assigned, since getMountEntryDir reads it. Every later access
		// check depends on this wrapper.
		byte[] mountEntryDir = getMountEntryDir();
		// The bytes are decoded with the platform default charset; an unknown dir passes null to
		// the wrapper factory.
		pathSecurityWrapper = HostNioFileUtils.getPathSecurityWrapper(mountEntryDir != null
				? Paths.get(new String(mountEntryDir)) : null);
	}
	
	FileEntitySecurityWrapper<Path> getSecurityWrapper() {
		return pathSecurityWrapper;
	}
	
	/**
	 * There's no secure checks neither for this method nor for type().
	 *
	 * @return host's name of this store
	 */
	public String name() {
		return hostStore.name();
	}
	
	/**
	 * 
	 * @return host's type of this store
	 */
	public String type() {
		return hostStore.type();
	} 
	
	public boolean isReadOnly() {
		// An unreadable store reports writable (false) rather than its host flag.
		if (!pathSecurityWrapper.canRead()) {
			return false;
		}
		return hostStore.isReadOnly();
	}
	
	public long getTotalSpace() throws IOException {
		if (!pathSecurityWrapper.canRead()) {
			// Space and attribute queries on an unreadable store throw AccessDeniedException
			// naming the guarded path rather than returning a value.
			throw new AccessDeniedException(pathSecurityWrapper.getEntity().toString());
		}
		return hostStore.getTotalSpace();
	}

	public long getUsableSpace() throws IOException {
		if (!pathSecurityWrapper.canRead()) {
			throw new AccessDeniedException(pathSecurityWrapper.getEntity().toString());
		}
		return hostStore.getUsableSpace();
	}

	public long getUnallocatedSpace() throws IOException {
		if (!pathSecurityWrapper.canRead()) {
			throw new AccessDeniedException(pathSecurityWrapper.getEntity().toString());
		}
		return hostStore.getUnallocatedSpace();
	}
	
	/** 
	 * @param guestAttributeViewClass
	 * @return true if host attribute view class fits and this view is supported by host FS
	 */
	public boolean supportsFileAttributeViewByGuestClass(Class guestAttributeViewClass) {
		// Guest view classes with no host counterpart are unsupported without asking the host
		// store.
		Class hostAttrViewClass = HostNioFileUtils.getFileAttributeClassForHost(guestAttributeViewClass);
		if (hostAttrViewClass == null) return false;
		return hostStore.supportsFileAttributeView(hostAttrViewClass); 
	}
	
	public boolean supportsFileAttributeView(String name) {
		return hostStore.supportsFileAttributeView(name);
	}
	
	public Object getAttribute(String attribute) throws IOException {
		if (!pathSecurityWrapper.canRead()) {
			throw new AccessDeniedException(pathSecurityWrapper.getEntity().toString());
		}
		return HostNioFileUtils.checkValueForGuest(hostStore.getAttribute(attribute));
	}

	public boolean equals(FileStoreBackend obj) {
		// Both stores must be readable; otherwise they compare unequal even when they share a host
		// store.
		if (obj == null || !pathSecurityWrapper.canRead() || !obj.pathSecurityWrapper.canRead()) {
			return false;
		}
		
		FileStore hstore;
		if (obj == null) {
			hstore = null;
		} else {
			hstore = obj.hostStore;
		}
		
		return hostStore.equals(hstore);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FileStoreBackend && equals((FileStoreBackend) obj);
	}

	@Override
	public int hashCode() {
		// Unreadable stores all hash to 0.
		if (!pathSecurityWrapper.canRead()) {
			return 0;
		}
		return hostStore.hashCode();
	}

	@Override
	public String toString() {
		if (!pathSecurityWrapper.canRead()) {
			// A fresh Object's string reveals nothing about the host store.
			return new Object().toString();
		}
		return hostStore.toString();
	}
	
	/**
	 * @return dir of host entry for base unix file store, 
	 * corresponding to root entry for base Windows file store 
	 */	
	public byte[] getMountEntryDir() {
		if (FileBackend.isUnixFileSystem()) {
			return getMountEntryDirUnix(hostStore);	
		} else {
			try {
				// Off Unix the private "root" field is read; if it is missing the result is null.
				Field rootField = hostStore.getClass().getDeclaredField("root");
				rootField.setAccessible(true);
				return ((String) rootField.get(hostStore)).getBytes();
			} catch (NoSuchFieldException|IllegalAccessException e) {
				return null;
			}
		}
	}
	
	/*
	 * Reads the dir of a UnixFileStore's mount entry through reflection  
	 */
	private static byte[] getMountEntryDirUnix(FileStore fs) {
		// Stores other than UnixFileStore have no mount entry and yield null; reflective failures
		// are rethrown unchecked.
		if (!unixFileStoreClass.isInstance(fs)) {
			return null;
		}
		
		try {
			Object ume = methodEntry.invoke(fs);
			return (byte[]) methodDir.invoke(ume);
		} catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
