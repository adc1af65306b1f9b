/*
 * Routes each java.util.zip.Deflater method named in a @MethodHookFor descriptor to a
 * DeflaterBackend object kept in the Tag's reference field, and the hooks read no state from the
 * Deflater instance itself. The constructor hook init creates the backend and must run before any
 * other hook, because every other hook casts tag.reference and calls it directly, which throws
 * NullPointerException while it is null. The 32-bit getTotalIn and getTotalOut are built on
 * getBytesRead and getBytesWritten, and both deflate overloads end in the same four-argument
 * backend call.
 */
package valvirel.handle.util.zip;

import sylara.unsafe.Inaccessible;

import java.util.zip.Deflater;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.zip.DeflaterBackend;

/**
 * All members are static and take the Tag first, so one final class serves every Deflater, and
 * per-object state exists only through each Tag.
 */
@Inaccessible
public final class DeflaterHooks {

	/**
	 * Flush mode for the three-argument deflate hook; 0 is the value of
	 * java.util.zip.Deflater.NO_FLUSH, so that overload behaves like a non-flushing call to the
	 * four-argument one.
	 */
	private static final int NO_FLUSH = 0;


	/**
	 * Runs for the Deflater(int,boolean) constructor and hands level and nowrap to
	 * DeflaterBackend.newBackend.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.<init>(IZ)V",
			override = false)
	public static void init(Tag tag,Deflater instance,int level,boolean nowrap)
	{
		// Only fills an empty tag: if a backend is already there it is kept and the new arguments
		// are ignored, so a second init with level 9 leaves a backend created at level 1
		// unchanged. The cast happens before the comparison, so a reference of another type throws
		// ClassCastException.
		if( ( (DeflaterBackend)tag.reference )==null )
			tag.reference = DeflaterBackend.newBackend( level,nowrap );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.setInput([BII)V",
			override = false)
	public static void setInput(Tag tag,Deflater instance,byte[] input,int off,int len)
	{
		( (DeflaterBackend)tag.reference ).setInput( input,off,len );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.setDictionary([BII)V",
			override = false)
	public static void setDictionary(Tag tag,Deflater instance,byte[] dictionary,int off,int len)
	{
		( (DeflaterBackend)tag.reference ).setDictionary( dictionary,off,len );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.setStrategy(I)V",
			override = false)
	public static void setStrategy(Tag tag,Deflater instance,int strategy)
	{
		( (DeflaterBackend)tag.reference ).setStrategy( strategy );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.setLevel(I)V",
			override = false)
	public static void setLevel(Tag tag,Deflater instance,int level)
	{
		( (DeflaterBackend)tag.reference ).setLevel( level );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.needsInput()Z",
			override = false)
	public static boolean needsInput(Tag tag,Deflater instance)
	{
		return ( (DeflaterBackend)tag.reference ).needsInput();
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.finish()V",
			override = false)
	public static void finish(Tag tag,Deflater instance)
	{
		( (DeflaterBackend)tag.reference ).finish();
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.finished()Z",
			override = false)
	public static boolean finished(Tag tag,Deflater instance)
	{
		return ( (DeflaterBackend)tag.reference ).finished();
	}

	/**
	 * Passes NO_FLUSH as the fourth argument, so this form and deflate(output, off, len, 0) reach
	 * the backend identically, and the backend's result is returned unchanged.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.deflate([BII)I",
			override = false)
	public static int deflate(Tag tag,Deflater instance,byte[] output,int off,int len)
	{
		return ( (DeflaterBackend)tag.reference ).deflate( output,off,len,NO_FLUSH );
	}

	/**
	 * Its annotation limits it to the ORACLE_7 and ORACLE_8 entries, and flush goes to the backend
	 * with no range check here.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.deflate([BIII)I",
			override = false)
	public static int deflate(Tag tag,Deflater instance,byte[] output,int off,int len,int flush)
	{
		return ( (DeflaterBackend)tag.reference ).deflate( output,off,len,flush );
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.getAdler()I",
			override = false)
	public static int getAdler(Tag tag,Deflater instance)
	{
		return ( (DeflaterBackend)tag.reference ).getAdler();
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.getBytesRead()J",
			override = false)
	public static long getBytesRead(Tag tag,Deflater instance)
	{
		return ( (DeflaterBackend)tag.reference ).getBytesRead();
	}

	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.getBytesWritten()J",
			override = false)
	public static long getBytesWritten(Tag tag,Deflater instance)
	{
		return ( (DeflaterBackend)tag.reference ).getBytesWritten();
	}

	/**
	 * Narrows the long from getBytesRead with a plain cast, so totals past Integer.MAX_VALUE wrap:
	 * 2,147,483,648 bytes read (2^31) comes back as -2,147,483,648. Its JRE selector is ANY_4
	 * instead of the explicit list used elsewhere.
	 */
	@MethodHookFor(
			jre = JREInfo.ANY_4,
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.getTotalIn()I",
			override = false)
	public static int getTotalIn(Tag tag,Deflater instance)
	{
		return (int)getBytesRead( tag,instance );
	}

	/**
	 * Same narrowing as getTotalIn, applied to getBytesWritten.
	 */
	@MethodHookFor(
			jre = JREInfo.ANY_4,
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.getTotalOut()I",
			override = false)
	public static int getTotalOut(Tag tag,Deflater instance)
	{
		return (int)getBytesWritten( tag,instance );
	}

	/**
	 * Resets through the existing backend; the tag keeps the same backend object, and init is not
	 * repeated.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.reset()V",
			override = false)
	public static void reset(Tag tag,Deflater instance)
	{
		( (DeflaterBackend)tag.reference ).reset();
	}

	/**
	 * The tag still references the backend after this call, so any hook invoked later reaches the
	 * same object.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.end()V",
			override = false)
	public static void end(Tag tag,Deflater instance)
	{
		( (DeflaterBackend)tag.reference ).end();
	}

	/**
	 * Hook for the static initIDs, so it receives the Class rather than an instance; its empty
	 * body means the hooked call does no work here.
	 */
	@MethodHookFor(
			jre = {
					JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {
					OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
			method = "java/util/zip/Deflater.initIDs()V",
			override = false)
	public static void initIDs(Tag tag,Class<?> staticInstance){}

}
