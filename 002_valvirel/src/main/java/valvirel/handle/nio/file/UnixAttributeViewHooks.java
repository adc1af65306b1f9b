/*
 * Redirects the JDK's internal Unix file attribute classes to host-side backends. Guest objects of
 * the JDK's own view, attribute, file key and principal types are built with null, zero or -1
 * arguments. The tag of each such object then gets a reference to an AttributeViewBackend, an
 * AttributesBackend, a host key or a host principal. The @MethodHookFor methods stand in for the
 * JDK methods of those types on Oracle 7 and 8: each reads the backend back from the receiver's
 * tag and forwards the call, in some cases after SecurityManager checks. Views come from
 * newAttributeView and produce attributes through readAttributes. Attributes lazily produce file
 * keys and principals, which are cached on their AttributesBackend.
 */
package valvirel.handle.nio.file;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.nio.file.AttributeViewBackend;
import valvirel.host.nio.file.AttributesBackend;

import static valvirel.core.config.BuiltInSelfTest.IO;
import static valvirel.core.config.BuiltInSelfTest.REFLECTION;
import static valvirel.core.recompiler.JREInfo.ORACLE_7;
import static valvirel.core.recompiler.JREInfo.ORACLE_8;
import static valvirel.core.recompiler.OSInfo.AIX;
import static valvirel.core.recompiler.OSInfo.LINUX;
import static valvirel.core.recompiler.OSInfo.SOLARIS;
import static valvirel.core.recompiler.OSInfo.WINDOWS;

/**
 * Holds only static members. Every hook takes the receiver's Tag first and the receiver second,
 * and reaches the host side only through that tag's reference field.
 */
@Inaccessible
@SuppressWarnings({"UnusedDeclaration", "UnnecessarilyQualifiedInnerClassAccess"})
public final class UnixAttributeViewHooks {

    // Class object for sun.nio.fs.AbstractBasicFileAttributeView; it stays null until
    // __post_init_class has run.
    private static Class unixFileAttributeType;

    // Loads the class through the system class loader with initialize set to false, so its static
    // initializers do not run here. The null check makes repeated calls do nothing. Class.forName
    // throws ClassNotFoundException if the class is absent, and the throws clause passes that on.
    @KeepClassMember
    private static void __post_init_class() throws Exception {
        if (unixFileAttributeType == null) {
            unixFileAttributeType = Class.forName("sun.nio.fs.AbstractBasicFileAttributeView", false,
                                                  ClassLoader.getSystemClassLoader());
        }
    }

    // Creates a guest view of the requested type whose tag points at the host view backend.
    @SuppressWarnings({"unchecked"})
    static AttributeView newAttributeView(AttributeViewBackend reference, Class c) {
        // A missing backend yields no view, so callers get null exactly as for an unsupported view
        // type.
        if (reference == null) {
            return null;
        }
        // Two things must both hold for a view to be built: the requested interface is compared by
        // identity, and the backend must report support for it. For example, asking for
        // PosixFileAttributeView with a backend whose isPosixFileAttributeView is false skips this
        // chain and ends at the final return null.
        if (c == BasicFileAttributeView.class && reference.isBasicFileAttributeView()) {
            // The first argument is null because the factory is static. The remaining null and
            // false fill the descriptor's UnixPath and boolean parameters, so the JDK view holds
            // no path of its own and depends on the tag set next.
            AttributeView view = CREATE_BASIC_VIEW_METHOD.invoke(null, null, false);
            // Without this reference, every hooked method on the view would reach getBackend with
            // a null reference and trip its assertion.
            TagAccessor.getTag(view).reference = reference;
            return view;
        } else if (c == PosixFileAttributeView.class && reference.isPosixFileAttributeView()) {
            AttributeView view = CREATE_POSIX_VIEW_METHOD.invoke(null, null, false);
            TagAccessor.getTag(view).reference = reference;
            return view;
        } else if (c == FileOwnerAttributeView.class && reference.isFileOwnerAttributeView()) {
            AttributeView view = CREATE_OWNER_VIEW_METHOD.invoke(null, null, false);
            TagAccessor.getTag(view).reference = reference;
            return view;
        } else if (c == DosFileAttributeView.class && reference.isDosFileAttributeView()) {
            // DOS and user-defined views are not made through a JDK factory method; the helpers
            // below allocate the platform class directly.
            return newDosView(reference);
        } else if (c == UserDefinedFileAttributeView.class && reference.isUserDefinedFileAttributeView()) {
            return newUserView(reference);
        }
        // Reached for any other requested class, or when the backend does not support the
        // requested view.
        return null;
    }

    // Handles to the static view factories, named in JVM descriptor form: class, method name,
    // parameter types and return type. They are created once, at class initialization.
    private static final MethodAccess<AttributeView>
            CREATE_BASIC_VIEW_METHOD = new MethodAccess(REFLECTION,
                                                        "sun/nio/fs/UnixFileAttributeViews.createBasicView(Lsun/nio/fs/UnixPath;Z)Lsun/nio/fs/UnixFileAttributeViews$Basic;");
    private static final MethodAccess<AttributeView>
            CREATE_POSIX_VIEW_METHOD = new MethodAccess(REFLECTION,
                                                        "sun/nio/fs/UnixFileAttributeViews.createPosixView(Lsun/nio/fs/UnixPath;Z)Lsun/nio/fs/UnixFileAttributeViews$Posix;");
    private static final MethodAccess<AttributeView>
            CREATE_OWNER_VIEW_METHOD = new MethodAccess(REFLECTION,
                                                        "sun/nio/fs/UnixFileAttributeViews.createOwnerView(Lsun/nio/fs/UnixPath;Z)Lsun/nio/fs/FileOwnerAttributeViewImpl;");

    // Both fields are filled on the first newDosView call and reused afterwards.
    private static ObjectAccess<AttributeView> dosAttributeViewAccess;
    private static FieldAccess followLinksFieldAccess;

    // Builds a DOS view by allocating the platform's DOS view class, rather than calling a
    // factory, and tagging the result with the backend.
    static AttributeView newDosView(AttributeViewBackend reference) {
        // The Linux class is tried first, and the AIX class is used when the Linux one is not
        // supported. Whichever is chosen is kept for the lifetime of the class.
        if (dosAttributeViewAccess == null) {
            ObjectAccess<AttributeView> access = new ObjectAccess(IO, "sun.nio.fs.LinuxDosFileAttributeView");
            if (!access.isSupported()) {
                access = new ObjectAccess(IO, "sun.nio.fs.AixDosFileAttributeView");
            }
            dosAttributeViewAccess = access;
        }
        AttributeView view = dosAttributeViewAccess.allocateInstance();
        // The field is declared on UnixFileAttributeViews$Basic, which the DOS view classes extend
        // in the JDK. That is why a single FieldAccess serves both candidates.
        if (followLinksFieldAccess == null) {
            followLinksFieldAccess = new FieldAccess(IO, "sun/nio/fs/UnixFileAttributeViews$Basic.followLinks");
        }
        // Sets followLinks to false, matching the false passed to the factory methods for the
        // other views.
        followLinksFieldAccess.setBoolean(view, false);
        TagAccessor.getTag(view).reference = reference;
        return view;
    }

    // Read without a lock in newUserView. Being volatile, a thread that sees a non-null value also
    // sees the fully built access object stored by initUserAttributeViewAccess.
    private static volatile ObjectAccess<AttributeView> userAttributeViewAccess;

    // Synchronized, and it re-checks for null, so that when several threads saw null in
    // newUserView only the first one builds and stores an access.
    private synchronized static void initUserAttributeViewAccess() {
        if (userAttributeViewAccess == null) {
            // Candidates are tried in the order Linux, Solaris, AIX. The last candidate is stored
            // without a further isSupported check.
            ObjectAccess<AttributeView> access = new ObjectAccess(IO, "sun.nio.fs.LinuxUserDefinedFileAttributeView");
            if (!access.isSupported()) {
                access = new ObjectAccess(IO, "sun.nio.fs.SolarisUserDefinedFileAttributeView");
                if (!access.isSupported()) {
                    access = new ObjectAccess(IO, "sun.nio.fs.AixUserDefinedFileAttributeView");
                }
            }
            userAttributeViewAccess = access;
        }
    }

    // The unlocked null check keeps the common path free of synchronization once the access has
    // been set.
    private static AttributeView newUserView(AttributeViewBackend reference) {
        if (userAttributeViewAccess == null) {
            initUserAttributeViewAccess();
        }
        AttributeView view = userAttributeViewAccess.allocateInstance();
        TagAccessor.getTag(view).reference = reference;
        return view;
    }

    // Overload for views. A null reference means the view was not created by this class's
    // factories, and that is reported through VMLog.__assert. If that call returns, the null is
    // handed back to the caller.
    static AttributeViewBackend getBackend(Tag tag, AttributeView view) {
        AttributeViewBackend reference = (AttributeViewBackend) tag.reference;
        if (reference == null) {
            VMLog.__assert(false, "unknown type " + view);
        }
        return reference;
    }

    // Overload for attribute objects. It makes no null check, so a missing reference surfaces only
    // when the caller uses the result.
    static AttributesBackend getBackend(Tag tag, BasicFileAttributes attributes) {
        return (AttributesBackend) tag.reference;
    }

    // Builds the guest file key for the host key and caches it on the backend, so the fileKey
    // hooks create it at most once per successful call. When the host key is null, nothing is
    // cached and null is returned, so every later fileKey call tries again.
    private synchronized static Object initGuestFileKey(AttributesBackend backend) {
        Object hostKey = backend.hostFileKey();
        Object guestKey = null;
        if (hostKey != null) {
            guestKey = newFileKey(hostKey);
            backend.setGuestFileKey(guestKey);
        }
        return guestKey;
    }

    // Constructor of UnixFileKey taking two longs, per the (JJ)V descriptor.
    private static final ConstructorAccess FILE_KEY_CONSTRUCTOR =
            new ConstructorAccess(REFLECTION, "sun/nio/fs/UnixFileKey.<init>(JJ)V");

    // Constructs a UnixFileKey with both longs set to zero. The hooked hashCode, equals and
    // toString below then read the host key from this object's tag instead.
    static Object newFileKey(Object reference) {
        Object key = FILE_KEY_CONSTRUCTOR.newInstance(0, 0);
        TagAccessor.getTag(key).reference = reference;
        return key;
    }

    // Same caching pattern as initGuestFileKey, applied to the owner. A null owner leaves the
    // cache empty and returns null.
    private synchronized static UserPrincipal initGuestUserPrincipal(AttributesBackend backend) {
        Object owner = backend.owner();
        UserPrincipal principal = null;
        if (owner != null) {
            principal = newUserPrincipal(backend.owner());
            backend.setGuestUserPrincipal(principal);
        }
        return principal;
    }

    // Constructor of UnixUserPrincipals$User taking an int and a String, per its descriptor.
    private static final ConstructorAccess<UserPrincipal> USER_PRINCIPAL_CONSTRUCTOR =
            new ConstructorAccess(REFLECTION, "sun/nio/fs/UnixUserPrincipals$User.<init>(ILjava/lang/String;)V");

    // Passes -1 and null to the constructor. Name, equality, hash code and string form come from
    // the host principal stored in the tag, through the User hooks below.
    static UserPrincipal newUserPrincipal(Object reference) {
        UserPrincipal principal = USER_PRINCIPAL_CONSTRUCTOR.newInstance(-1, null);
        TagAccessor.getTag(principal).reference = reference;
        return principal;
    }

    // Same caching pattern as initGuestUserPrincipal, applied to the group.
    private synchronized static GroupPrincipal initGuestGroupPrincipal(AttributesBackend backend) {
        Object group = backend.group();
        GroupPrincipal principal = null;
        if (group != null) {
            principal = newGroupPrincipal(backend.group());
            backend.setGuestGroupPrincipal(principal);
        }
        return principal;
    }

    private static final ConstructorAccess<GroupPrincipal> GROUP_PRINCIPAL_CONSTRUCTOR =
            new ConstructorAccess(REFLECTION, "sun/nio/fs/UnixUserPrincipals$Group.<init>(ILjava/lang/String;)V");

    // Builds a UnixUserPrincipals$Group the same way newUserPrincipal builds a User: -1 and null
    // arguments, with the host principal stored in the tag.
    static GroupPrincipal newGroupPrincipal(Object reference) {
        GroupPrincipal principal = GROUP_PRINCIPAL_CONSTRUCTOR.newInstance(-1, null);
        TagAccessor.getTag(principal).reference = reference;
        return principal;
    }

    // The tag of a guest UnixFileKey holds the host key directly, with no backend object in
    // between.
    private static Object getHostKeyFromGuestKey(Tag tag) {
        return tag.reference;
    }

    // No-argument constructor of UnixFileAttributes; every field that the hooks below read is
    // instead served from the tag's AttributesBackend.
    private static final ConstructorAccess<BasicFileAttributes> FILE_ATTRIBUTES_CONSTRUCTOR =
            new ConstructorAccess(REFLECTION, "sun/nio/fs/UnixFileAttributes.<init>()V");

    @SuppressWarnings("ConstantConditions")
    private static BasicFileAttributes newFileAttributes(AttributesBackend reference) {
        if (reference == null) {
            return null;
        }
        BasicFileAttributes attributes = FILE_ATTRIBUTES_CONSTRUCTOR.newInstance();
        TagAccessor.getTag(attributes).reference = reference;
        return attributes;
    }

    // The tag of a guest User or Group holds the host principal object directly.
    private static Object getHostPrincipalFromGuestPrincipal(Tag tag) {
        return tag.reference;
    }

    // This hook's os list includes WINDOWS, unlike the UnixFileAttributeViews hooks, which list
    // only Linux and Solaris.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS},
            method = "sun/nio/fs/AbstractBasicFileAttributeView.name()Ljava/lang/String;"
    )
    public static String AbstractBasicFileAttributeView_name(Tag tag, AttributeView _this) {
        return getBackend(tag, _this).name();
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Basic.name()Ljava/lang/String;"
    )
    public static String UnixFileAttributeViews_name(Tag tag, BasicFileAttributeView _this) {
        return getBackend(tag, _this).name();
    }

    private static final MethodAccess<BasicFileAttributes> AS_BASIC_FILE_ATTRIBUTES_METHOD =
            new MethodAccess(REFLECTION, "sun/nio/fs/UnixFileAttributes.asBasicFileAttributes()Ljava/nio/file/attribute/BasicFileAttributes;");

    // Builds UnixFileAttributes tagged with the backend's result. It then returns the JDK's
    // asBasicFileAttributes form of that object, whose accessors lead back to the
    // UnixFileAttributes hooks below.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Basic.readAttributes()Ljava/nio/file/attribute/BasicFileAttributes;"
    )
    public static BasicFileAttributes readAttributes(Tag tag, BasicFileAttributeView _this) throws IOException {
        // The read permission is checked against the backend's file before any attributes are
        // fetched, so a denied check leaves the host untouched.
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkRead(getBackend(tag, _this).file());
        }
        BasicFileAttributes attributes = newFileAttributes(getBackend(tag, _this).readAttributes());
        return AS_BASIC_FILE_ATTRIBUTES_METHOD.invoke(attributes);
    }

    // Forwards new timestamps to the backend as milliseconds. Any of the three may be null, and
    // the backend receives null for each one that is.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Basic.setTimes(Ljava/nio/file/attribute/FileTime;Ljava/nio/file/attribute/FileTime;Ljava/nio/file/attribute/FileTime;)V"
    )
    public static void setTimes(Tag tag, BasicFileAttributeView _this, FileTime lastModifiedTime, FileTime lastAccessTime,
                                FileTime createTime) throws IOException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkWrite(getBackend(tag, _this).file());
        }
        // FileTime.toMillis drops sub-millisecond precision. For example, a time of 1,500
        // microseconds reaches the backend as 1 ms; the conditionals box the long, so null can
        // pass through unchanged.
        getBackend(tag, _this).setTimes(lastModifiedTime != null ? lastModifiedTime.toMillis() : null,
                                        lastAccessTime != null ? lastAccessTime.toMillis() : null,
                                        createTime != null ? createTime.toMillis() : null);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS},
            method = "sun/nio/fs/FileOwnerAttributeViewImpl.name()Ljava/lang/String;"
    )
    public static String FileOwnerAttributeViewImpl_name(Tag tag, AttributeView _this) {
        return getBackend(tag, _this).name();
    }

    // Needs write access to the file and the accessUserInformation permission before the owner is
    // changed.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS},
            method = "sun/nio/fs/FileOwnerAttributeViewImpl.setOwner(Ljava/nio/file/attribute/UserPrincipal;)V"
    )
    public static void setOwner(Tag tag, FileOwnerAttributeView _this, UserPrincipal owner) throws IOException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkWrite(getBackend(tag, _this).file());
            securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // The owner must carry a host principal in its tag, as principals from newUserPrincipal
        // do. A null owner is forwarded to the backend as null.
        getBackend(tag, _this).setOwner(
                owner != null ? getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(owner)) : null);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS, WINDOWS},
            method = "sun/nio/fs/FileOwnerAttributeViewImpl.getOwner()Ljava/nio/file/attribute/UserPrincipal;"
    )
    public static UserPrincipal getOwner(Tag tag, FileOwnerAttributeView _this) throws IOException {
        // Unlike the owner() attribute hook, this builds a new guest principal on every call, so
        // two calls return distinct objects that compare equal only through the hooked equals.
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkRead(getBackend(tag, _this).file());
            securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        return newUserPrincipal(getBackend(tag, _this).getOwner());
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Posix.name()Ljava/lang/String;"
    )
    public static String Posix_name(Tag tag, AttributeView _this) {
        return getBackend(tag, _this).name();
    }

    // Returns the tagged UnixFileAttributes itself, with no asBasicFileAttributes step, because
    // the hooked method's descriptor returns UnixFileAttributes. It also requires
    // accessUserInformation, since these attributes expose owner and group.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Posix.readAttributes()Lsun/nio/fs/UnixFileAttributes;"
    )
    public static BasicFileAttributes Posix_readAttributes(Tag tag, AttributeView _this) throws IOException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkRead(getBackend(tag, _this).file());
            securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        return newFileAttributes(getBackend(tag, _this).readAttributes());
    }

    // Same permission checks and principal unwrapping as setOwner, here for the Posix view class.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Posix.setOwner(Ljava/nio/file/attribute/UserPrincipal;)V"
    )
    public static void Posix_setOwner(Tag tag, AttributeView _this, UserPrincipal owner) throws IOException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkWrite(getBackend(tag, _this).file());
            securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        getBackend(tag, _this).setOwner(
                owner != null ? getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(owner)) : null);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Posix.getOwner()Ljava/nio/file/attribute/UserPrincipal;"
    )
    public static UserPrincipal Posix_getOwner(Tag tag, AttributeView _this) throws IOException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkRead(getBackend(tag, _this).file());
            securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        return newUserPrincipal(getBackend(tag, _this).getOwner());
    }

    // Sends the permissions to the backend as names produced by
    // GuestNioFileUtils.toPosixFilePermissionNames; the permissions() hook turns such names back
    // into enum values.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Posix.setPermissions(Ljava/util/Set;)V"
    )
    public static void setPermissions(Tag tag, PosixFileAttributeView _this, Set<PosixFilePermission> permissions)
            throws IOException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkWrite(getBackend(tag, _this).file());
            securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        getBackend(tag, _this).setPermissions(GuestNioFileUtils.toPosixFilePermissionNames(permissions));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributeViews$Posix.setGroup(Ljava/nio/file/attribute/GroupPrincipal;)V"
    )
    public static void setGroup(Tag tag, PosixFileAttributeView _this, GroupPrincipal group) throws IOException {
        // Like setOwner, this path checks write access and user information access.
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkWrite(getBackend(tag, _this).file());
            securityManager.checkPermission(new RuntimePermission("accessUserInformation"));
        }
        // The group must carry a host principal in its tag; null is forwarded as null.
        getBackend(tag, _this).setGroup(
                group != null ? getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(group)) : null);
    }

    // The backend's value is in milliseconds, so the FileTime returned here never has finer
    // precision than one millisecond.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.lastModifiedTime()Ljava/nio/file/attribute/FileTime;"
    )
    public static FileTime lastModifiedTime(Tag tag, BasicFileAttributes _this) {
        return FileTime.fromMillis(getBackend(tag, _this).lastModifiedTime());
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.lastAccessTime()Ljava/nio/file/attribute/FileTime;"
    )
    public static FileTime lastAccessTime(Tag tag, BasicFileAttributes _this) {
        return FileTime.fromMillis(getBackend(tag, _this).lastAccessTime());
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.creationTime()Ljava/nio/file/attribute/FileTime;"
    )
    public static FileTime creationTime(Tag tag, BasicFileAttributes _this) {
        return FileTime.fromMillis(getBackend(tag, _this).creationTime());
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.isRegularFile()Z"
    )
    public static boolean isRegularFile(Tag tag, BasicFileAttributes _this) {
        return getBackend(tag, _this).isRegularFile();
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.isDirectory()Z"
    )
    public static boolean isDirectory(Tag tag, BasicFileAttributes _this) {
        return getBackend(tag, _this).isDirectory();
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.isSymbolicLink()Z"
    )
    public static boolean isSymbolicLink(Tag tag, BasicFileAttributes _this) {
        return getBackend(tag, _this).isSymbolicLink();
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.isOther()Z"
    )
    public static boolean isOther(Tag tag, BasicFileAttributes _this) {
        return getBackend(tag, _this).isOther();
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.size()J"
    )
    public static long size(Tag tag, BasicFileAttributes _this) {
        return getBackend(tag, _this).size();
    }

    // Returns the cached guest key when there is one; otherwise initGuestFileKey creates and
    // caches it, provided the host key is not null.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.fileKey()Lsun/nio/fs/UnixFileKey;"
    )
    public static Object fileKey(Tag tag, BasicFileAttributes _this) {
        AttributesBackend backend = getBackend(tag, _this);
        Object guestFileKey = backend.getGuestFileKey();
        if (guestFileKey == null) {
            guestFileKey = initGuestFileKey(backend);
        }
        return guestFileKey;
    }

    // Returns the cached guest owner, or creates it through initGuestUserPrincipal on the first
    // call.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.owner()Ljava/nio/file/attribute/UserPrincipal;"
    )
    public static UserPrincipal owner(Tag tag, PosixFileAttributes _this) {
        AttributesBackend backend = getBackend(tag, _this);
        UserPrincipal guestUserPrincipal = (UserPrincipal) backend.getGuestUserPrincipal();
        if (guestUserPrincipal == null) {
            guestUserPrincipal = initGuestUserPrincipal(backend);
        }
        return guestUserPrincipal;
    }

    // Returns the cached guest group, or creates it through initGuestGroupPrincipal on the first
    // call.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.group()Ljava/nio/file/attribute/GroupPrincipal;"
    )
    public static GroupPrincipal group(Tag tag, PosixFileAttributes _this) {
        AttributesBackend backend = getBackend(tag, _this);
        GroupPrincipal guestGroupPrincipal = (GroupPrincipal) backend.getGuestGroupPrincipal();
        if (guestGroupPrincipal == null) {
            guestGroupPrincipal = initGuestGroupPrincipal(backend);
        }
        return guestGroupPrincipal;
    }

    // Static JDK helper that yields UnixFileAttributes for a BasicFileAttributes argument. The
    // first invoke argument is null because the method is static.
    private static final MethodAccess<BasicFileAttributes> TO_UNIX_FILE_ATTRIBUTES_METHOD =
            new MethodAccess(REFLECTION, "sun/nio/fs/UnixFileAttributes.toUnixFileAttributes(Ljava/nio/file/attribute/BasicFileAttributes;)Lsun/nio/fs/UnixFileAttributes;");

    // Converts the backend's permission names into a new HashSet of PosixFilePermission.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileAttributes.permissions()Ljava/util/Set;"
    )
    public static java.util.Set permissions(Tag tag, PosixFileAttributes _this) {
        String[] permissions = getBackend(
                tag, TO_UNIX_FILE_ATTRIBUTES_METHOD.invoke(null, _this)).permissions();
        // A null name array gives a null set, while an empty array gives an empty set.
        if (permissions == null) {
            return null;
        }
        HashSet<PosixFilePermission> set = new HashSet<PosixFilePermission>();
        // PosixFilePermission.valueOf needs exact enum constant names such as OWNER_READ and
        // throws IllegalArgumentException for any other string. Duplicate names collapse into a
        // single set entry.
        for (String p : permissions) {
            set.add(PosixFilePermission.valueOf(p));
        }
        return set;
    }

    // Hash codes come from the host key, so two guest keys with equal host keys hash alike and
    // match in hash-based collections.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileKey.hashCode()I"
    )
    public static int hashCode(Tag tag, Object _this) {
        return getHostKeyFromGuestKey(tag).hashCode();
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileKey.equals(Ljava/lang/Object;)Z"
    )
    public static boolean equals(Tag tag, Object _this, Object obj) {
        // The class is compared by name because sun.nio.fs.UnixFileKey is not used as a
        // compile-time type here; a subclass name does not match. Anything else, including null,
        // is unequal.
        if (obj == null || !obj.getClass().getName().equals("sun.nio.fs.UnixFileKey")) {
            return false;
        }
        // Equality is decided by the two host keys, taken from this key's tag and the other key's
        // tag.
        return getHostKeyFromGuestKey(tag).equals(getHostKeyFromGuestKey(TagAccessor.getTag(obj)));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixFileKey.toString()Ljava/lang/String;"
    )
    public static String toString(Tag tag, Object _this) {
        return getHostKeyFromGuestKey(tag).toString();
    }

    // Asks AttributesBackend for the name of the host principal held in the tag.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixUserPrincipals$User.getName()Ljava/lang/String;"
    )
    public static String getName(Tag tag, UserPrincipal _this) {
        return AttributesBackend.getNameForUserPrincipal(getHostPrincipalFromGuestPrincipal(tag));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixUserPrincipals$User.toString()Ljava/lang/String;"
    )
    public static String toString(Tag tag, UserPrincipal _this) {
        return getHostPrincipalFromGuestPrincipal(tag).toString();
    }

    // Accepts a User or a Group by class name and compares the host principals in both tags. Null
    // and other classes compare unequal.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixUserPrincipals$User.equals(Ljava/lang/Object;)Z"
    )
    public static boolean equals(Tag tag, UserPrincipal _this, Object obj) {
        if (obj == null || !(obj.getClass().getName().equals("sun.nio.fs.UnixUserPrincipals$User") ||
                obj.getClass().getName().equals("sun.nio.fs.UnixUserPrincipals$Group"))) {
            return false;
        }
        return getHostPrincipalFromGuestPrincipal(tag).equals(getHostPrincipalFromGuestPrincipal(TagAccessor.getTag(obj)));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX, SOLARIS},
            method = "sun/nio/fs/UnixUserPrincipals$User.hashCode()I"
    )
    public static int hashCode(Tag tag, UserPrincipal _this) {
        return getHostPrincipalFromGuestPrincipal(tag).hashCode();
    }

    // DOS setters forward the flag straight to the view's backend. The four Linux hooks here
    // differ from the AIX ones below only in target class and os.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxDosFileAttributeView.setReadOnly(Z)V"
    )
    public static void setReadOnly(Tag tag, DosFileAttributeView _this, boolean value) throws IOException {
        getBackend(tag, _this).setReadOnly(value);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxDosFileAttributeView.setHidden(Z)V"
    )
    public static void setHidden(Tag tag, DosFileAttributeView _this, boolean value) throws IOException {
        getBackend(tag, _this).setHidden(value);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxDosFileAttributeView.setArchive(Z)V"
    )
    public static void setArchive(Tag tag, DosFileAttributeView _this, boolean value) throws IOException {
        getBackend(tag, _this).setArchive(value);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxDosFileAttributeView.setSystem(Z)V"
    )
    public static void setSystem(Tag tag, DosFileAttributeView _this, boolean value) throws IOException {
        getBackend(tag, _this).setSystem(value);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxDosFileAttributeView.readAttributes()Ljava/nio/file/attribute/DosFileAttributes;"
    )
    public static DosFileAttributes readAttributes(Tag tag, DosFileAttributeView _this) throws IOException {
        // Reads the host attributes at the moment of this call and wraps them in a
        // DosFileAttributes; see newDosFileAttributes.
        return newDosFileAttributes(getBackend(tag, _this));
    }

    // AIX counterparts of the Linux DOS hooks above, with the same forwarding.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixDosFileAttributeView.setReadOnly(Z)V"
    )
    public static void Aix_setReadOnly(Tag tag, DosFileAttributeView _this, boolean value) throws IOException {
        getBackend(tag, _this).setReadOnly(value);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixDosFileAttributeView.setHidden(Z)V"
    )
    public static void Aix_setHidden(Tag tag, DosFileAttributeView _this, boolean value) throws IOException {
        getBackend(tag, _this).setHidden(value);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixDosFileAttributeView.setArchive(Z)V"
    )
    public static void Aix_setArchive(Tag tag, DosFileAttributeView _this, boolean value) throws IOException {
        getBackend(tag, _this).setArchive(value);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixDosFileAttributeView.setSystem(Z)V"
    )
    public static void Aix_setSystem(Tag tag, DosFileAttributeView _this, boolean value) throws IOException {
        getBackend(tag, _this).setSystem(value);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixDosFileAttributeView.readAttributes()Ljava/nio/file/attribute/DosFileAttributes;"
    )
    public static DosFileAttributes Aix_readAttributes(Tag tag, DosFileAttributeView _this) throws IOException {
        return newDosFileAttributes(getBackend(tag, _this));
    }

    // Snapshot of the host attributes exposed through the DosFileAttributes interface.
    private static DosFileAttributes newDosFileAttributes(final AttributeViewBackend viewBackend)
            throws IOException {
        // The backend's readAttributes runs once, here. Every getter of the returned object then
        // reads this one AttributesBackend, so values reflect this read rather than the file's
        // later state.
        final AttributesBackend attrBackend = viewBackend.readAttributes();
        return new DosFileAttributes() {

            @Override
            public FileTime lastModifiedTime() {
                return FileTime.fromMillis(attrBackend.lastModifiedTime());
            }

            @Override
            public FileTime lastAccessTime() {
                return FileTime.fromMillis(attrBackend.lastAccessTime());
            }

            @Override
            public FileTime creationTime() {
                return FileTime.fromMillis(attrBackend.creationTime());
            }

            @Override
            public boolean isRegularFile() {
                return attrBackend.isRegularFile();
            }

            @Override
            public boolean isDirectory() {
                return attrBackend.isDirectory();
            }

            @Override
            public boolean isSymbolicLink() {
                return attrBackend.isSymbolicLink();
            }

            @Override
            public boolean isOther() {
                return attrBackend.isOther();
            }

            @Override
            public long size() {
                return attrBackend.size();
            }

            @Override
            public Object fileKey() {
                // Shares the guest file key cache with the fileKey hook, so the same
                // AttributesBackend yields the same guest key whichever path asks first.
                Object guestFileKey = attrBackend.getGuestFileKey();
                if (guestFileKey == null) {
                    guestFileKey = initGuestFileKey(attrBackend);
                }
                return guestFileKey;
            }

            @Override
            public boolean isReadOnly() {
                return attrBackend.isReadOnly();
            }

            @Override
            public boolean isHidden() {
                return attrBackend.isHidden();
            }

            @Override
            public boolean isArchive() {
                return attrBackend.isArchive();
            }

            @Override
            public boolean isSystem() {
                return attrBackend.isSystem();
            }

            // Keeps a second reference to the AttributesBackend on the anonymous object; it is
            // transient, so Java serialization skips it.
            @Inaccessible
            private transient Object backend = attrBackend;
        };
    }

    // User-defined attribute hooks for Linux forward each call to the view's backend.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxUserDefinedFileAttributeView.list()Ljava/util/List;"
    )
    public static List<String> list(Tag tag, UserDefinedFileAttributeView _this) throws IOException {
        // Arrays.asList gives a fixed-size list backed by the backend's array, so add and remove
        // throw UnsupportedOperationException.
        return Arrays.asList(getBackend(tag, _this).list());
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxUserDefinedFileAttributeView.size(Ljava/lang/String;)I"
    )
    public static int size(Tag tag, UserDefinedFileAttributeView _this, String name) throws IOException {
        return getBackend(tag, _this).size(name);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxUserDefinedFileAttributeView.read(Ljava/lang/String;Ljava/nio/ByteBuffer;)I"
    )
    public static int read(Tag tag, UserDefinedFileAttributeView _this, String name, ByteBuffer dest)
            throws IOException {
        // The guest ByteBuffer is replaced by its host byte backend, so the backend reads into the
        // same storage the buffer uses. The int result comes straight from the backend.
        return getBackend(tag, _this).read(name, PrivilegedAccessor.getByteBackend(dest));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxUserDefinedFileAttributeView.write(Ljava/lang/String;Ljava/nio/ByteBuffer;)I"
    )
    public static int write(Tag tag, UserDefinedFileAttributeView _this, String name, ByteBuffer src)
            throws IOException {
        // Writes from the host byte backend behind src; the int result is whatever the backend
        // returns.
        return getBackend(tag, _this).write(name, PrivilegedAccessor.getByteBackend(src));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {LINUX},
            method = "sun/nio/fs/LinuxUserDefinedFileAttributeView.delete(Ljava/lang/String;)V"
    )
    public static void delete(Tag tag, UserDefinedFileAttributeView _this, String name) throws IOException {
        getBackend(tag, _this).delete(name);
    }

    // Solaris counterparts of the Linux user-defined attribute hooks, with identical forwarding.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {SOLARIS},
            method = "sun/nio/fs/SolarisUserDefinedFileAttributeView.list()Ljava/util/List;"
    )
    public static List<String> Solaris_list(Tag tag, UserDefinedFileAttributeView _this) throws IOException {
        return Arrays.asList(getBackend(tag, _this).list());
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {SOLARIS},
            method = "sun/nio/fs/SolarisUserDefinedFileAttributeView.size(Ljava/lang/String;)I"
    )
    public static int Solaris_size(Tag tag, UserDefinedFileAttributeView _this, String name) throws IOException {
        return getBackend(tag, _this).size(name);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {SOLARIS},
            method = "sun/nio/fs/SolarisUserDefinedFileAttributeView.read(Ljava/lang/String;Ljava/nio/ByteBuffer;)I"
    )
    public static int Solaris_read(Tag tag, UserDefinedFileAttributeView _this, String name, ByteBuffer dest)
            throws IOException {
        return getBackend(tag, _this).read(name, PrivilegedAccessor.getByteBackend(dest));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {SOLARIS},
            method = "sun/nio/fs/SolarisUserDefinedFileAttributeView.write(Ljava/lang/String;Ljava/nio/ByteBuffer;)I"
    )
    public static int Solaris_write(Tag tag, UserDefinedFileAttributeView _this, String name, ByteBuffer src)
            throws IOException {
        return getBackend(tag, _this).write(name, PrivilegedAccessor.getByteBackend(src));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {SOLARIS},
            method = "sun/nio/fs/SolarisUserDefinedFileAttributeView.delete(Ljava/lang/String;)V"
    )
    public static void Solaris_delete(Tag tag, UserDefinedFileAttributeView _this, String name) throws IOException {
        getBackend(tag, _this).delete(name);
    }

    // AIX counterparts of the Linux user-defined attribute hooks, with identical forwarding.
    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixUserDefinedFileAttributeView.list()Ljava/util/List;"
    )
    public static List<String> Aix_list(Tag tag, UserDefinedFileAttributeView _this) throws IOException {
        return Arrays.asList(getBackend(tag, _this).list());
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixUserDefinedFileAttributeView.size(Ljava/lang/String;)I"
    )
    public static int Aix_size(Tag tag, UserDefinedFileAttributeView _this, String name) throws IOException {
        return getBackend(tag, _this).size(name);
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixUserDefinedFileAttributeView.read(Ljava/lang/String;Ljava/nio/ByteBuffer;)I"
    )
    public static int Aix_read(Tag tag, UserDefinedFileAttributeView _this, String name, ByteBuffer dest)
            throws IOException {
        return getBackend(tag, _this).read(name, PrivilegedAccessor.getByteBackend(dest));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixUserDefinedFileAttributeView.write(Ljava/lang/String;Ljava/nio/ByteBuffer;)I"
    )
    public static int Aix_write(Tag tag, UserDefinedFileAttributeView _this, String name, ByteBuffer src)
            throws IOException {
        return getBackend(tag, _this).write(name, PrivilegedAccessor.getByteBackend(src));
    }

    @MethodHookFor(
            override = false,
            jre = {ORACLE_7, ORACLE_8},
            os = {AIX},
            method = "sun/nio/fs/AixUserDefinedFileAttributeView.delete(Ljava/lang/String;)V"
    )
    public static void Aix_delete(Tag tag, UserDefinedFileAttributeView _this, String name) throws IOException {
        getBackend(tag, _this).delete(name);
    }

    // Gives access to the host byte backend behind a guest ByteBuffer.
    @Inaccessible
    final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        /**
         * Looks up the proxy that ByteBufferHooks keeps for the buffer and returns its
         * __byte_backend field.
         */
        private static ByteBufferBackend getByteBackend(ByteBuffer buffer) {
            return ByteBufferHooks.getProxy(buffer).__byte_backend;
        }
    }
}
