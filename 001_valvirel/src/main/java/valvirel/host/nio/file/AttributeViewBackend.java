/*
 * Wraps one host AttributeView for a path together with a FileEntitySecurityWrapper, and checks
 * that wrapper's permissions before each attribute read or change is forwarded to the view.
 * Callers ask the is...View methods which view interfaces the host view implements, and only then
 * call the matching operations. An operation called on the wrong view type only reports a VMLog
 * assertion and returns nothing, null or -1. Reads need canRead, and changes need both canRead and
 * canWrite. A denial throws a FileSystemException or a subclass of it naming the path.
 */
package valvirel.host.nio.file;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;
import java.util.Set;

import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public final class AttributeViewBackend {
	
	/**
	 * Returns null for a null host view, so a view type the file system lacks reaches the caller
	 * as null rather than as a backend.
	 */
	static AttributeViewBackend newBackend(
		AttributeView hostView,
		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper
	) {
		if(hostView == null)
			return null;
		else
			return new AttributeViewBackend(hostView, absolutePathSecurityWrapper);
	}

	private final AttributeView hostView;
	private final FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper;
	
	private AttributeViewBackend(
		AttributeView hostView,
		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper
	) {
		this.hostView = hostView;
		this.absolutePathSecurityWrapper = absolutePathSecurityWrapper;
	}

	public String name(){
		return this.hostView.name();
	}

	public boolean isBasicFileAttributeView(){
		return this.hostView instanceof BasicFileAttributeView;
	}

	/**
	 * Returns the wrapper's path as text.
	 */
	public String file(){
		return this.absolutePathSecurityWrapper.getEntity().toString();
	}

	/**
	 * A denied read throws NoSuchFileException, so the caller sees the file as absent rather than
	 * as forbidden. The DOS branch is tried first because DosFileAttributeView extends
	 * BasicFileAttributeView, and its readAttributes returns DosFileAttributes, which carry the
	 * extra flags. Views that are not basic return null.
	 */
	public AttributesBackend readAttributes() throws IOException {
		if(isBasicFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead())
				throw new NoSuchFileException(this.absolutePathSecurityWrapper.getEntity().toString());
			if(isDosFileAttributeView()){
				return AttributesBackend.newAttributesBackend(((DosFileAttributeView)this.hostView).readAttributes(),
					this.absolutePathSecurityWrapper);
			} else {
				return AttributesBackend.newAttributesBackend(((BasicFileAttributeView)this.hostView).readAttributes(),
					this.absolutePathSecurityWrapper);
			}
		} else {
			return null;
		}
	}

	/**
	 * Times are epoch milliseconds, so 1000 becomes a FileTime one second after the epoch. A null
	 * argument becomes a null FileTime, which BasicFileAttributeView.setTimes leaves unchanged, so
	 * callers can update a single time. A denial here throws AccessDeniedException rather than a
	 * plain FileSystemException.
	 */
	public void setTimes(Long lastModifiedTime, Long lastAccessTime, Long createTime) throws IOException {
		if(isBasicFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new AccessDeniedException(this.absolutePathSecurityWrapper.getEntity().toString());
			FileTime lastModifiedFT = lastModifiedTime != null ? FileTime.fromMillis(lastModifiedTime) : null;
			FileTime lastAccessFT = lastAccessTime != null ? FileTime.fromMillis(lastAccessTime) : null;
			FileTime createFT = createTime != null ? FileTime.fromMillis(createTime) : null;
			((BasicFileAttributeView)this.hostView).setTimes(lastModifiedFT, lastAccessFT, createFT);
		} else {
			VMLog.__assert(false, "should not happen");
		}
	}

	public boolean isFileOwnerAttributeView(){
		return this.hostView instanceof FileOwnerAttributeView;
	}

	/**
	 * The owner arrives as Object and is cast to UserPrincipal only after the permission check, so
	 * any other type fails at that point with ClassCastException.
	 */
	public void setOwner(Object owner) throws IOException {
		if(isFileOwnerAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			((FileOwnerAttributeView)hostView).setOwner((UserPrincipal)owner);
		} else {
			VMLog.__assert(false, "should not get here");
		}
	}

	/**
	 * Needs only read access, and returns the host UserPrincipal typed as Object.
	 */
	public Object getOwner() throws IOException {
		if(isFileOwnerAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			return ((FileOwnerAttributeView)hostView).getOwner();
		} else {
			VMLog.__assert(false, "should not be called");
			return null;
		}
	}

	public boolean isAclFileAttributeView(){
		return this.hostView instanceof AclFileAttributeView;
	}

	public boolean isPosixFileAttributeView(){
		return this.hostView instanceof PosixFileAttributeView;
	}

	/**
	 * The steps run in order: the names are converted to a PosixFilePermission set, the set is
	 * screened for execute bits, and only then is it applied. A refused execute bit therefore
	 * leaves the file's permissions untouched.
	 */
	public void setPermissions(String[]permissions) throws IOException {
		if(isPosixFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			Set<PosixFilePermission> set = HostNioFileUtils.toPosixFilePermissionSet(permissions);
			securityCheckFilePermissions(set);
			((PosixFileAttributeView)this.hostView).setPermissions(set);
		} else {
			VMLog.__assert(false, "should not get here");
		}
	}

	/**
	 * Only execute bits are screened. As soon as one of the three is found, isAllowedFileExec
	 * decides the whole check: it throws if refused and ends the loop if allowed. A set with no
	 * execute bit, such as {OWNER_READ, OWNER_WRITE}, passes without any call.
	 */
	private void securityCheckFilePermissions(Set<PosixFilePermission> perms) throws IOException {
		for(PosixFilePermission perm : perms){
			switch (perm){
				case GROUP_EXECUTE:
				case OTHERS_EXECUTE:
				case OWNER_EXECUTE:
					if(!this.absolutePathSecurityWrapper.isAllowedFileExec())
						throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
					return;
				default:
					break;
			}
		}
	}

	/**
	 * The group arrives as Object and is cast to GroupPrincipal after the read and write checks
	 * pass.
	 */
	public void setGroup(Object group) throws IOException {
		if(isPosixFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			((PosixFileAttributeView)this.hostView).setGroup((GroupPrincipal)group);
		} else {
			VMLog.__assert(false, "should not get here");
		}
	}

	public boolean isDosFileAttributeView(){
		return this.hostView instanceof DosFileAttributeView;
	}

	/**
	 * Each DOS flag setter from here on follows the same pattern: it requires both read and write
	 * access, then forwards one boolean to the matching DosFileAttributeView method.
	 */
	public void setReadOnly(boolean value) throws IOException {
		if(isDosFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			((DosFileAttributeView)this.hostView).setReadOnly(value);
		} else {
			VMLog.__assert(false, "should not get here");
		}
	}

	public void setHidden(boolean value) throws IOException {
		if(isDosFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			((DosFileAttributeView)this.hostView).setHidden(value);
		} else {
			VMLog.__assert(false, "should not get here");
		}
	}

	public void setArchive(boolean value) throws IOException {
		if(isDosFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			((DosFileAttributeView)this.hostView).setArchive(value);
		} else {
			VMLog.__assert(false, "should not get here");
		}
	}

	public void setSystem(boolean value) throws IOException {
		if(isDosFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			((DosFileAttributeView)this.hostView).setSystem(value);
		} else {
			VMLog.__assert(false, "should not get here");
		}
	}

	public boolean isUserDefinedFileAttributeView(){
		return this.hostView instanceof UserDefinedFileAttributeView;
	}

	/**
	 * Copies the view's list of attribute names into a new array; an empty list gives an empty
	 * array.
	 */
	public String[] list() throws IOException {
		if(isUserDefinedFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			List<String> list = ((UserDefinedFileAttributeView)this.hostView).list();
			return list.toArray(new String[list.size()]);
		} else {
			VMLog.__assert(false, "should not get here");
			return null;
		}
	}

	/**
	 * Returns the size in bytes of the named attribute's value as the host view reports it, which
	 * tells a caller how much buffer space read needs.
	 */
	public int size(String name) throws IOException {
		if(isUserDefinedFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			return ((UserDefinedFileAttributeView)this.hostView).size(name);
		} else {
			VMLog.__assert(false, "should not get here");
			return -1;
		}
	}

	/**
	 * Reads the named value into the backend's ByteBuffer, starting at the buffer's position, and
	 * returns the number of bytes transferred.
	 */
	public int read(String name, ByteBufferBackend dstBackend) throws IOException {
		if(isUserDefinedFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			return ((UserDefinedFileAttributeView)this.hostView).read(name, dstBackend.getByteBuffer());
		} else {
			VMLog.__assert(false, "should not get here");
			return -1;
		}
	}

	/**
	 * Writes the buffer's remaining bytes as the named value and returns how many were written;
	 * like delete, it needs both read and write access.
	 */
	public int write(String name, ByteBufferBackend srcBackend) throws IOException {
		if(isUserDefinedFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			return ((UserDefinedFileAttributeView)this.hostView).write(name, srcBackend.getByteBuffer());
		} else {
			VMLog.__assert(false, "should not get here");
			return -1;
		}
	}

	public void delete(String name) throws IOException {
		if(isUserDefinedFileAttributeView()){
			if(!this.absolutePathSecurityWrapper.canRead() || !this.absolutePathSecurityWrapper.canWrite())
				throw new FileSystemException(this.absolutePathSecurityWrapper.getEntity()+": Operation not permitted");
			((UserDefinedFileAttributeView)this.hostView).delete(name);
		} else {
			VMLog.__assert(false, "should not get here");
		}
	}
}
