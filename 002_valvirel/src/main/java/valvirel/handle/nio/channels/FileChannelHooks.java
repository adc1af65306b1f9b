/*
 * Hooks sun.nio.ch.FileChannelImpl so its file operations are routed to a FileChannelBackend. Each
 * channel is built through one of three constructor signatures, chosen by which one
 * ConstructorAccess reports as supported. A FileChannelImplProxy holding the channel, its backend
 * and its descriptor is then stored in the channel's Tag reference. The open hooks take the
 * backend from the parent stream or file's tag, and each I/O hook looks up the proxy from the
 * hooked object's tag and forwards the call to it. The static initializer hooks are empty, and
 * initIDs returns 0.
 */
package valvirel.handle.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.io.FileInputStreamBackend;
import valvirel.host.io.FileOutputStreamBackend;
import valvirel.host.io.RandomAccessFileBackend;
import valvirel.host.nio.channels.FileChannelBackend;

import sun.nio.ch.FileChannelImpl;

@Inaccessible
@SuppressWarnings({"UnNecessaryLocalVariable", "unused"})
public class FileChannelHooks
{
	// This field doubles as the ready flag. It is volatile and assigned last, so a thread that
	// sees it non-null also sees the other two accessors assigned.
	private static volatile ConstructorAccess<FileChannelImpl> FILE_CHANNEL_IMPL_JAVA6MINUS;
	private static ConstructorAccess<FileChannelImpl> FILE_CHANNEL_IMPL_JAVA7EARLY;
	private static ConstructorAccess<FileChannelImpl> FILE_CHANNEL_IMPL_JAVA7PLUS;

	private static void initializeConstructorAccess()
	{
		// Double-checked locking: the unsynchronized test avoids taking the lock after the first
		// call, and the second test under the lock stops two threads from both building the
		// accessors.
		if ( FILE_CHANNEL_IMPL_JAVA6MINUS == null )
			synchronized( FileChannelHooks.class ) {
				if ( FILE_CHANNEL_IMPL_JAVA6MINUS == null ) {
					FILE_CHANNEL_IMPL_JAVA7EARLY =
							new ConstructorAccess<>( BuiltInSelfTest.IO, "sun/nio/ch/FileChannelImpl.<init>(Ljava/io/FileDescriptor;ZZZLjava/lang/Object;)V" );
					FILE_CHANNEL_IMPL_JAVA7PLUS =
							new ConstructorAccess<>( BuiltInSelfTest.IO, "sun/nio/ch/FileChannelImpl.<init>(Ljava/io/FileDescriptor;Ljava/lang/String;ZZZLjava/lang/Object;)V" );
					FILE_CHANNEL_IMPL_JAVA6MINUS =
							new ConstructorAccess<>( BuiltInSelfTest.IO, "sun/nio/ch/FileChannelImpl.<init>(Ljava/io/FileDescriptor;ZZLjava/lang/Object;Z)V" );
				}
			}
	}

	// The proxy lives in Tag.reference; a different kind of object stored there makes this cast
	// throw ClassCastException.
	private static FileChannelImplProxy getProxy( Tag tag )
	{
		return (FileChannelImplProxy) tag.reference;
	}

	static FileChannelImplProxy getProxy( Object obj )
	{
		return getProxy( TagAccessor.getTag( obj ) );
	}

	private static void setProxy( Tag tag, FileChannelImplProxy proxy )
	{
		tag.reference = proxy;
	}

	static void setProxy( Object obj, FileChannelImplProxy proxy )
	{
		Tag tag = TagAccessor.getTag( obj );
		tag.reference = proxy;
	}

	public static FileChannelImpl newFileChannelImpl( FileChannelBackend fileChannelBackend,
	                                                  FileDescriptor fd,
	                                                  String path,
	                                                  boolean readable,
	                                                  boolean writable,
	                                                  boolean sync,
	                                                  Object parent )
	{
		initializeConstructorAccess();
		FileChannelImpl result;
		// Constructor shapes are tried in a fixed order: first the one with the parent before the
		// sync flag, then the five-argument one without a path, and otherwise the six-argument
		// one. Only the last receives path.
		if ( FILE_CHANNEL_IMPL_JAVA6MINUS.isSupported() ) {
			result = FILE_CHANNEL_IMPL_JAVA6MINUS.newInstance( fd,
			                                                   readable,
			                                                   writable,
			                                                   parent,
			                                                   sync );
		} else if ( FILE_CHANNEL_IMPL_JAVA7EARLY.isSupported() ) {
			result = FILE_CHANNEL_IMPL_JAVA7EARLY.newInstance( fd,
			                                                   readable,
			                                                   writable,
			                                                   sync,
			                                                   parent );
		} else {
			result = FILE_CHANNEL_IMPL_JAVA7PLUS.newInstance( fd,
			                                                  path,
			                                                  readable,
			                                                  writable,
			                                                  sync,
			                                                  parent );
		}
		// Unlike the open hooks, this method takes the backend from the caller instead of from the
		// parent object's tag.
		setProxy( result,
		          new FileChannelImplProxy( result,
		                                    fileChannelBackend,
		                                    fd ) );
		return result;
	}

	public static FileChannelBackend getAttachedBackend( Object channel )
	{
		// If the tag holds no proxy, getProxy returns null and the chained call throws
		// NullPointerException.
		return getProxy( TagAccessor.getTag( channel ) ).getAttachedBackend();
	}

	//----- Native method hooks -----//

	@MethodHookFor( method = "sun/nio/ch/FileDispatcher.<clinit>()V", override = false )
	public static void FileDispatcher_clinit( Tag objTag, Class<?> clazz )
	{
	}

	// Returns 0 in place of the native ID setup result.
	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.initIDs()J", override = false )
	public static long initIDs( Tag objTag, Class<?> clazz )
	{
		return 0;
	}

	@MethodHookFor( method = "sun/nio/ch/Util.load()V", override = false )
	public static void load( Tag tag, Class<?> clazz )
	{
		// do nothing
	}

	// Empty hook, so the static initializer of FileChannelImpl does none of its own work here.
	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.<clinit>()V", override = false )
	public static void clinit( Tag objTag, Class<?> clazz )
	{
	}

	// Four-argument form; passes false as the extra boolean to the five-argument overload further
	// down, which picks the constructor.
	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;ZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;", override = false )
	public static FileChannel open( Tag objTag, Class<?> clazz, FileDescriptor fd,
	                                boolean readable, boolean writable, Object parent )
	{
		// delegates with direct set to false
		return open( objTag, clazz, fd, readable, writable, false, parent );
	}

	// Path form; passes false as the extra boolean to the path overload below, which always uses
	// the six-argument constructor.
	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;Ljava/lang/String;ZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;", override = false )
	public static FileChannel open( Tag objTag, Class<?> clazz, FileDescriptor fd, String path,
	                                boolean readable, boolean writable, Object parent )
	{

		// delegates with direct set to false
		return open( objTag, clazz, fd, path, readable, writable, false, parent );
	}

	// attaches a proxy backed by the channel backend of the parent stream or file
	private static FileChannel getFileChannel( FileDescriptor fd, FileChannelImpl fc, Object parent )
	{
		// Each parent type keeps a different backend class in its tag and opens its own kind of
		// channel: input, output or random access. For any other parent type, VMLog.__assert is
		// called with false and proxy stays null.
		FileChannelImplProxy proxy = null;
		Tag parentTag = TagAccessor.getTag( parent );
		if ( parent instanceof FileInputStream ) {
			FileChannelBackend backend =
					((FileInputStreamBackend) parentTag.reference).openInputChannel();
			proxy = new FileChannelImplProxy( fc, backend, fd );
		} else if ( parent instanceof FileOutputStream ) {
			FileChannelBackend backend =
					((FileOutputStreamBackend) parentTag.reference).openOutputChannel();
			proxy = new FileChannelImplProxy( fc, backend, fd );
		} else if ( parent instanceof RandomAccessFile ) {
			FileChannelBackend backend =
					((RandomAccessFileBackend) parentTag.reference).openRandomChannel();
			proxy = new FileChannelImplProxy( fc, backend, fd );
		} else
			VMLog.__assert( false, "should not happen" );

		// The proxy is stored in the new channel's own tag, not in the parent's tag, because the
		// I/O hooks receive the channel's tag.
		setProxy( TagAccessor.getTag( fc ), proxy );
		return fc;
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;Ljava/lang/String;ZZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;", override = false )
	public static FileChannel open( Tag objTag, Class<?> clazz, FileDescriptor fd, String path,
	                                boolean readable, boolean writable, boolean direct, Object parent )
	{
		initializeConstructorAccess();
		// The hooked signature carries a path, so it maps directly onto the six-argument
		// constructor.
		FileChannelImpl fc = FILE_CHANNEL_IMPL_JAVA7PLUS.newInstance( fd,
		                                                              path,
		                                                              readable,
		                                                              writable,
		                                                              direct,
		                                                              parent );
		return getFileChannel( fd, fc, parent );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;ZZZLjava/lang/Object;)Ljava/nio/channels/FileChannel;", override = false )
	public static FileChannel open( Tag objTag, Class<?> clazz, FileDescriptor fd,
	                                boolean readable, boolean writable, boolean direct, Object parent )
	{
		initializeConstructorAccess();
		FileChannelImpl fc;
		// The boolean is placed in the slot the chosen constructor expects: after the parent for
		// the older shape, and before it otherwise.
		if ( FILE_CHANNEL_IMPL_JAVA6MINUS.isSupported() ) {
			fc = FILE_CHANNEL_IMPL_JAVA6MINUS.newInstance( fd,
			                                               readable,
			                                               writable,
			                                               parent,
			                                               direct );
		} else {
			fc = FILE_CHANNEL_IMPL_JAVA7EARLY.newInstance( fd,
			                                               readable,
			                                               writable,
			                                               direct,
			                                               parent );
		}
		return getFileChannel( fd, fc, parent );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.open(Ljava/io/FileDescriptor;ZZLjava/lang/Object;Z)Ljava/nio/channels/FileChannel;", override = false )
	public static FileChannel open( Tag objTag, Class<?> clazz, FileDescriptor fd,
	                                boolean readable, boolean writable, Object parent, boolean direct )
	{
		initializeConstructorAccess();
		// The hooked signature already has the boolean after the parent, matching this
		// constructor's shape, so it is used without the fallback chain.
		FileChannelImpl fc = FILE_CHANNEL_IMPL_JAVA6MINUS.newInstance( fd,
		                                                               readable,
		                                                               writable,
		                                                               parent,
		                                                               direct );
		return getFileChannel( fd, fc, parent );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.implCloseChannel()V", override = false )
	public static void implCloseChannel( Tag tag, FileChannel fc ) throws IOException
	{
		// Like every hook below, this looks up the proxy from the receiving channel's tag, so
		// newFileChannelImpl or an open hook must have stored one first.
		getProxy( tag ).implCloseChannel();
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.read(Ljava/nio/ByteBuffer;)I", override = false )
	public static int read( Tag tag, FileChannel fc, ByteBuffer dst ) throws IOException
	{
		return getProxy( tag ).read( dst );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.read([Ljava/nio/ByteBuffer;II)J", override = false )
	public static long read( Tag tag, FileChannel fc, ByteBuffer[] dsts, int offset, int length )
			throws IOException
	{
		// offset and length select a slice of dsts, for example offset 1 with length 2 means
		// dsts[1] and dsts[2]; both are passed to the proxy unchanged.
		return getProxy( tag ).read( dsts, offset, length );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.write(Ljava/nio/ByteBuffer;)I", override = false )
	public static int write( Tag tag, FileChannel fc, ByteBuffer src ) throws IOException
	{
		return getProxy( tag ).write( src );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.write([Ljava/nio/ByteBuffer;II)J", override = false )
	public static long write( Tag tag, FileChannel fc, ByteBuffer[] srcs, int offset,
	                          int length ) throws IOException
	{
		return getProxy( tag ).write( srcs, offset, length );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.position()J", override = false )
	public static long position( Tag tag, FileChannel fc ) throws IOException
	{
		return getProxy( tag ).position();
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.position(J)Ljava/nio/channels/FileChannel;", override = false )
	public static FileChannel position( Tag tag, FileChannel fc, long newPosition )
			throws IOException
	{
		return getProxy( tag ).position( newPosition );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.size()J", override = false )
	public static long size( Tag tag, FileChannel fc ) throws IOException
	{
		return getProxy( tag ).size();
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.truncate(J)Ljava/nio/channels/FileChannel;", override = false )
	public static FileChannel truncate( Tag tag, FileChannel fc, long size ) throws IOException
	{
		// The hooked channel itself is returned, which preserves FileChannel's chained-call
		// return, whatever the proxy does.
		getProxy( tag ).truncate( size );
		return fc;
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.force(Z)V", override = false )
	public static void force( Tag tag, FileChannel fc, boolean metaData ) throws IOException
	{
		getProxy( tag ).force( metaData );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.transferTo(JJLjava/nio/channels/WritableByteChannel;)J", override = false )
	public static long transferTo( Tag tag, FileChannel fc, long position, long count,
	                               WritableByteChannel target )
			throws IOException
	{
		// position and count are passed to the proxy unchanged, and its byte count is returned as
		// the transfer result.
		return getProxy( tag ).transferTo( position, count, target );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.transferFrom(Ljava/nio/channels/ReadableByteChannel;JJ)J", override = false )
	public static long transferFrom( Tag tag, FileChannel fc, ReadableByteChannel src,
	                                 long position, long count )
			throws IOException
	{
		return getProxy( tag ).transferFrom( src, position, count );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.read(Ljava/nio/ByteBuffer;J)I", override = false )
	public static int read( Tag tag, FileChannel fc, ByteBuffer dst, long position )
			throws IOException
	{
		// The positional variants send the explicit file offset straight to the proxy, alongside
		// the buffer.
		return getProxy( tag ).read( dst, position );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.write(Ljava/nio/ByteBuffer;J)I", override = false )
	public static int write( Tag tag, FileChannel fc, ByteBuffer src, long position )
			throws IOException
	{
		return getProxy( tag ).write( src, position );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.map(Ljava/nio/channels/FileChannel$MapMode;JJ)Ljava/nio/MappedByteBuffer;", override = false )
	public static MappedByteBuffer map( Tag tag, FileChannel fc, FileChannel.MapMode mode,
	                                    long position, long size )
			throws IOException
	{
		// The mapping mode, offset and length all come from the caller, and the proxy builds the
		// MappedByteBuffer.
		return getProxy( tag ).map( mode, position, size );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.lock(JJZ)Ljava/nio/channels/FileLock;", override = false )
	public static FileLock lock( Tag tag, FileChannel fc, long position, long size, boolean shared )
			throws IOException
	{
		// Position, size and the shared flag go straight to the proxy, and the lock object it
		// returns is handed back unchanged.
		return getProxy( tag ).lock( position, size, shared );
	}

	@MethodHookFor( method = "sun/nio/ch/FileChannelImpl.tryLock(JJZ)Ljava/nio/channels/FileLock;", override = false )
	public static FileLock tryLock( Tag tag, FileChannel fc, long position, long size,
	                                boolean shared )
			throws IOException
	{
		// Same arguments as lock; the proxy's result, whatever it is, is returned to the caller.
		return getProxy( tag ).tryLock( position, size, shared );
	}
}
