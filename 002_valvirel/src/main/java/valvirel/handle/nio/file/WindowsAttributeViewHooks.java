/*
 * Builds guest instances of the JDK's Windows file-attribute classes (views, file attributes, user
 * and group principals) and answers their methods from host-side backend objects. The factory
 * methods create each guest object reflectively, then store the matching backend in the tag
 * attached to that object. Each public hook receives the receiver's tag first, then the receiver
 * and its arguments, and forwards the call to the backend found in that tag. Hooks that touch a
 * file run the SecurityManager check against the backend's file before forwarding. A guest object
 * therefore only works with these hooks once its tag reference has been set by one of the
 * factories.
 */
package valvirel.handle.nio.file;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.file.AttributeViewBackend;
import valvirel.host.nio.file.AttributesBackend;

/**
 * Holds only static members: reflective handles for the JDK constructors and factory methods, the
 * factories that bind guest objects to backends, and one static hook per JDK method handled.
 */
@Inaccessible
public final class WindowsAttributeViewHooks {

	private static Class windowsFileAttributeType;

	@KeepClassMember
	private static void __post_init_class() throws Exception {
		if (windowsFileAttributeType == null) {
			windowsFileAttributeType = Class.forName("sun.nio.fs.AbstractBasicFileAttributeView",
					false,
					ClassLoader.getSystemClassLoader());
		}
	}

	/**
	 * Static factory on the JDK views class, called with a null receiver; the path argument is
	 * null because the hooks below read everything from the backend.
	 */
	private static final MethodAccess<AttributeView> CREATE_BASIC_VIEW_METHOD = new MethodAccess<AttributeView>(BuiltInSelfTest.REFLECTION,
			"sun/nio/fs/WindowsFileAttributeViews.createBasicView(Lsun/nio/fs/WindowsPath;Z)Lsun/nio/fs/WindowsFileAttributeViews$Basic;");
	private static final MethodAccess<AttributeView> CREATE_DOS_VIEW_METHOD = new MethodAccess<AttributeView>(BuiltInSelfTest.REFLECTION,
			"sun/nio/fs/WindowsFileAttributeViews.createDosView(Lsun/nio/fs/WindowsPath;Z)Lsun/nio/fs/WindowsFileAttributeViews$Dos;");
	/**
	 * Shared by the ACL branch and the file-owner branch of newAttributeView, which wraps an
	 * instance of this class.
	 */
	private static final ConstructorAccess<AttributeView> WINDOWS_ACL_FILE_ATTRIBUTE_VIEW_CONSTRUCTOR = new ConstructorAccess<AttributeView>(BuiltInSelfTest.REFLECTION,
			"sun/nio/fs/WindowsAclFileAttributeView.<init>(Lsun/nio/fs/WindowsPath;Z)V");
	private static final ConstructorAccess<AttributeView> FILE_OWNER_ATTRIBUTE_VIEW_CONSTRUCTOR = new ConstructorAccess<AttributeView>(BuiltInSelfTest.REFLECTION,
			"sun/nio/fs/FileOwnerAttributeViewImpl.<init>(Ljava/nio/file/attribute/AclFileAttributeView;)V");
	/**
	 * Built on the first request for a user-defined view rather than at class initialisation like
	 * the final handles above.
	 */
	private static ConstructorAccess<AttributeView> windowsUserDefinedFileAttributeViewConstructor;

	/**
	 * Returns a guest view only when the requested interface and the backend's capability both
	 * match. The type is compared by identity, so it must be exactly one of the five interfaces
	 * tested; a request for PosixFileAttributeView, for example, falls through to null. A null
	 * backend also gives null.
	 */
	static AttributeView newAttributeView(final AttributeViewBackend reference,
										  final Class type) {
		if (reference == null) {
			return null;
		}

		if ((type == BasicFileAttributeView.class)
				&& reference.isBasicFileAttributeView()) {
			final AttributeView view = CREATE_BASIC_VIEW_METHOD.invoke(null,
					null,
					false);

			// Binds the backend to the new view; without it getBackend finds no reference for
			// every hook called on this view.
			TagAccessor.getTag(view).reference = reference;
			return view;
		} else if ((type == DosFileAttributeView.class)
				&& reference.isDosFileAttributeView()) {
			final AttributeView view = CREATE_DOS_VIEW_METHOD.invoke(null,
					null,
					false);

			TagAccessor.getTag(view).reference = reference;
			return view;
		} else if ((type == FileOwnerAttributeView.class)
				&& reference.isFileOwnerAttributeView()) {
			final AttributeView view = WINDOWS_ACL_FILE_ATTRIBUTE_VIEW_CONSTRUCTOR.newInstance(null,
					false);
			// The owner view wraps a fresh ACL view. Only the wrapper's tag gets the backend,
			// because the FileOwnerAttributeViewImpl hooks receive the wrapper's tag, not the
			// inner view's.
			final AttributeView ownerView = FILE_OWNER_ATTRIBUTE_VIEW_CONSTRUCTOR.newInstance(view);

			TagAccessor.getTag(ownerView).reference = reference;
			return ownerView;
		} else if ((type == AclFileAttributeView.class)
				&& reference.isAclFileAttributeView()) {
			final AttributeView view = WINDOWS_ACL_FILE_ATTRIBUTE_VIEW_CONSTRUCTOR.newInstance(null,
					false);

			TagAccessor.getTag(view).reference = reference;
			return view;
		} else if ((type == UserDefinedFileAttributeView.class)
				&& reference.isUserDefinedFileAttributeView()) {
			// Lazily creates the handle once; later calls reuse it.
			if (windowsUserDefinedFileAttributeViewConstructor == null) {
				windowsUserDefinedFileAttributeViewConstructor = new ConstructorAccess<AttributeView>(BuiltInSelfTest.REFLECTION,
						"sun/nio/fs/WindowsUserDefinedFileAttributeView.<init>(Lsun/nio/fs/WindowsPath;Z)V");
			}

			final AttributeView view = windowsUserDefinedFileAttributeViewConstructor.newInstance(null,
					false);

			TagAccessor.getTag(view).reference = reference;
			return view;
		} else {
			return null;
		}
	}

	/**
	 * Reads the backend stored by newAttributeView. When the tag holds nothing, it raises a VMLog
	 * assertion naming the view and returns null.
	 */
	static AttributeViewBackend getBackend(final Tag tag,
										   final AttributeView view) {
		final AttributeViewBackend reference = (AttributeViewBackend) tag.reference;

		if (reference == null) {
			VMLog.__assert(false,
					"unknown type " + view);
			return null;
		} else {
			return reference;
		}
	}

	/**
	 * Overload chosen by the receiver's static type: attribute objects carry an AttributesBackend
	 * set by newFileAttributes. Unlike the view overload, it does no null check.
	 */
	static AttributesBackend getBackend(final Tag tag,
										final BasicFileAttributes view) {
		return (AttributesBackend) tag.reference;
	}

	private static final ConstructorAccess<UserPrincipal> USER_PRINCIPAL_CONSTRUCTOR = new ConstructorAccess<UserPrincipal>(BuiltInSelfTest.REFLECTION,
			"sun/nio/fs/WindowsUserPrincipals$User.<init>(Ljava/lang/String;ILjava/lang/String;)V");

	/**
	 * Wraps a host principal object in a new guest User principal. getName, toString, equals and
	 * hashCode on it are answered from the stored object, not from the constructor arguments.
	 */
	static UserPrincipal newUserPrincipal(final Object backend) {
		final UserPrincipal principal = USER_PRINCIPAL_CONSTRUCTOR.newInstance(null,
				-1,
				null);

		TagAccessor.getTag(principal).reference = backend;
		return principal;
	}

	private static final ConstructorAccess<GroupPrincipal> GROUP_PRINCIPAL_CONSTRUCTOR = new ConstructorAccess<GroupPrincipal>(BuiltInSelfTest.REFLECTION,
			"sun/nio/fs/WindowsUserPrincipals$Group.<init>(Ljava/lang/String;ILjava/lang/String;)V");

	/**
	 * Same as newUserPrincipal but builds a guest Group principal; equals accepts both kinds, so
	 * the two compare through their stored host objects.
	 */
	static GroupPrincipal newGroupPrincipal(final Object backend) {
		final GroupPrincipal principal = GROUP_PRINCIPAL_CONSTRUCTOR.newInstance(null,
				-1,
				null);

		TagAccessor.getTag(principal).reference = backend;
		return principal;
	}

	private static ConstructorAccess<BasicFileAttributes> FILE_ATTRIBUTES_CONSTRUCTOR;
	/**
	 * A null backend yields null, so readAttributes returns null when the backend read returns
	 * null.
	 */
	private static BasicFileAttributes newFileAttributes(final AttributesBackend backend) {
		if (backend == null) {
			return null;
		}

		// Created on first use and kept for later calls.
		if (FILE_ATTRIBUTES_CONSTRUCTOR == null) {
			FILE_ATTRIBUTES_CONSTRUCTOR = new ConstructorAccess<BasicFileAttributes>(BuiltInSelfTest.REFLECTION,
					"sun/nio/fs/WindowsFileAttributes.<init>(IJJJJIIII)V");
		}

		// One argument per slot of the descriptor above: an int, four longs, then four ints. The
		// accessor hooks for this class read the backend through the tag instead.
		final BasicFileAttributes attributes = FILE_ATTRIBUTES_CONSTRUCTOR.newInstance(-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1);

		TagAccessor.getTag(attributes).reference = backend;
		return attributes;
	}

	/**
	 * For a guest principal, the tag reference is the host principal object stored by
	 * newUserPrincipal or newGroupPrincipal.
	 */
	private static Object getHostPrincipalFromGuestPrincipal(final Tag tag) {
		return tag.reference;
	}

	/**
	 * Registered for Linux and Solaris as well as Windows, since this base view class is not
	 * Windows-specific.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/AbstractBasicFileAttributeView.name()Ljava/lang/String;",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static String AbstractBasicFileAttributeView_name(final Tag tag,
															 final AttributeView _this) {
		return getBackend(tag,
				_this).name();
	}

	/**
	 * Covers the Windows Basic view, which has its own name() method separate from the abstract
	 * base hooked above.
	 */
	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributeViews$Basic.name()Ljava/lang/String;",
			os = OSInfo.WINDOWS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static String WindowsFileAttributeViews_name(final Tag tag,
														final BasicFileAttributeView _this) {
		return getBackend(tag,
				_this).name();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributeViews$Basic.readAttributes()Ljava/nio/file/attribute/BasicFileAttributes;",
			os = OSInfo.WINDOWS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static BasicFileAttributes readAttributes(final Tag tag,
													 final BasicFileAttributeView _this) throws IOException {
		// The read permission is checked against the backend's file, so a denied read throws
		// before the backend is touched.
		final SecurityManager securityManager = System.getSecurityManager();

		if (securityManager != null) {
			securityManager.checkRead(getBackend(tag,
					_this).file());
		}
		return newFileAttributes(getBackend(tag,
				_this).readAttributes());
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributeViews$Basic.setTimes(Ljava/nio/file/attribute/FileTime;Ljava/nio/file/attribute/FileTime;Ljava/nio/file/attribute/FileTime;)V",
			os = OSInfo.WINDOWS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static void setTimes(final Tag tag,
								final BasicFileAttributeView _this,
								final FileTime lastModifiedTime,
								final FileTime lastAccessTime,
								final FileTime createTimeTime) throws IOException {
		// Write permission is checked first, so a denial leaves the times unchanged.
		final SecurityManager securityManager = System.getSecurityManager();

		if (securityManager != null) {
			securityManager.checkWrite(getBackend(tag,
					_this).file());
		}
		// Each FileTime becomes boxed milliseconds and a null time stays null;
		// FileTime.fromMillis(1500) arrives as Long 1500. Anything finer than a millisecond is
		// dropped by toMillis.
		getBackend(tag,
				_this).setTimes(lastModifiedTime != null ? Long.valueOf(lastModifiedTime.toMillis()) : null,
				lastAccessTime != null ? Long.valueOf(lastAccessTime.toMillis()) : null,
				createTimeTime != null ? Long.valueOf(createTimeTime.toMillis()) : null);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/FileOwnerAttributeViewImpl.name()Ljava/lang/String;",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static String FileOwnerAttributeViewImpl_name(final Tag tag,
														 final AttributeView _this) {
		return getBackend(tag,
				_this).name();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/FileOwnerAttributeViewImpl.setOwner(Ljava/nio/file/attribute/UserPrincipal;)V",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static void setOwner(final Tag tag,
								final FileOwnerAttributeView _this,
								final UserPrincipal owner) throws IOException {
		// Changing the owner needs both write access to the file and the accessUserInformation
		// runtime permission; either failing throws before the backend call.
		final SecurityManager securityManager = System.getSecurityManager();

		if (securityManager != null) {
			securityManager.checkWrite(getBackend(tag,
					_this).file());
			securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
		}
		// The guest principal is unwrapped to its host object through its own tag. A principal not
		// made by the factories here carries whatever its tag holds, possibly null.
		getBackend(tag,
				_this).setOwner(owner != null ? getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(owner)) : null);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/FileOwnerAttributeViewImpl.getOwner()Ljava/nio/file/attribute/UserPrincipal;",
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static UserPrincipal getOwner(final Tag tag,
										 final FileOwnerAttributeView _this) throws IOException {
		// Reading the owner needs read access plus the same accessUserInformation permission as
		// setOwner.
		final SecurityManager securityManager = System.getSecurityManager();

		if (securityManager != null) {
			securityManager.checkRead(getBackend(tag,
					_this).file());
			securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
		}
		// Each call wraps the host owner in a new guest principal, so two calls give distinct
		// objects that still compare equal through the equals hook.
		return newUserPrincipal(getBackend(tag,
				_this).getOwner());
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsAclFileAttributeView.getAcl()Ljava/util/List;",
			os = OSInfo.WINDOWS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static List<AclEntry> getAcl(final Tag tag,
										final AclFileAttributeView _this) throws IOException {
		// FIXME: not implemented
		return null;
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsAclFileAttributeView.setAcl(Ljava/util/List;)V",
			os = OSInfo.WINDOWS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static void setAcl(final Tag tag,
							  final AclFileAttributeView _this,
							  final List<AclEntry> value) throws IOException {
		// FIXME: not implemented
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsAclFileAttributeView.getOwner()Ljava/nio/file/attribute/UserPrincipal;",
			os = OSInfo.WINDOWS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static UserPrincipal getOwner(final Tag tag,
										 final AclFileAttributeView _this) throws IOException {
		// FIXME: not implemented
		return null;
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsAclFileAttributeView.setOwner(Ljava/nio/file/attribute/UserPrincipal;)V",
			os = OSInfo.WINDOWS,
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8}
	)
	public static void setOwner(final Tag tag,
								final AclFileAttributeView _this,
								final UserPrincipal value) throws IOException {
		// FIXME: not implemented
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributeViews$Dos.setReadOnly(Z)V",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static void setReadOnly(final Tag tag,
								   final DosFileAttributeView _this,
								   final boolean value) throws IOException {
		// Forwards the flag straight to the backend; the Dos setters do no SecurityManager check
		// here.
		getBackend(tag,
				_this).setReadOnly(value);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributeViews$Dos.setHidden(Z)V",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static void setHidden(final Tag tag,
								 final DosFileAttributeView _this,
								 final boolean value) throws IOException {
		getBackend(tag,
				_this).setHidden(value);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributeViews$Dos.setArchive(Z)V",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static void setArchive(final Tag tag,
								  final DosFileAttributeView _this,
								  final boolean value) throws IOException {
		getBackend(tag,
				_this).setArchive(value);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributeViews$Dos.setSystem(Z)V",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static void setSystem(final Tag tag,
								 final DosFileAttributeView _this,
								 final boolean value) throws IOException {
		getBackend(tag,
				_this).setSystem(value);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.lastModifiedTime()Ljava/nio/file/attribute/FileTime;",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static FileTime lastModifiedTime(final Tag tag,
											final BasicFileAttributes _this) {
		// The backend gives milliseconds, converted back to a FileTime; a value of 0 becomes the
		// epoch.
		return FileTime.fromMillis(getBackend(tag,
				_this).lastModifiedTime());
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.lastAccessTime()Ljava/nio/file/attribute/FileTime;",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static FileTime lastAccessTime(final Tag tag,
										  final BasicFileAttributes _this) {
		return FileTime.fromMillis(getBackend(tag,
				_this).lastAccessTime());
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.creationTime()Ljava/nio/file/attribute/FileTime;",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static FileTime creationTime(final Tag tag,
										final BasicFileAttributes _this) {
		return FileTime.fromMillis(getBackend(tag,
				_this).creationTime());
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.isRegularFile()Z",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static boolean isRegularFile(final Tag tag,
										final BasicFileAttributes _this) {
		// The type checks each ask the backend directly rather than deriving one answer from
		// another.
		return getBackend(tag,
				_this).isRegularFile();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.isDirectory()Z",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static boolean isDirectory(final Tag tag,
									  final BasicFileAttributes _this) {
		return getBackend(tag,
				_this).isDirectory();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.isSymbolicLink()Z",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static boolean isSymbolicLink(final Tag tag,
										 final BasicFileAttributes _this) {
		return getBackend(tag,
				_this).isSymbolicLink();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.isOther()Z",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static boolean isOther(final Tag tag,
								  final BasicFileAttributes _this) {
		return getBackend(tag,
				_this).isOther();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.size()J",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static long size(final Tag tag,
							final BasicFileAttributes _this) {
		// Size in bytes as the backend reports it, returned unchanged as a long.
		return getBackend(tag,
				_this).size();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsFileAttributes.fileKey()Lsun/nio/fs/WindowsFileKey;",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static Object fileKey(final Tag tag,
								 final BasicFileAttributes _this) {
		// FIXME: not implemented
		return null;
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserPrincipals$User.getName()Ljava/lang/String;",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static String getName(final Tag tag,
								 final UserPrincipal _this) {
		// Name lookup goes through a static helper on AttributesBackend, given the host principal
		// stored in this principal's tag.
		return AttributesBackend.getNameForUserPrincipal(getHostPrincipalFromGuestPrincipal(tag));
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserPrincipals$User.toString()Ljava/lang/String;",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static String toString(final Tag tag,
								  final UserPrincipal _this) {
		// Delegates to the host principal's own toString, so the text is whatever the host object
		// prints.
		return getHostPrincipalFromGuestPrincipal(tag).toString();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserPrincipals$User.equals(Ljava/lang/Object;)Z",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static boolean equals(final Tag tag,
								 final UserPrincipal _this,
								 final Object other) {
		// Only guest User or Group objects are compared, matched by class name. Anything else,
		// including null or a String, is false without reading its tag.
		if ((other != null)
				&& (other.getClass().getName().equals("sun.nio.fs.WindowsUserPrincipals$User")
				|| other.getClass().getName().equals("sun.nio.fs.WindowsUserPrincipals$Group"))) {

			// Equality is the host principals' equality, so a User and a Group wrapping equal host
			// objects compare equal.
			return getHostPrincipalFromGuestPrincipal(tag).equals(getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(other)));
		} else {
			return false;
		}
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserPrincipals$User.hashCode()I",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static int hashCode(final Tag tag,
							   final UserPrincipal _this) {
		// Uses the host principal's hash, consistent with equals, which also compares the host
		// principals.
		return getHostPrincipalFromGuestPrincipal(tag).hashCode();
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.list()Ljava/util/List;",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static List<String> list(final Tag tag,
									final UserDefinedFileAttributeView _this) throws IOException {
		// Arrays.asList gives a fixed-size list over the backend's array, so callers cannot add or
		// remove names.
		return Arrays.asList(getBackend(tag,
				_this).list());
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.size(Ljava/lang/String;)I",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static int size(final Tag tag,
						   final UserDefinedFileAttributeView _this,
						   final String name) throws IOException {
		// Takes the attribute name as given and returns the backend's int result directly.
		return getBackend(tag,
				_this).size(name);
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.read(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static int read(final Tag tag,
						   final UserDefinedFileAttributeView _this,
						   final String name,
						   final ByteBuffer buffer) throws IOException {
		// The guest buffer is replaced by the byte backend of its proxy so the host side works on
		// the same storage; the returned count comes straight from the backend.
		return getBackend(tag,
				_this).read(name,
				PrivilegedAccessor.getByteBackend(buffer));
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.write(Ljava/lang/String;Ljava/nio/ByteBuffer;)I",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static int write(final Tag tag,
							final UserDefinedFileAttributeView _this,
							final String name,
							final ByteBuffer buffer) throws IOException {
		// Same buffer translation as read, in the write direction; the backend's int result is
		// returned as is.
		return getBackend(tag,
				_this).write(name,
				PrivilegedAccessor.getByteBackend(buffer));
	}

	@MethodHookFor(
			override = false,
			method = "sun/nio/fs/WindowsUserDefinedFileAttributeView.delete(Ljava/lang/String;)V",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = OSInfo.WINDOWS
	)
	public static void delete(final Tag tag,
							  final UserDefinedFileAttributeView _this,
							  final String name) throws IOException {
		// Removal of the named attribute is left entirely to the backend; no permission check runs
		// here.
		getBackend(tag,
				_this).delete(name);
	}

	/**
	 * Nested helper that extends the sylara PrivilegedAccessor base, used by read and write to
	 * reach a buffer's byte backend.
	 */
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		private static ByteBufferBackend getByteBackend(final ByteBuffer buffer) {
			// Gets the proxy that ByteBufferHooks keeps for this buffer and returns its
			// __byte_backend field.
			return ByteBufferHooks.getProxy(buffer).__byte_backend;
		}
	}
}
