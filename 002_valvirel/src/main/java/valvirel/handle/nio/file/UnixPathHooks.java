/*
 * Replaces the methods of the guest JDK's sun.nio.fs.UnixPath with static hooks that run the path
 * logic on the host side. Each hook turns the guest path into its host-side
 * FileEntitySecurityWrapper through lookupHostPathSecurityWrapper and delegates to PathBackend, or
 * to UnixFileSystemBackend for watch registration. Results that are paths are wrapped back into
 * guest paths by newUnixPath, always in the file system of the receiving path; ints, booleans and
 * strings pass through unchanged. Guest SecurityManager checks for toAbsolutePath, toUri, register
 * and toRealPath run in the hook before any backend call.
 */
package valvirel.handle.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.nio.file.PathBackend;
import valvirel.host.nio.file.UnixFileSystemBackend;

import static valvirel.handle.nio.file.GuestNioFileUtils.toFileOptionNames;
import static valvirel.handle.nio.file.GuestNioFileUtils.toWatchEventKindNames;
import static valvirel.handle.nio.file.GuestNioFileUtils.toWatchEventModifierNames;
import static valvirel.handle.nio.file.UnixFileSystemHooks.UNIX_PATH_TYPE;
import static valvirel.handle.nio.file.UnixFileSystemHooks.lookupHostPathSecurityWrapper;
import static valvirel.handle.nio.file.UnixFileSystemHooks.newUnixPath;

/**
 * Holds no state, so the hooks can be called in any order; the only step they all share is mapping
 * each guest path argument to its host wrapper.
 */
@Inaccessible
public final class UnixPathHooks {
  /**
   * Whatever root PathBackend computes is re-wrapped in guestThis's own file system, so the result
   * never belongs to a different guest FileSystem.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.getRoot()Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path getRoot(Tag guest,
                             final Path guestThis) {
    FileEntitySecurityWrapper guestRoot = PathBackend.getRoot(lookupHostPathSecurityWrapper(guestThis));
    return newUnixPath(guestThis.getFileSystem(), guestRoot);
  }


  /**
   * Same pattern as getRoot, except that the backend picks the last name element.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.getFileName()Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path getFileName(Tag guest,
                                 final Path guestThis) {
    FileEntitySecurityWrapper guestFileName = PathBackend.getFileName(lookupHostPathSecurityWrapper(guestThis));
    return newUnixPath(guestThis.getFileSystem(), guestFileName);
  }


  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.getParent()Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path getParent(Tag guest,
                               final Path guestThis) {
    FileEntitySecurityWrapper guestParent = PathBackend.getParent(lookupHostPathSecurityWrapper(guestThis));
    return newUnixPath(guestThis.getFileSystem(), guestParent);
  }


  /**
   * Returns the backend's count directly; no guest path object is created.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.getNameCount()I",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static int getNameCount(Tag guest,
                                 final Path guestThis) {
    return PathBackend.getNameCount(lookupHostPathSecurityWrapper(guestThis));
  }


  /**
   * The index is passed through without a range check here, so out-of-range handling is left to
   * PathBackend.getName.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.getName(I)Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path getName(Tag guest,
                             final Path guestThis,
                             int index) {
    FileEntitySecurityWrapper guestName = PathBackend.getName(lookupHostPathSecurityWrapper(guestThis), index);
    return newUnixPath(guestThis.getFileSystem(), guestName);
  }


  /**
   * Neither bound is checked here; PathBackend.subpath receives both indices exactly as the guest
   * passed them.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.subpath(II)Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path subpath(Tag guest,
                             final Path guestThis,
                             int beginIndex,
                             int endIndex) {
    FileEntitySecurityWrapper guestSubpath =
            PathBackend.subpath(lookupHostPathSecurityWrapper(guestThis), beginIndex, endIndex);
    return newUnixPath(guestThis.getFileSystem(), guestSubpath);
  }


  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.isAbsolute()Z",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static boolean isAbsolute(Tag guest,
                                   final Path guestThis) {
    return PathBackend.isAbsolute(lookupHostPathSecurityWrapper(guestThis));
  }


  /**
   * Both operands go through lookupHostPathSecurityWrapper, so guestOther must be a path the
   * lookup can map; the resolved result takes guestThis's file system.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.resolve(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path resolve(Tag guest,
                             final Path guestThis,
                             final Path guestOther) {
    FileEntitySecurityWrapper guestResolved = PathBackend.resolve(lookupHostPathSecurityWrapper(guestThis), lookupHostPathSecurityWrapper(guestOther));
    return newUnixPath(guestThis.getFileSystem(), guestResolved);
  }


  /**
   * Argument order matters: the result is the path from guestThis to guestOther, matching the
   * order passed to the backend.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.relativize(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path relativize(Tag guest,
                                final Path guestThis,
                                final Path guestOther) {
    FileEntitySecurityWrapper guestRelative =
            PathBackend.relativize(lookupHostPathSecurityWrapper(guestThis), lookupHostPathSecurityWrapper(guestOther));
    return newUnixPath(guestThis.getFileSystem(), guestRelative);
  }


  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.normalize()Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path normalize(Tag guest,
                               final Path guestThis) {
    FileEntitySecurityWrapper guestNormalized = PathBackend.normalize(lookupHostPathSecurityWrapper(guestThis));
    return newUnixPath(guestThis.getFileSystem(), guestNormalized);
  }


  /**
   * Compares host wrappers rather than guest strings, so the prefix test follows the backend's
   * element rules.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.startsWith(Ljava/nio/file/Path;)Z",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static boolean startsWith(Tag guest,
                                   final Path guestThis,
                                   final Path guestOther) {
    return PathBackend.startsWith(lookupHostPathSecurityWrapper(guestThis), lookupHostPathSecurityWrapper(guestOther));
  }


  /**
   * Mirror of startsWith; the suffix test is also done on host wrappers.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.endsWith(Ljava/nio/file/Path;)Z",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static boolean endsWith(Tag guest,
                                 final Path guestThis,
                                 final Path guestOther) {
    return PathBackend.endsWith(lookupHostPathSecurityWrapper(guestThis), lookupHostPathSecurityWrapper(guestOther));
  }


  /**
   * The ordering comes entirely from the backend, so it stays consistent with the equals hook
   * below only as long as PathBackend keeps the two consistent.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.compareTo(Ljava/nio/file/Path;)I",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static int compareTo(Tag guest,
                              final Path guestThis,
                              final Path guestOther) {
    return PathBackend.compareTo(lookupHostPathSecurityWrapper(guestThis), lookupHostPathSecurityWrapper(guestOther));
  }


  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.equals(Ljava/lang/Object;)Z",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static boolean equals(Tag guest,
                               final Path guestThis,
                               final Object guestOther) {
    // An exact class test against UNIX_PATH_TYPE rather than instanceof means subclasses and paths
    // of other providers compare unequal without reaching the backend. Because of this test, the
    // cast on the next line cannot fail.
    if(guestOther == null || guestOther.getClass() != UNIX_PATH_TYPE) return false;

    return PathBackend.equals(lookupHostPathSecurityWrapper(guestThis), lookupHostPathSecurityWrapper((Path)guestOther));
  }


  /**
   * Computed from the host wrapper like equals, so paths that the backend treats as equal get the
   * same hash.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.hashCode()I",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static int hashCode(Tag guest,
                             final Path guestThis) {
    return PathBackend.hashCode(lookupHostPathSecurityWrapper(guestThis));
  }


  /**
   * The guest string form comes from the backend, and the security checks in register and
   * toRealPath rely on it.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.toString()Ljava/lang/String;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static String toString(Tag guest,
                                final Path guestThis) {
    return PathBackend.toString(lookupHostPathSecurityWrapper(guestThis));
  }


  /**
   * An absolute path is returned as the same object, with no permission check. Only a relative
   * path needs the current directory, which is why the user.dir check runs after the early return.
   */
  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.toAbsolutePath()Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path toAbsolutePath(Tag guest,
                                    final Path guestThis) {
    if(isAbsolute(guest, guestThis)) return guestThis;

    SecurityManager guestSecMgr = System.getSecurityManager();
    if(guestSecMgr != null) guestSecMgr.checkPropertyAccess("user.dir");

    // Resolution against the default directory happens through the provider hooks. For example, a
    // relative "docs/a.txt" becomes that directory plus "docs/a.txt". Its host wrapper is then
    // looked up again and re-wrapped in guestThis's file system.
    FileEntitySecurityWrapper guestRep = lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(guestThis));
    return newUnixPath(guestThis.getFileSystem(), guestRep);
  }


  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.toUri()Ljava/net/URI;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static URI toUri(Tag guest,
                          final Path guestThis) {
    // The user.dir check applies only to relative paths, because only they must be resolved
    // against the current directory to form a file URI. Absolute paths skip it.
    SecurityManager secMgr = System.getSecurityManager();
    if(secMgr != null && !isAbsolute(guest, guestThis)) secMgr.checkPropertyAccess("user.dir");

    String r = PathBackend.toUri(lookupHostPathSecurityWrapper(guestThis));
    // A null string from the backend yields a null URI instead of an exception.
    if(r == null) return null;

    try {
      return new URI(r);
    }
    catch(URISyntaxException x) {
      // The backend string is expected to be valid URI syntax, so a parse failure is surfaced as
      // an AssertionError rather than a checked exception.
      throw new AssertionError(x);
    }
  }


  @MethodHookFor(override = false,
                 method =
                 "sun/nio/fs/UnixPath.register(Ljava/nio/file/WatchService;[Ljava/nio/file/WatchEvent$Kind;[Ljava/nio/file/WatchEvent$Modifier;)Ljava/nio/file/WatchKey;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static WatchKey register(Tag guest,
                                  final Path guestThis,
                                  final WatchService guestWatchService,
                                  final WatchEvent.Kind<?>[] guestEventKinds,
                                  final WatchEvent.Modifier... guestEventModifiers)
          throws IOException
  {
    // A null service is rejected explicitly before getBackend or any permission check sees it.
    if(guestWatchService == null) throw new NullPointerException();

    // The guest watch service is mapped to its backend object first, because
    // UnixFileSystemBackend.register works with backend objects, not guest services.
    Object targetService = UnixFileSystemHooks.getBackend(guestWatchService);

    SecurityManager secMgr = System.getSecurityManager();
    // checkRead receives the guest string form of the path, which is produced by the toString hook
    // above.
    if(secMgr != null) secMgr.checkRead(guestThis.toString());

    // Event kinds and modifiers cross to the host as names, converted by GuestNioFileUtils,
    // instead of as guest objects.
    Object result = UnixFileSystemBackend.register(lookupHostPathSecurityWrapper(guestThis),
                                                   targetService,
                                                   toWatchEventKindNames(guestEventKinds),
                                                   toWatchEventModifierNames(guestEventModifiers));

    // A non-null guest key for this host result is returned as is. Only when getGuestWatchKey
    // yields null is a new guest key built from the service, the path and the host result.
    WatchKey r = UnixFileSystemHooks.getGuestWatchKey(result, true);

    return r != null ? r : UnixFileSystemHooks.newWatchKey(guestWatchService, guestThis, result);
  }


  @MethodHookFor(override = false,
                 method = "sun/nio/fs/UnixPath.toRealPath([Ljava/nio/file/LinkOption;)Ljava/nio/file/Path;",
                 jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                 os = { OSInfo.LINUX, OSInfo.SOLARIS })
  public static Path toRealPath(Tag guest,
                                final Path guestThis,
                                LinkOption... guestFollowLinks)
          throws IOException
  {
    // Both the read check and the user.dir check run before anything touches the backend. The
    // user.dir check is unconditional here, because a relative path is resolved against the
    // default directory on the next step.
    SecurityManager guestSecMgr = System.getSecurityManager();
    if (guestSecMgr != null) {
      guestSecMgr.checkRead(guestThis.toString());
      guestSecMgr.checkPropertyAccess("user.dir");
    }

    // The path is first made absolute through resolveWithDefaultDirectory, and the link options
    // are converted to names, so PathBackend.toRealPath only ever sees an absolute host wrapper.
    FileEntitySecurityWrapper r = PathBackend.toRealPath(lookupHostPathSecurityWrapper(UnixFileSystemProviderHooks.resolveWithDefaultDirectory(guestThis)),
                                                         toFileOptionNames(guestFollowLinks));

    // Like the other path-returning hooks, the real path is wrapped in guestThis's file system.
    return newUnixPath(guestThis.getFileSystem(), r);
  }
}
