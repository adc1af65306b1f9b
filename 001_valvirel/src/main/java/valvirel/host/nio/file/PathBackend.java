/*
 * Exposes java.nio.file.Path operations on paths held inside FileEntitySecurityWrapper. Each
 * method unwraps the Path with getEntity and calls the matching Path method. Any Path result is
 * rewrapped through HostNioFileUtils.getPathSecurityWrapper, so derived absolute paths get the
 * same exec-rule interceptor as any other. Numbers, booleans and strings are returned unwrapped.
 */
package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import valvirel.host.jaf.FileEntitySecurityWrapper;

@Inaccessible
public final class PathBackend {

	/**
	 * getRoot, getFileName and getParent may yield null Paths, which come back as null rather than
	 * as a wrapper.
	 */
	public static FileEntitySecurityWrapper<Path> getRoot(FileEntitySecurityWrapper<Path> nslr) {
		return HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().getRoot());
	}
	
	public static FileEntitySecurityWrapper<Path> getFileName(FileEntitySecurityWrapper<Path> nslr) {
		return HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().getFileName());
	}

	public static FileEntitySecurityWrapper<Path> getParent(FileEntitySecurityWrapper<Path> nslr) {
		return HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().getParent());
	}

	public static int getNameCount(FileEntitySecurityWrapper<Path> nslr) {
		return nslr.getEntity().getNameCount();
	}

	/**
	 * Index bounds are those of Path.getName; an out-of-range index throws
	 * IllegalArgumentException.
	 */
	public static FileEntitySecurityWrapper<Path> getName(FileEntitySecurityWrapper<Path> nslr, int index) {
		return HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().getName(index));
	}

	public static FileEntitySecurityWrapper<Path> subpath(FileEntitySecurityWrapper<Path> nslr, int beginIndex, int endIndex) {
		return HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().subpath(beginIndex, endIndex));
	}

	public static boolean isAbsolute(FileEntitySecurityWrapper<Path> nslr) {
		return nslr.getEntity().isAbsolute();
	}

	/**
	 * The result is rewrapped, so resolving a relative path against an absolute one gives a
	 * wrapper that also carries the exec interceptor.
	 */
	public static FileEntitySecurityWrapper<Path> resolve(FileEntitySecurityWrapper<Path> nslr, FileEntitySecurityWrapper<Path> other) {
		return HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().resolve(other.getEntity()));
	}

	public static FileEntitySecurityWrapper<Path> relativize(FileEntitySecurityWrapper<Path> nslr, FileEntitySecurityWrapper<Path> other) {
		return HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().relativize(other.getEntity()));
	}

	public static FileEntitySecurityWrapper<Path> normalize(FileEntitySecurityWrapper<Path> nslr) {
		return HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().normalize());
	}

	public static boolean startsWith(FileEntitySecurityWrapper<Path> nslr, FileEntitySecurityWrapper<Path> other) {
		return nslr.getEntity().startsWith(other.getEntity());
	}

	public static boolean endsWith(FileEntitySecurityWrapper<Path> nslr, FileEntitySecurityWrapper<Path> other) {
		return nslr.getEntity().endsWith(other.getEntity());
	}

	public static int compareTo(FileEntitySecurityWrapper<Path> nslr, FileEntitySecurityWrapper<Path> other) {
		return nslr.getEntity().compareTo(other.getEntity());
	}

	public static boolean equals(FileEntitySecurityWrapper<Path> nslr, FileEntitySecurityWrapper<Path> other) {
		return nslr.getEntity().equals(other.getEntity());
	}

	public static int hashCode(FileEntitySecurityWrapper<Path> nslr) {
		return nslr.getEntity().hashCode();
	}
	
	public static String toString(FileEntitySecurityWrapper<Path> nslr) {
		return nslr.getEntity().toString();
	}
	
	public static String toUri(FileEntitySecurityWrapper<Path> nslr) {
		return nslr.getEntity().toUri().toString();
	}

	/**
	 * Option names go through toFileOptions restricted to LinkOption, so NOFOLLOW_LINKS is the
	 * only name accepted. The real path is resolved on the host first, and a result the guest
	 * cannot read is reported as an IOException instead of being returned.
	 */
	public static FileEntitySecurityWrapper<Path> toRealPath(FileEntitySecurityWrapper<Path> nslr, String[] options) throws IOException {
		FileEntitySecurityWrapper<Path> wrapper = HostNioFileUtils.getPathSecurityWrapper(nslr.getEntity().toRealPath(HostNioFileUtils.toFileOptions(options, LinkOption.class)));
		if (!wrapper.canRead())
			throw new IOException("Permission denied");
		return wrapper;
	}
}
