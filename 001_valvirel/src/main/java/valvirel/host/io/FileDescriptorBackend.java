/*
 * Wraps a host java.io.FileDescriptor and reaches its non-public parts by reflection: a private
 * int constructor, the standardStream method, the fd and handle fields, and the JDK's
 * JavaIOFileDescriptorAccess object. That access object is fetched once in the static initializer
 * through the SharedSecrets getter. It then serves as the receiver for the get and set calls on
 * the int descriptor and the long handle. Descriptors 0, 1 and 2 map to the shared
 * FileDescriptor.in, out and err instances in both the int constructor and standardStream.
 */
package valvirel.host.io;

import java.io.FileDescriptor;
import java.io.SyncFailedException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.lang.AccessHelper;

public class FileDescriptorBackend {
	/**
	 * Accessor for the private FileDescriptor(int) constructor, used only for numbers other than
	 * 0, 1 and 2.
	 */
	private static final ConstructorAccess PRIVATE_CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.<init>(I)V");
	private static final MethodAccess STANDARD_STREAM_METHOD = new MethodAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.standardStream(I)Ljava/io/FileDescriptor;");
	
	private static final FieldAccess FD_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.fd");
	private static final FieldAccess HANDLE_FIELD = new FieldAccess(BuiltInSelfTest.IO, "java/io/FileDescriptor.handle");
	
	private static final MethodAccess<Integer> JAVA_IO_FD_ACCESS_GET;
	private static final MethodAccess<Void> JAVA_IO_FD_ACCESS_SET;
	
	private static final MethodAccess<Long> JAVA_IO_FD_ACCESS_GET_HANDLE;
	private static final MethodAccess<Void> JAVA_IO_FD_ACCESS_SET_HANDLE;
	
	private static final MethodAccess SHARED_SECRETS_GET_JAVA_IO_FD_ACCESS;
	private static final Object JAVA_IO_FD_ACCESS;
	
	/**
	 * Returned by getFdValue and getHandleValue when the field cannot be read on this host.
	 */
	private static final int FIELD_NOT_SUPPORTED_INT = -1;
	private static final long FIELD_NOT_SUPPORTED_LONG = -1;
	
	static {
		JAVA_IO_FD_ACCESS_GET = new MethodAccess<Integer>(AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ".get(Ljava/io/FileDescriptor;)I");
		JAVA_IO_FD_ACCESS_SET = new MethodAccess<Void>(AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ".set(Ljava/io/FileDescriptor;I)V");
		
		JAVA_IO_FD_ACCESS_GET_HANDLE = new MethodAccess<Long>(AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ".getHandle(Ljava/io/FileDescriptor;)J");
		JAVA_IO_FD_ACCESS_SET_HANDLE = new MethodAccess<Void>(AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ".setHandle(Ljava/io/FileDescriptor;J)V");
		
		SHARED_SECRETS_GET_JAVA_IO_FD_ACCESS = new MethodAccess<Object>(AccessHelper.SHARED_SECRETS_CLASS_STRING + ".getJavaIOFileDescriptorAccess()L" + AccessHelper.JAVA_IO_FD_ACCESS_CLASS_STRING + ";");
		// The getter is static, hence the null receiver; its result is the receiver for the four
		// JAVA_IO_FD_ACCESS_* accessors.
		JAVA_IO_FD_ACCESS = SHARED_SECRETS_GET_JAVA_IO_FD_ACCESS.invoke(null);
	}
	
    private final FileDescriptor hostFD;
    
    public FileDescriptorBackend() {
		// A freshly constructed FileDescriptor is not valid until a descriptor is assigned to it,
		// for example through javaIOFDAccessSet.
		this.hostFD = new FileDescriptor();
	}
    
    FileDescriptorBackend(FileDescriptor fd) {
		this.hostFD = fd;
	}
    
    FileDescriptor getHostFD() {
		return hostFD;
	}
	
	public FileDescriptorBackend(int fd) {
		if (fd == 0) {
			this.hostFD = FileDescriptor.in;
		} else if (fd == 1) {
			this.hostFD = FileDescriptor.out;
		} else if (fd == 2) {
			this.hostFD = FileDescriptor.err;
		} else {
			// Any other value, negative included, needs the private constructor; without it
			// construction throws UnsupportedOperationException.
			if (PRIVATE_CONSTRUCTOR.isSupported()) {
				this.hostFD = (FileDescriptor) PRIVATE_CONSTRUCTOR.newInstance(fd);
			} else {
				throw new UnsupportedOperationException();
			}
		}
	}

    public static FileDescriptorBackend standardStream(int stream) {
        if (stream == 0) {
            return new FileDescriptorBackend(FileDescriptor.in);
        } else if (stream == 1) {
            return new FileDescriptorBackend(FileDescriptor.out);
        } else if (stream == 2) {
            return new FileDescriptorBackend(FileDescriptor.err);
        } else {
            if (STANDARD_STREAM_METHOD.isSupported()) {
                // A throwaway FileDescriptor serves as the receiver, and numbers other than 0 to 2
                // are passed to the JDK method unchanged.
                FileDescriptor fd = (FileDescriptor) STANDARD_STREAM_METHOD.invoke(new FileDescriptor(), stream);
                return new FileDescriptorBackend(fd);
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }
	
	public void sync() throws SyncFailedException {
		hostFD.sync();
	}
	
	public boolean valid() {
		return hostFD.valid();
	}
	
	public void javaIOFDAccessSet(int fd) {
		JAVA_IO_FD_ACCESS_SET.invoke(JAVA_IO_FD_ACCESS, hostFD, fd);
	}
	
	public int javaIOFDAccessGet() {
		return JAVA_IO_FD_ACCESS_GET.invokeInt(JAVA_IO_FD_ACCESS, hostFD);
	}
	
	public void javaIOFDAccessSetHandle(long handle) {
		JAVA_IO_FD_ACCESS_SET_HANDLE.invoke(JAVA_IO_FD_ACCESS, hostFD, handle);
	}
	
	public long javaIOFDAccessGetHandle() {
		return JAVA_IO_FD_ACCESS_GET_HANDLE.invokeLong(JAVA_IO_FD_ACCESS, hostFD);
	}
	
	public int getFdValue() {
		// Reads the field directly rather than through JAVA_IO_FD_ACCESS, falling back to -1.
		return FD_FIELD.getIntOrDefault(FIELD_NOT_SUPPORTED_INT, hostFD);
	}
	
	public long getHandleValue() {
		return HANDLE_FIELD.getLongOrDefault(FIELD_NOT_SUPPORTED_LONG, hostFD);
	}
}
