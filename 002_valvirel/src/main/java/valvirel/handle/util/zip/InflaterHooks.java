/*
 * Forwards java.util.zip.Inflater methods to an InflaterBackend held in the Tag's reference field,
 * the decompression counterpart of the Deflater hooks. The constructor hook init must run first,
 * because every other hook casts tag.reference and dereferences it, which throws
 * NullPointerException while it is null. The backend is created from the nowrap flag alone, and
 * inflate is the one hook that declares a checked exception. getTotalIn and getTotalOut derive
 * their int results from the long counters.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.zip.InflaterBackend;

/**
 * Final class of static hooks; each Inflater's state is reached only through the Tag passed in.
 */
@Inaccessible
public final class InflaterHooks {

	/**
	 * Runs for the Inflater(boolean) constructor; nowrap is the only setting passed to
	 * InflaterBackend.newBackend.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.<init>(Z)V",
			override = false)
	public static void init(Tag tag,Inflater instance,boolean nowrap)
	{
		// A backend already present is kept, so a repeated init with a different nowrap changes
		// nothing; the cast before the null test throws ClassCastException if the reference is
		// some other type.
		if( ( (InflaterBackend)tag.reference )==null )
			tag.reference = InflaterBackend.newBackend( nowrap );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.setInput([BII)V",
			override = false)
	public static void setInput(Tag tag,Inflater instance,byte[] input,int off,int len)
	{
		( (InflaterBackend)tag.reference ).setInput( input,off,len );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.setDictionary([BII)V",
			override = false)
	public static void setDictionary(Tag tag,Inflater instance,byte[] dictionary,int off,int len)
	{
		( (InflaterBackend)tag.reference ).setDictionary( dictionary,off,len );
	}

	/**
	 * Reports the backend's own count of input bytes not yet consumed, with no bookkeeping on the
	 * Inflater instance.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.getRemaining()I",
			override = false)
	public static int getRemaining(Tag tag,Inflater instance)
	{
		return ( (InflaterBackend)tag.reference ).getRemaining();
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.needsInput()Z",
			override = false)
	public static boolean needsInput(Tag tag,Inflater instance)
	{
		return ( (InflaterBackend)tag.reference ).needsInput();
	}

	/**
	 * The backend decides this, and a true result is answered through the setDictionary hook
	 * above, which writes to the same backend object.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.needsDictionary()Z",
			override = false)
	public static boolean needsDictionary(Tag tag,Inflater instance)
	{
		return ( (InflaterBackend)tag.reference ).needsDictionary();
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.finished()Z",
			override = false)
	public static boolean finished(Tag tag,Inflater instance)
	{
		return ( (InflaterBackend)tag.reference ).finished();
	}

	/**
	 * The throws clause matches the hooked Inflater.inflate, so a DataFormatException from the
	 * backend reaches the caller unchanged; the returned int is the backend's result as is.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.inflate([BII)I",
			override = false)
	public static int inflate(Tag tag,Inflater instance,byte[] output,int off,int len)throws DataFormatException
	{
		return ( (InflaterBackend)tag.reference ).inflate( output,off,len );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.getAdler()I",
			override = false)
	public static int getAdler(Tag tag,Inflater instance)
	{
		return ( (InflaterBackend)tag.reference ).getAdler();
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.getBytesRead()J",
			override = false)
	public static long getBytesRead(Tag tag,Inflater instance)
	{
		return ( (InflaterBackend)tag.reference ).getBytesRead();
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.getBytesWritten()J",
			override = false)
	public static long getBytesWritten(Tag tag,Inflater instance)
	{
		return ( (InflaterBackend)tag.reference ).getBytesWritten();
	}

	/**
	 * Casts the long from getBytesRead to int, so a total of 4,294,967,297 bytes (2^32 + 1) is
	 * reported as 1; selected by ANY_4 rather than the explicit JRE list.
	 */
	@MethodHookFor(
			jre = JREInfo.ANY_4,
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.getTotalIn()I",
			override = false)
	public static int getTotalIn(Tag tag,Inflater instance)
	{
		return (int)getBytesRead( tag,instance );
	}

	/**
	 * Same truncating cast, applied to getBytesWritten.
	 */
	@MethodHookFor(
			jre = JREInfo.ANY_4,
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.getTotalOut()I",
			override = false)
	public static int getTotalOut(Tag tag,Inflater instance)
	{
		return (int)getBytesWritten( tag,instance );
	}

	/**
	 * Resetting goes through the existing backend, and tag.reference keeps the same object.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.reset()V",
			override = false)
	public static void reset(Tag tag,Inflater instance)
	{
		( (InflaterBackend)tag.reference ).reset();
	}

	/**
	 * tag.reference is not cleared here, so later hooks still reach this backend after end.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.end()V",
			override = false)
	public static void end(Tag tag,Inflater instance)
	{
		( (InflaterBackend)tag.reference ).end();
	}

	/**
	 * Static-method hook taking the Class; the empty body performs no work.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Inflater.initIDs()V",
			override = false)
	public static void initIDs(Tag tag,Class<?> staticInstance){}

}
