/*
 * Links java.util.zip.ZipEntry objects to host entries through each entry's Tag. getHostEntry
 * creates and caches a host entry on demand, while newZipEntry builds a ZipEntry around an
 * existing host entry, so both paths leave the tag's reference set.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.ZipEntry;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.util.zip.ZipEntryBackend;
import valvirel.host.util.zip.ZipFileBackend;

@Inaccessible
public final class ZipEntryHooks {

	/**
	 * Synchronized on the class, so two threads cannot both see a null reference and create two
	 * host entries for one ZipEntry; an entry that is already tagged returns its reference and
	 * ignores backend.
	 */
	static synchronized Object getHostEntry(ZipFileBackend backend,ZipEntry entry)
	{
		Tag tag = TagAccessor.getTag( entry );
		if( tag.reference==null )
			tag.reference = ZipEntryBackend.newHostEntry( backend,entry.getName() );

		return tag.reference;
	}

	static ZipEntry newZipEntry(Object reference)
	{
		ZipEntry entry = new ZipEntry( ZipEntryBackend.getName( reference ) );
		// Storing the reference on the new entry's tag means getHostEntry returns it instead of
		// creating another host entry by name.
		TagAccessor.getTag( entry ).reference = reference;

		entry.setTime( ZipEntryBackend.getTime( reference ) );
		entry.setCrc( ZipEntryBackend.getCrc( reference ) );
		entry.setSize( ZipEntryBackend.getSize( reference ) );
		entry.setCompressedSize( ZipEntryBackend.getCompressedSize( reference ) );
		entry.setMethod( ZipEntryBackend.getMethod( reference ) );
		entry.setExtra( ZipEntryBackend.getExtra( reference ) );
		entry.setComment( ZipEntryBackend.getComment( reference ) );

		return entry;
	}


	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/ZipEntry.initIDs()V",
			override = false)
	public static void initIDs(Tag tag,Class<?> staticInstance){}

	/**
	 * Returns Action.NOP on every call, and is declared only for the ORACLE_7 and ORACLE_8
	 * entries.
	 */
	@EnterHookFor(
			jre = {
					JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/ZipEntry.getName()Ljava/lang/String;",
			override = false)
	public static Action getName(Tag tag,ZipEntry instance){ return Action.NOP; }

}
