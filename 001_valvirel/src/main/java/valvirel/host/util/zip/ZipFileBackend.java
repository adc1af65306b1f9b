/*
 * Opens host zip and jar files after checking them against the filesystem access rules. It hands
 * out entries, entry streams and enumerations wrapped in ZipEntryBackend and
 * ZipFileInputStreamBackend, looking names up through a per-file ZipEntryCache. When the file is
 * the guest rt.jar found once by the static initializer, its manifest is read at construction,
 * rewritten and kept in memory, and each wrapper for the manifest name serves those bytes. Charset
 * names become host charsets through two static caches. META-INF entry names are computed once per
 * file.
 */
package valvirel.host.util.zip;

import renlera.api.core.ArmrRuleType;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.cache.Item;
import valvirel.core.cache.Pair;
import valvirel.core.cache.ZipEntryCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;

/**
 * {@code ZipFileBackend} is the {@link Inaccessible inaccessible} host class that provides access to the host data
 * behind a guest {@code ZipFile}.
 *
 * <p>The manifest of the guest <tt>rt.jar</tt> may be virtualized: its <tt>Virtual-Specification-Version</tt> and
 * <tt>Virtual-Implementation-Version</tt> attributes are served as the plain version attributes.
 */
@Inaccessible
public final class ZipFileBackend {

	/**
	 * The guest <tt>rt.jar</tt> whose manifest is virtualized, or {@code null} if none.
	 */
	private static final Path GUEST_RT_JAR;

	/**
	 * Host's {@code ZipFile} or {@code JarFile} internal data.
	 */
	private final ZipFile hostZipFile;
	/**
	 * Serves the name lookups for getEntry, the manifest read and the META-INF scan; entries()
	 * walks the host file directly instead.
	 */
	private final ZipEntryCache entryCache;

	// {@code Manifest} virtualization
	private byte[] virtualManifest;
	/**
	 * Null unless the constructor matched this file to the guest rt.jar and the manifest fit the
	 * read buffer; ZipEntryBackend reads it when wrapping entries.
	 */
	byte[] getVirtualManifest() { return virtualManifest; }

	/**
	 * Returns null when there is no manifest entry or no stream. It reads at most 20480 bytes. A
	 * manifest that fills the whole buffer may be longer, so it is left unvirtualized rather than
	 * served cut short.
	 */
	private byte[] getVirtualManifest(final ZipFile zip) throws IOException {
		ZipEntry ze = entryCache.getEntry(JarFile.MANIFEST_NAME);
		if (ze == null)
			return null;
		InputStream is = zip.getInputStream(ze);
		if (is == null)
			return null;
		byte[] buffer = new byte[1024 * 20];
		int off = 0;
		// A read may return fewer bytes than asked, so the loop keeps reading at the current
		// offset until end of stream or a full buffer.
		while (off < buffer.length) {
			int read = is.read(buffer, off, buffer.length - off);
			if (read < 0)
				break;
			off += read;
		}
		is.close();
		if (off == buffer.length)
			return null;
		// Only the attribute name is rewritten, so "Virtual-Specification-Version: X" becomes
		// "Specification-Version: X" with its value kept. The text is decoded and re-encoded with
		// the platform default charset.
		return new String(buffer, 0, off)
					.replace("Virtual-Specification-Version:", "Specification-Version:")
					.replace("Virtual-Implementation-Version:", "Implementation-Version:")
					.getBytes();
	}

	static {
		// Runs once per class load. The guest home comes from a flag, and virtualization also
		// needs the boolean flag to be set.
		String home = Flag.getValue("com.obnonex.ContainerHome");
		Path guestRT = null;
		if (home != null && Flag.getBoolean("com.obnonex.VirtualizeRTJarManifest")) {
			// Looks under lib first, then jre/lib. The path is kept only if it names a non-empty
			// regular file, so GUEST_RT_JAR is either null or an absolute path.
			File rt = new File(home, "lib" + File.separatorChar + "rt.jar");
			if (!rt.isFile())
				rt = new File(home, "jre" + File.separatorChar + "lib" + File.separatorChar + "rt.jar");
			rt = rt.getAbsoluteFile();
			if (rt.isFile() && rt.length() > 0)
				guestRT = rt.toPath();
		}
		GUEST_RT_JAR = guestRT;
	}

	/**
	 * Instantiates a {@code ZipFileBackend} from the given host {@code ZipFile}.
	 */
	ZipFileBackend(ZipFile hostZipFile, File file) throws IOException {
		this.hostZipFile = hostZipFile;
		this.entryCache = new ZipEntryCache(hostZipFile);
		// The name suffix test is a cheap filter before the filesystem comparison. The match also
		// needs equal lengths. Any IOException during it leaves the manifest unvirtualized instead
		// of failing the open.
		if (GUEST_RT_JAR != null && file.getPath().endsWith("rt.jar")) {
			try {
				if (Files.isSameFile(GUEST_RT_JAR, file.toPath()) && Files.size(GUEST_RT_JAR) == file.length())
					this.virtualManifest = getVirtualManifest(hostZipFile);
			} catch (IOException ignore) {}
		}
	}

	/**
	 * Throws FileNotFoundException, worded as for a missing file, when the rules deny access. Read
	 * access is checked for OPEN_READ or OPEN_DELETE, and write access additionally for
	 * OPEN_DELETE. Mode 5 (1|4) needs both, mode 1 only read. With no filesystem rules registered
	 * nothing is denied.
	 */
	private static void checkJafAccess(String zipFileAsString, int mode) throws IOException {
		final String PREFIX = "jar:file:\\";
		String path = zipFileAsString;
		// A leading jar URL prefix is stripped, then the rest is resolved against the working
		// directory, so relative names are checked as absolute paths.
		if (zipFileAsString.startsWith(PREFIX))
			path = zipFileAsString.substring(PREFIX.length());
		String cwd = System.getProperty("user.dir");
		String absolutePath;
		try {
			absolutePath = Paths.get(cwd).resolve(path).toString();
		} catch (InvalidPathException e) {
			// An unparsable path surfaces as IOException, the type callers of openZip and openJar
			// already handle.
			throw new IOException(e);
		}

		if (hasOpenedModeFor(mode, ZipFile.OPEN_READ) || hasOpenedModeFor(mode, ZipFile.OPEN_DELETE)) {
			FileSystemRuleStorage fileRules = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
			if (fileRules != null && !fileRules.canReadTo(absolutePath)) {
				throw new FileNotFoundException(zipFileAsString + " (No such file or directory)");
			}
		}

		if (hasOpenedModeFor(mode, ZipFile.OPEN_DELETE)) {
			FileSystemRuleStorage fileRules = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
			if (fileRules != null && !fileRules.canWriteTo(absolutePath)) {
				throw new FileNotFoundException(zipFileAsString + " (No such file or directory)");
			}
		}

	}

	/**
	 * True when any bit of opendMode is set in mode.
	 */
	private static boolean hasOpenedModeFor(int mode, int opendMode) {
		return (mode & opendMode) != 0;
	}

	/**
	 * Access is checked before the file is touched. For a few specific jar names a stack trace is
	 * logged to show the caller. The host ZipFile then opens with the charset from toHostCharset.
	 */
	public static ZipFileBackend openZip(String name, int mode, String charset) throws IOException {
		checkJafAccess(name, mode);
		Charset hostCharset = toHostCharset(charset);
		File file = new File(name);
		if (file.getName().equals("admin.jar") ||
				file.getName().equals("appclient.jar") ||
				file.getName().equals("sapj2eenginedeploy.jar") ||
				file.getName().equals("sapj2eeclient.jar")) {
			VMLog.dumpStack("**** opening jar file: " + file.getAbsolutePath());
		}
		ZipFile hostZipFile = new ZipFile(file, mode, hostCharset);
		return new ZipFileBackend(hostZipFile, file);
	}

	public static final String UTF_8 = StandardCharsets.UTF_8.name();

	/**
	 * Null stays null. The UTF_8 name and a repeat of the last custom name are answered without
	 * locking; other names go to the synchronized lookup.
	 */
	private static Charset toHostCharset(String name) {
		if (name == null) return null;
		if (name.equals(UTF_8)) return StandardCharsets.UTF_8;

		// The shared Pair is read once into a local, so the name test and the returned charset
		// come from the same pair.
		Pair pair = lastCustomCharset;
		if (pair != null && name.equals(pair.keyRef)) return (Charset) pair.valueRef;
		return slowCharsetLookup(name);
	}

	private static Pair lastCustomCharset;
	private static Map<String, Charset> previousCharsets;

	/**
	 * Caches each name's result, including the UTF-8 fallback for an unsupported name, in a map
	 * built on first use, so a repeated name skips Charset.forName. It also records the pair for
	 * the unlocked fast path in toHostCharset.
	 */
	private static synchronized Charset slowCharsetLookup(String name) {
		if (previousCharsets == null) previousCharsets = new HashMap<String, Charset>();
		Charset cs = previousCharsets.get(name);
		if (cs == null) {
			try {
				cs = Charset.forName(name);
			} catch (UnsupportedCharsetException x) {
				cs = StandardCharsets.UTF_8;
			}
			previousCharsets.put(name, cs);
		}
		lastCustomCharset = new Pair(name, cs);
		return cs;
	}

	/**
	 * Same access check as openZip, but opens a host JarFile with the verify flag and the default
	 * charset; getMetaInfEntryNames answers only for files opened this way.
	 */
	public static ZipFileBackend openJar(String name, boolean verify, int mode) throws IOException {
		checkJafAccess(name, mode);
		File file = new File(name);
		JarFile hostJarFile = new JarFile(file, verify, mode);
		return new ZipFileBackend(hostJarFile, file);
	}

	public void free() throws IOException {
		this.hostZipFile.close();
	}

	public ZipFile getZipFile() {
		return this.hostZipFile;
	}

	// ----------------------------[ ZipFileBackend methods ]---------------------------------------------------------------

	/**
	 * Wraps the given {@code ZipEntry host} into a new {@code ZipEntryBackend}.
	 *
	 * @param hostZipEntry the {@code host}'s internal data that must be served by the new {@code ZipEntryBackend}
	 * @return the created {@code ZipEntryBackend}
	 */
	final ZipEntryBackend toZipEntryBackend(ZipEntry hostZipEntry) {
		// Each lookup creates a fresh wrapper, and the wrapper for the manifest name picks up the
		// rewritten bytes; a null entry stays null.
		return hostZipEntry == null ? null : new ZipEntryBackend(this, hostZipEntry);
	}

	public Object getEntry(String name) {
		return this.toZipEntryBackend(entryCache.getEntry(name));
	}

	public ZipFileInputStreamBackend getInputStream(Object entry) throws IOException {
		ZipEntryBackend ze = (ZipEntryBackend) entry;
		InputStream inputStream;
		// For a manifest entry with rewritten bytes the stream is built from memory and the host
		// file is not read.
		if (ze.hasVirtualManifest())
			inputStream =  ze.getVirtualManifestInputStream();
		else
			inputStream = this.hostZipFile.getInputStream(ze.entry);
		return ZipFileInputStreamBackend.newBackend(inputStream);
	}

	public String getName() {
		return this.hostZipFile.getName();
	}

	//--------------------------------------------[ ZipFileBackend.EnumerationBackend ]-------------------------------------------------------------------

	static final class EnumerationBackend implements Enumeration {

		private final ZipFileBackend fileBackend;
		private final Enumeration hostEnum;

		EnumerationBackend(ZipFileBackend fileBackend, Enumeration hostEnum) {
			this.fileBackend = fileBackend;
			this.hostEnum = hostEnum;
		}

		@Override public boolean hasMoreElements() {
				return this.hostEnum.hasMoreElements();
		}

		@Override
		public Object nextElement() {
			// Wrapping through toZipEntryBackend gives enumerated entries the same manifest
			// rewriting as getEntry.
			ZipEntry hostEntry = (ZipEntry) this.hostEnum.nextElement();
			return this.fileBackend.toZipEntryBackend(hostEntry);
		}
	}

	public Enumeration entries() {
		Enumeration hostEnum = this.hostZipFile.entries();
		// A null from the host is passed through rather than wrapped.
		return hostEnum != null ? new EnumerationBackend(this, hostEnum) : null;
	}

	public int size() {
		return this.hostZipFile.size();
	}

	public void close() throws IOException {
		try {
			this.free();
		} catch (Throwable t) {
			// Unchecked failures from closing are wrapped, so callers only ever see IOException.
			if (!(t instanceof IOException))
				t = new IOException(t);
			throw (IOException) t;
		}
	}

	public String getComment() {
		return this.hostZipFile.getComment();
	}

	// Specialized entries methods

	public static boolean hasMoreElements(Object enumBackend) {
		// Static forms for callers that hold the enumeration as a plain Object; they cast and
		// forward.
		return ((EnumerationBackend) enumBackend).hasMoreElements();
	}

	public static Object nextElement(Object enumBackend) throws NoSuchElementException {
		return ((EnumerationBackend) enumBackend).nextElement();
	}

	// Specialized method

	public String[] getMetaInfEntryNames() {
		// Results are memoized per file in metaInfEntryNames. The Item wrapper lets a null result
		// be cached too, so a file without META-INF entries is scanned only once.
		if (!(this.hostZipFile instanceof JarFile)) {
			return null;
		} else if (metaInfEntryNames != null){
			return (String[]) metaInfEntryNames.value;
		} else if (fastMetaInfEntryNames == null ) {
			// The host method is looked up once and shared by all instances; when isSupported is
			// false, the slow scan runs instead.
			fastMetaInfEntryNames = new MethodAccess<String[]>(BuiltInSelfTest.IO, "java/util/jar/JarFile.getMetaInfEntryNames()[Ljava/lang/String;");
		}
		if (fastMetaInfEntryNames.isSupported()) {
			String[] r = fastMetaInfEntryNames.invoke(this.hostZipFile);
			metaInfEntryNames = new Item(r);
			return r;
		} else {
			return slowGetMetaInfEntryNames();
		}
	}

	private static MethodAccess<String[]> fastMetaInfEntryNames;

	private Item metaInfEntryNames;

	private String[] slowGetMetaInfEntryNames() {
		String[] names = null;
		// Without a manifest entry no scan is done, and null is cached even if other META-INF
		// entries exist. Otherwise every name starting with META-INF/ is collected in host order,
		// and an empty result stays null.
		if (this.entryCache.getEntry(JarFile.MANIFEST_NAME) != null) {
			ArrayList<String> name = null;
			for (Enumeration en = this.hostZipFile.entries(); en.hasMoreElements();) {
				String entryName = ((ZipEntry) en.nextElement()).getName();
				if (entryName.startsWith("META-INF/")) {
					if (name == null)
						name = new ArrayList();
					name.add(entryName);
				}
			}
			if (name != null && name.size() > 0) {
				names = new String[name.size()];
				names = name.toArray(names);
			}
		}
		metaInfEntryNames = new Item(names);
		return names;
	}
}
