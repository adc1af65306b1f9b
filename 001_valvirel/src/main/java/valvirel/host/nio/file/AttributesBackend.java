/*
 * Exposes a host file's BasicFileAttributes to guest code only through a per-path security
 * wrapper, and holds guest-side file key and principals alongside them. Each instance getter first
 * asks the wrapper whether the entry may be read and, if not, returns a neutral value (0, false,
 * null or an empty array) instead of the host data. Setters store guest values only when both read
 * and write are allowed, and otherwise ignore the call. POSIX- and DOS-specific accessors check
 * the attribute subtype first and raise a VM assertion when it does not match. Instances come only
 * from the package-level factory, which turns null host attributes into a null backend.
 */
package valvirel.host.nio.file;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Set;

import valvirel.host.jaf.FileEntitySecurityWrapper;

/**
 * 
 * To perform actual checks of general access to a file and/or directory. 
 * Reading of general file's attributes are allowed only if the corresponding file 
 * or directory can be read.
 * 
 */
@Inaccessible
public final class AttributesBackend {

	/**
	 * Never null once constructed, because the factory rejects null host attributes.
	 */
	private final BasicFileAttributes hostAttributes;
	/**
	 * Consulted anew on every access rather than once at construction, so each call reflects what
	 * the wrapper reports at that moment.
	 */
	private final FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper;
	
	/**
	 * Guest-side values start as null and change only through the setters below.
	 */
	private Object guestFileKey;
	private Object guestUserPrincipal;
	private Object guestGroupPrincipal;
	
	/*
	 * Guests' related methods 
	 */
	public Object getGuestFileKey() {
		/*
		 * No read access to the FS entry grant no guest file key 
		 */
		if (!absolutePathSecurityWrapper.canRead()) {
			// A denied read gives the same null as a key that was never set, so callers cannot
			// tell the two cases apart.
			return null;
		}
		return guestFileKey;
	}
	
	public void setGuestFileKey(Object guestFileKey) {
		/*
		 * No read/write access to the FS entry prevents from setting any information
		 * into AttributesBackend
		 */
		if (absolutePathSecurityWrapper.canRead() && absolutePathSecurityWrapper.canWrite()) {
			// When read or write is denied, the call is a silent no-op with no exception, and any
			// previous value stays in place.
			this.guestFileKey = guestFileKey;
		}
	}
	
	public Object getGuestUserPrincipal() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return null;
		}
		return guestUserPrincipal;
	}
	
	public void setGuestUserPrincipal(Object guestUserPrincipal) {
		if (absolutePathSecurityWrapper.canRead() && absolutePathSecurityWrapper.canWrite()) {
			this.guestUserPrincipal = guestUserPrincipal;
		}
	}
	
	public Object getGuestGroupPrincipal() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return null;
		}
		return guestGroupPrincipal;
	}
	
	public void setGuestGroupPrincipal(Object guestGroupPrincipal) {
		if (absolutePathSecurityWrapper.canRead() && absolutePathSecurityWrapper.canWrite()) {
			this.guestGroupPrincipal = guestGroupPrincipal;
		}
	}
	
	//TODO: add security to principal name
	public static String getNameForUserPrincipal(Object guestUserPrincipal) {
		// No security check is made here; a non-UserPrincipal argument fails the cast with
		// ClassCastException, and null fails with NullPointerException.
		return ((UserPrincipal) guestUserPrincipal).getName();
	}
	
	/*
	 * Inaccessible class factory 
	 */
	static AttributesBackend newAttributesBackend(BasicFileAttributes hostAttributes, 
			FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper) {
		// Callers must handle a null result when the host gave no attributes.
		if (hostAttributes == null) {
			return null;
		}
		return new AttributesBackend(hostAttributes, absolutePathSecurityWrapper);
	}
	
	/*
	 * Constructor
	 */
    private AttributesBackend(BasicFileAttributes hostAttributes, 
    		FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper) {
    	this.hostAttributes = hostAttributes;
    	this.absolutePathSecurityWrapper = absolutePathSecurityWrapper;
	}

    /*
     * See BasicFileAttributes javadoc for details on return value for each method
     */
	public long lastModifiedTime() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return 0;
		}
		// Converted to epoch milliseconds; a denied read returns 0, which is indistinguishable
		// from a timestamp at the epoch itself.
		return hostAttributes.lastModifiedTime().toMillis();
	}

	public long lastAccessTime() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return 0;
		}		
		return hostAttributes.lastAccessTime().toMillis();
	}

	public long creationTime() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return 0;
		}
		return hostAttributes.creationTime().toMillis();
	}
	
	public boolean isRegularFile() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return false;
		}
		return hostAttributes.isRegularFile();
	}

	public boolean isDirectory() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return false;
		}
		return hostAttributes.isDirectory();
	}

	public boolean isSymbolicLink() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return false;
		}
		return hostAttributes.isSymbolicLink();
	}

	public boolean isOther() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return false;
		}
		return hostAttributes.isOther();
	}

	public long size() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return 0;
		}
		// A denied read reports size 0, the same as an empty file.
		return hostAttributes.size();
	}

	public Object hostFileKey() {
		if (!absolutePathSecurityWrapper.canRead()) {
			return null;
		}
		return hostAttributes.fileKey();
	}
	
	public Object owner() {
		// Owner and group exist only on POSIX attributes, so the read check runs only inside this
		// branch.
		if (hostAttributes instanceof PosixFileAttributes) {
			if (!absolutePathSecurityWrapper.canRead()) {
				return null;
			}
			return ((PosixFileAttributes) hostAttributes).owner();			
		} else {
			// Reaching this branch means the caller asked a non-POSIX store for an owner; after
			// the assertion the method still returns null.
			VMLog.__assert(false, "should not be called");
		}
		return null;
	}
	
	public Object group() {
		if (hostAttributes instanceof PosixFileAttributes) {
			if (!absolutePathSecurityWrapper.canRead()) {
				return null;
			}
			return ((PosixFileAttributes) hostAttributes).group();			
		} else {
			VMLog.__assert(false, "should not be called");
		}
		return null;
	}
	
	/**
	 * The permissions reported by this method may differ 
	 * from the actual host permissions of the file:
	 * <br>
	 * <br> 1. Write permissions are reported only if the file may be written;
	 * <br> 2. Execute permissions are reported only if executing the file is allowed;
	 * <br> 3. All other permissions are reported as the host has them.
	 * <br>
	 * 
	 * @return String array of permissions 
	 */
	public String[] permissions() {
		if (hostAttributes instanceof PosixFileAttributes) {
			if (!absolutePathSecurityWrapper.canRead()) {
				// Unreadable entries give an empty array, whereas non-POSIX attributes or a null
				// host set fall through to the assertion and return null.
				return new String[0];
			}
			
			Set<PosixFilePermission> hostPermissions = ((PosixFileAttributes) hostAttributes).permissions();
			
			// A null host set skips the loop and ends at the assertion below.
			if (hostPermissions != null) {
				// Sized to the host set, though filtering can leave fewer entries.
				ArrayList<String> guestPermissions = new ArrayList<String>(hostPermissions.size());
				
				for (PosixFilePermission permission : hostPermissions) {
					// For example, host {OWNER_READ, OWNER_WRITE, OWNER_EXECUTE} with writing
					// denied and execution allowed yields ["OWNER_READ", "OWNER_EXECUTE"].
					if (isFilePermissionAllowedBySecurity(permission)) {
						guestPermissions.add(permission.name());
					}
				}
				return guestPermissions.toArray(new String[guestPermissions.size()]);
			}
		}
		VMLog.__assert(false, "should not be called");
		return null;
	}
	
	/**
	 * Write bits depend on canWrite and execute bits on isAllowedFileExec; read bits, the default
	 * case, always pass.
	 */
	private boolean isFilePermissionAllowedBySecurity(PosixFilePermission hostFilePermission) {
		switch (hostFilePermission) {
		case GROUP_WRITE:	
		case OTHERS_WRITE: 
		case OWNER_WRITE:
			return absolutePathSecurityWrapper.canWrite();

		case GROUP_EXECUTE:
		case OTHERS_EXECUTE:
		case OWNER_EXECUTE:
			return absolutePathSecurityWrapper.isAllowedFileExec();
			
		default:
			return true;
		}
	}
	
	public boolean isReadOnly() {
		// The DOS flags below exist only on DosFileAttributes; for other attribute types the
		// assertion runs and false is returned, the same value a denied read gives.
		if (hostAttributes instanceof DosFileAttributes) {
			if (!absolutePathSecurityWrapper.canRead()) {
				return false;
			}
			return ((DosFileAttributes) hostAttributes).isReadOnly();			
		} else {
			VMLog.__assert(false, "should not be called");
		}
		return false;
	}
	
	public boolean isHidden() {
		if (hostAttributes instanceof DosFileAttributes) {
			if (!absolutePathSecurityWrapper.canRead()) {
				return false;
			}
			return ((DosFileAttributes) hostAttributes).isHidden();			
		} else {
			VMLog.__assert(false, "should not be called");
		}
		return false;
	}
	
	public boolean isArchive() {
		if (hostAttributes instanceof DosFileAttributes) {
			if (!absolutePathSecurityWrapper.canRead()) {
				return false;
			}
			return ((DosFileAttributes) hostAttributes).isArchive();			
		} else {
			VMLog.__assert(false, "should not be called");
		}
		return false;
	}
	
	public boolean isSystem() {
		if (hostAttributes instanceof DosFileAttributes) {
			if (!absolutePathSecurityWrapper.canRead()) {
				return false;
			}
			return ((DosFileAttributes) hostAttributes).isSystem();			
		} else {
			VMLog.__assert(false, "should not be called");
		}
		return false;
	}
}
