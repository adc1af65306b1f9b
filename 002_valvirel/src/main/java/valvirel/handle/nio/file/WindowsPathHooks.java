/*
 * Redirects the methods of the JDK's Windows path class to a host-side backend, one static hook
 * per method, each receiving a Tag and the receiver path as its leading arguments. Every hook
 * turns each guest Path argument into a host FileEntitySecurityWrapper through
 * WindowsFileSystemHooks.lookupHostPathSecurityWrapper and hands the work to PathBackend or
 * WindowsFileSystemBackend. Wrapper results are turned back into guest paths by
 * WindowsFileSystemHooks.newWindowsPath, always bound to the receiver's own file system. Scalar
 * results (counts, booleans, hashes, strings) are returned as the backend gives them. Some hooks
 * first consult the installed SecurityManager for read or user.dir property permission, and this
 * class holds no state of its own.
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
import valvirel.host.nio.file.WindowsFileSystemBackend;

/**
 * Hooks for the WindowsPath implementation classes of several JRE:
 * sun/nio/fs/WindowsPath.
 */
@Inaccessible
public final class WindowsPathHooks {

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.getRoot()Ljava/nio/file/Path;",
            override = false
    )
    public static Path getRoot(Tag tag, Path p) {
        // The guest path is first mapped to its host wrapper, and the backend computes the root on
        // the host side.
        FileEntitySecurityWrapper root = PathBackend.getRoot(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
        // The root wrapper is wrapped again as a guest path on p's file system, so callers get a
        // path from the same file system as the receiver.
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), root);
    }

    /**
     * Same lookup, delegate and rewrap pattern as getRoot, applied to the last name element.
     */
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.getFileName()Ljava/nio/file/Path;",
            override = false
    )
    public static Path getFileName(Tag tag, Path p) {
        FileEntitySecurityWrapper name = PathBackend.getFileName(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), name);
    }

    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.getParent()Ljava/nio/file/Path;",
            override = false
    )
    public static Path getParent(Tag tag, Path p) {
        // Parent computation is left entirely to the backend, working on the host wrapper of p.
        FileEntitySecurityWrapper parent = PathBackend.getParent(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), parent);
    }

    /**
     * Returns the backend's element count unchanged; no guest-side adjustment is made.
     */
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.getNameCount()I",
            override = false
    )
    public static int getNameCount(Tag tag, Path p) {
        return PathBackend.getNameCount(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
    }

    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.getName(I)Ljava/nio/file/Path;",
            override = false
    )
    public static Path getName(Tag tag, Path p, int idx) {
        // No range check is done here; idx is passed to PathBackend.getName unchanged.
        FileEntitySecurityWrapper name = PathBackend.getName(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), idx);
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), name);
    }

    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.subpath(II)Ljava/nio/file/Path;",
            override = false
    )
    public static Path subpath(Tag tag, Path p, int beginIndex, int endIndex) {
        // Both indices reach the backend as given, with no ordering or bounds check in this hook.
        FileEntitySecurityWrapper subpath = PathBackend.subpath(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), beginIndex, endIndex);
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), subpath);
    }

    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.isAbsolute()Z",
            override = false
    )
    public static boolean isAbsolute(Tag tag, Path p) {
        // Other hooks here also call this method, so toAbsolutePath and toUri rely on its answer
        // when deciding whether user.dir is involved.
        return PathBackend.isAbsolute(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.resolve(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
            override = false
    )
    public static Path resolve(Tag tag, Path p, Path other) {
        // Both the receiver and the other path are mapped to host wrappers, so the resolution is
        // done entirely between host-side entities.
        FileEntitySecurityWrapper resolve = PathBackend.resolve(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), resolve);
    }

    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.relativize(Ljava/nio/file/Path;)Ljava/nio/file/Path;",
            override = false
    )
    public static Path relativize(Tag tag, Path p, Path other) {
        // The local is named resolve, but it holds the backend's relativize result for p against
        // other.
        FileEntitySecurityWrapper resolve = PathBackend.relativize(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), resolve);
    }

    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.normalize()Ljava/nio/file/Path;",
            override = false
    )
    public static Path normalize(Tag tag, Path p) {
        // Normalization runs on the host wrapper, and the result is rewrapped like the other
        // path-producing hooks.
        FileEntitySecurityWrapper normalize = PathBackend.normalize(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), normalize);
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.startsWith(Ljava/nio/file/Path;)Z",
            override = false
    )
    public static boolean startsWith(Tag tag, Path p, Path other) {
        // The prefix test compares the two host wrappers rather than the guest objects.
        return PathBackend.startsWith(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
    }

    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.endsWith(Ljava/nio/file/Path;)Z",
            override = false
    )
    public static boolean endsWith(Tag tag, Path p, Path other) {
        // Like startsWith, the suffix test is decided by the backend on the two looked-up
        // wrappers.
        return PathBackend.endsWith(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.compareTo(Ljava/nio/file/Path;)I",
            override = false
    )
    public static int compareTo(Tag tag, Path p, Path other) {
        // Ordering is taken from the backend's comparison of the two host wrappers, returned as
        // is.
        return PathBackend.compareTo(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.equals(Ljava/lang/Object;)Z",
            override = false
    )
    public static boolean equals(Tag tag, Path p, Object obj) {
        // An exact class match is required, so a null argument, a Path from another provider, or
        // any subclass all yield false before any wrapper lookup happens.
        if (obj == null || obj.getClass() != WindowsFileSystemHooks.WINDOWS_PATH_TYPE)
            return false;
        // The cast cannot fail, because the class was checked to be exactly the Windows path type
        // just above.
        Path other = (Path) obj;
        // Equality is decided by the backend on the two host wrappers, matching how hashCode below
        // is computed from the same wrapper.
        return PathBackend.equals(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(other));
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.hashCode()I",
            override = false
    )
    public static int hashCode(Tag tag, Path p) {
        // The hash comes from the host wrapper, so paths the backend considers equal get their
        // hashes from the same source.
        return PathBackend.hashCode(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.toString()Ljava/lang/String;",
            override = false
    )
    public static String toString(Tag tag, Path p) {
        // The string form comes from the backend, not from any state kept in the guest path
        // object.
        return PathBackend.toString(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.toAbsolutePath()Ljava/nio/file/Path;",
            override = false
    )
    public static Path toAbsolutePath(Tag tag, Path p) {

        // An absolute path is returned as the same instance, with no permission check and no new
        // wrapper.
        if (isAbsolute(tag, p)) {
            return p;
        }

        // A relative path depends on the current directory, so reading the user.dir property must
        // be permitted before resolving it.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPropertyAccess("user.dir");
        }
        // The path is resolved against the default directory, the result is mapped to a host
        // wrapper, and that wrapper is wrapped again as a guest path on p's file system.
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), WindowsFileSystemHooks.lookupHostPathSecurityWrapper(WindowsFileSystemProviderHooks.resolveWithDefaultDirectory(p)));
    }

    /**
     * Builds a URI from the backend's string form; only relative paths need user.dir permission,
     * since only they depend on the current directory.
     */
    @SuppressWarnings("Duplicates")
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.toUri()Ljava/net/URI;",
            override = false
    )
    public static URI toUri(Tag tag, Path p) {

        SecurityManager sm = System.getSecurityManager();
        // With no SecurityManager installed, isAbsolute is never evaluated because of
        // short-circuiting; with one installed, an absolute path skips the check and a relative
        // one triggers it.
        if (sm != null && !isAbsolute(tag, p)) {
            sm.checkPropertyAccess("user.dir");
        }

        // The backend returns the URI as a string, which is then parsed here.
        String s = PathBackend.toUri(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p));
        // A null string from the backend is passed on as a null URI rather than raised as an
        // error.
        if (s == null) {
            return null;
        }

        // A string the URI parser rejects is turned into an AssertionError that keeps the syntax
        // exception as its cause.
        try {
            return new URI(s);
        }
        catch (URISyntaxException e) {
            // shouldn't happen
            throw new AssertionError(e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.register(Ljava/nio/file/WatchService;[Ljava/nio/file/WatchEvent$Kind;[Ljava/nio/file/WatchEvent$Modifier;)Ljava/nio/file/WatchKey;",
            override = false
    )
    public static WatchKey register(Tag tag, Path p, WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) throws IOException {

        // A null watcher is rejected explicitly, before the backend lookup and the permission
        // check.
        if (watcher == null)
            throw new NullPointerException();

        // The watcher's backend object is fetched before the read check, so it is already in hand
        // when registration runs.
        Object backend = WindowsFileSystemHooks.getBackend(watcher);
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // Registering needs read permission on the path, checked against the path's string
            // form.
            sm.checkRead(p.toString());
        }

        // Event kinds and modifiers are converted to name arrays so the host backend can register
        // them without the guest's objects.
        Object wrapper = WindowsFileSystemBackend.register(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(p), backend, GuestNioFileUtils.toWatchEventKindNames(events), GuestNioFileUtils.toWatchEventModifierNames(modifiers));
        // If a guest WatchKey can already be obtained for the returned wrapper, that key is handed
        // back instead of building a second one.
        WatchKey wk = WindowsFileSystemHooks.getGuestWatchKey(wrapper, true);
        if (wk != null) {
            return wk;
        }
        // Otherwise a new guest key is created that ties the watcher, the path and the host
        // wrapper together.
        return WindowsFileSystemHooks.newWatchKey(watcher, p, wrapper);
    }

    ////////////////////////////////////////////////////////////////////////////
    @MethodHookFor(
            os = OSInfo.WINDOWS,
            jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            method = "sun/nio/fs/WindowsPath.toRealPath([Ljava/nio/file/LinkOption;)Ljava/nio/file/Path;",
            override = false
    )
    public static Path toRealPath(Tag tag, Path p, LinkOption... options) throws IOException {

        // Both read permission on the path and user.dir access are checked before any backend
        // work, whether the path is absolute or relative.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkRead(p.toString());
            sm.checkPropertyAccess("user.dir");
        }

        // The path is resolved against the default directory first, so the backend always gets an
        // absolute location, with link options passed as names.
        FileEntitySecurityWrapper fe = PathBackend.toRealPath(WindowsFileSystemHooks.lookupHostPathSecurityWrapper(WindowsFileSystemProviderHooks.resolveWithDefaultDirectory(p)), GuestNioFileUtils.toFileOptionNames(options));
        // The real path returned by the backend is wrapped as a guest path on the receiver's file
        // system.
        return WindowsFileSystemHooks.newWindowsPath(p.getFileSystem(), fe);
    }

}
