/*
 * Opens host FileInputStreams for a FileBackend or a FileDescriptorBackend. Before opening by
 * file, it applies the FILESYSTEM rule storage's read check to the absolute path; reads, skips and
 * close pass straight to the host stream.
 */
package valvirel.host.io;

import renlera.api.core.ArmrRuleType;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.nio.channels.FileChannelBackend;

@Inaccessible
public final class FileInputStreamBackend {
	private static final int MODE_R = 1;
	
	private FileInputStream hostFIS;
	
	public FileInputStreamBackend(FileBackend name) throws FileNotFoundException {
		final File hostFile = name.getHostFile();
		
		try {
			final String absFile = hostFile.getAbsolutePath();
			
			final FileSystemRuleStorage fsRuleStorage = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
			
			// With no FILESYSTEM rule storage no rule check is made; a denied read is reported as
			// FileNotFoundException with a not-found message, the same type a missing file gives.
			if (fsRuleStorage != null) {
				if (!fsRuleStorage.canReadTo(absFile)) {
					throw new FileNotFoundException(hostFile.getPath() + " (No such file or directory)");
				}
			}
			
			hostFIS = new FileInputStream(hostFile);
		} catch (Throwable t) {
			// Any other throwable becomes a FileNotFoundException carrying its message, or the
			// path if that message is null or empty; only a FileNotFoundException reaches the
			// close-and-rethrow steps below.
			if (!(t instanceof FileNotFoundException)) {
				String message = t.getMessage();
				if (message == null || message.isEmpty()) {
					message = hostFile.getPath();
				}
				throw new FileNotFoundException(message);
			}
			
			try {
				if (hostFIS != null) {
					hostFIS.close();
				}
			} catch (IOException exc) {
				;
			}
			
			ThrowableUtils.rethrowAsUncheckedException(t);
		}
	}
	
	public FileInputStreamBackend(FileDescriptorBackend fdObj) {
		this.hostFIS = new FileInputStream(fdObj.getHostFD());
	}
	
	public FileDescriptorBackend getFDBackend() {
		FileDescriptor fd = getFD();
		
		return new FileDescriptorBackend(fd);
	}
	
	public void close() throws IOException {
		hostFIS.close();
	}
	
	public int read() throws IOException {
		return hostFIS.read();
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		return hostFIS.read(b, off, len);
	}
	
	public int available() throws IOException {
		return hostFIS.available();
	}
	
	public long skip(long n) throws IOException {
		return hostFIS.skip(n);
	}
	
	/**
	 * Returns null after logging an assertion if the host stream reports an I/O error, so
	 * getFDBackend then wraps a null descriptor.
	 */
	private FileDescriptor getFD() {
		try {
			return hostFIS.getFD();
		} catch (IOException exc) {
			VMLog.__assert(false, exc);
			
			return null;
		}
	}
	
	public FileChannelBackend openInputChannel() {
		// MODE_R is passed for both mode arguments, and the backend is given the stream's own
		// channel and descriptor.
		FileChannelBackend fcb = new FileChannelBackend(MODE_R, MODE_R);
		
		fcb.setHostChannel(hostFIS.getChannel());
		fcb.setFd(getFD());
		
		return fcb;
	}
}
