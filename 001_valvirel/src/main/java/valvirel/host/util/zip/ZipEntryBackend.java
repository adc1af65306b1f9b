/*
 * Pairs a host ZipEntry with an optional rewritten manifest. It exposes the entry through static
 * accessors that take the backend as a plain Object and cast it, so callers never hold the type.
 * Most accessors forward to the host ZipEntry. getSize, and ZipFileBackend.getInputStream, use the
 * rewritten manifest bytes instead when this entry carries them.
 */
package valvirel.host.util.zip;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;

@Inaccessible
public final class ZipEntryBackend {

	/**
	 * Package-private so ZipFileBackend can open the host stream for this exact entry.
	 */
	final ZipEntry entry;

	// For the virtual manifest file
	private byte[] virtualManifest;
	boolean hasVirtualManifest() { return virtualManifest != null; }
	InputStream getVirtualManifestInputStream() { return new ByteArrayInputStream(virtualManifest); }

	/**
	 * Builds a new host ZipEntry for the name. If the name is META-INF/MANIFEST.MF and the file
	 * has a rewritten manifest, the new entry gets those bytes too.
	 */
	public static Object newHostEntry(ZipFileBackend fileBackend, String name) {
		return new ZipEntryBackend(fileBackend, new ZipEntry(name));
	}

	// ----------------------------[ ZipEntryBackend methods ]---------------------------------------------------------------

	ZipEntryBackend(ZipFileBackend fileBackend, ZipEntry entry) {
		// The rewritten manifest is attached only when the owning file has one and this entry has
		// the exact manifest name; every other entry leaves the field null.
		this.entry = entry;
		byte[] virtualManifest = fileBackend.getVirtualManifest();
		if (virtualManifest != null && entry.getName().equals("META-INF/MANIFEST.MF"))
			this.virtualManifest = virtualManifest;
	}

	public static String getName(Object entry) {
		return ((ZipEntryBackend) entry).entry.getName();
	}

	public static void setTime(Object entry, long time){

		ZipEntry it=((ZipEntryBackend)entry).entry;
			it.setTime(time);
	}

	public static long getTime(Object entry) {
		ZipEntry it=((ZipEntryBackend)entry).entry;
			return it.getTime();
	}

	public static void setSize(Object entry, long size) {
		((ZipEntryBackend) entry).entry.setSize(size);
	}

	public static long getSize(Object entry) {
		ZipEntryBackend me = (ZipEntryBackend) entry;
		// Reports the rewritten length because the host size describes the original bytes. Each
		// removed "Virtual-" prefix is 8 characters, so a manifest with both virtual attributes is
		// 16 characters shorter than the host entry.
		return me.virtualManifest == null ? me.entry.getSize() : me.virtualManifest.length;
	}

	public static long getCompressedSize(Object entry) {
		return ((ZipEntryBackend) entry).entry.getCompressedSize();
	}

	public static void setCompressedSize(Object entry, long csize) {
		((ZipEntryBackend) entry).entry.setCompressedSize(csize);
	}

	public static void setCrc(Object entry, long crc) {
		((ZipEntryBackend) entry).entry.setCrc(crc);
	}

	public static long getCrc(Object entry) {
		return ((ZipEntryBackend) entry).entry.getCrc();
	}

	public static void setMethod(Object entry, int method) {
		((ZipEntryBackend) entry).entry.setMethod(method);
	}

	public static int getMethod(Object entry) {
		return ((ZipEntryBackend) entry).entry.getMethod();
	}

	public static void setExtra(Object entry, byte[] extra) {
		((ZipEntryBackend) entry).entry.setExtra(extra);
	}

	public static byte[] getExtra(Object entry) {
		return ((ZipEntryBackend) entry).entry.getExtra();
	}

	public static void setComment(Object entry, String comment) {
		((ZipEntryBackend) entry).entry.setComment(comment);
	}

	public static String getComment(Object entry) {
		return ((ZipEntryBackend) entry).entry.getComment();
	}

	public static boolean isDirectory(Object entry) {
		return ((ZipEntryBackend) entry).entry.isDirectory();
	}

}
