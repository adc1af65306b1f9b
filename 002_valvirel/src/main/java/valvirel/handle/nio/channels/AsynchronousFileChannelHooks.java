/*
 * Redirects guest AsynchronousFileChannel implementations on Oracle 7 and 8 JREs to host backends.
 * newAsynchronousFileChannel picks the Unix or Windows implementation class once, allocates an
 * instance and stores the backend in its tag. Each hook later fetches that backend from the Tag
 * passed as _this and forwards the call. Asynchronous reads and writes turn guest buffers into
 * backends through GuestChannelUtils. Callback forms wrap completion handlers in
 * CompletionHandlerGuestAccessorImpl, and Future forms wrap the backend's result with
 * FutureHooks.newPendingFuture. The Unix and Windows sets for close, size, truncate, force and
 * tryLock have identical bodies and differ only in their target class.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileLock;
import java.util.concurrent.Future;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.io.FileBackend;
import valvirel.host.nio.channels.AsynchronousFileChannelBackend;

/**
 * Hooks for classes implementing <code>AsynchronousFileChannel</code>.
 *
 */
@Inaccessible
public final class AsynchronousFileChannelHooks {

  /**
   * Accessor for the platform implementation class. It is set on the first
   * newAsynchronousFileChannel call and reused, so the file-system type is checked only once.
   */
  private static ObjectAccess<AsynchronousFileChannel> fileChannelImpl;

  /**
   * Every hook goes through here. The tag's reference is the backend stored by
   * newAsynchronousFileChannel, so a channel created some other way yields null or a
   * ClassCastException.
   */
  private static AsynchronousFileChannelBackend getBackend(Tag tag) {
    return (AsynchronousFileChannelBackend) tag.reference;
  }

  /**
   * Creates the guest-visible channel for a host backend; later hooks on the returned object find
   * the backend through its tag.
   */
  public static AsynchronousFileChannel newAsynchronousFileChannel(
      AsynchronousFileChannelBackend asynchronousFileChannelBackend) {

    if (fileChannelImpl == null) {
      String channelName = null;
      // Unix file systems map to SimpleAsynchronousFileChannelImpl, whose close, size, truncate,
      // force and tryLock are hooked below. Windows NT and Win32 file systems map to
      // WindowsAsynchronousFileChannelImpl.
      if (FileBackend.isUnixFileSystem()) {
        channelName = "sun.nio.ch.SimpleAsynchronousFileChannelImpl";
      } else if (FileBackend.isWinNTFileSystem()
          || FileBackend.isWin32FileSystem()) {
        channelName = "sun.nio.ch.WindowsAsynchronousFileChannelImpl";
      } else {
        // Any other file-system type is reported as a failure through the IO self-test, and
        // channelName is left null.
        BuiltInSelfTest.IO.fail("Unsupported operating system type");
      }

      // The class is looked up through the bootstrap class loader, which is where the JDK's
      // sun.nio.ch classes are loaded.
      fileChannelImpl = new ObjectAccess<AsynchronousFileChannel>(
          BuiltInSelfTest.IO,
          BootstrapClassLoader.getBootstrapClassLoader(),
          channelName);
    }

    // A new object is allocated on every call; only the accessor is shared between channels.
    AsynchronousFileChannel asynchronousFileChannel =
        fileChannelImpl.allocateInstance();

    // set the object reference so we can retrieve it back later
    TagAccessor.getTag(asynchronousFileChannel).reference
        = asynchronousFileChannelBackend;

    return asynchronousFileChannel;
  }

  // AsynchronousFileChannelImpl methods

  /**
   * Hook for <code>isOpen</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AsynchronousFileChannelImpl.isOpen()Z",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
      }
  )
  public static boolean isOpen(Tag _this, AsynchronousFileChannel asynchronousFileChannel) {
    // Uses the Tag rather than the channel argument, so the backend alone decides whether the
    // channel is open.
    return getBackend(_this).isOpen();
  }

  /**
   * Hook for <code>lock</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AsynchronousFileChannelImpl.lock(JJZ)Ljava/util/concurrent/Future;",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
      }
  )
  @SuppressWarnings("unused")
  public static Future<FileLock> lock(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, long position,
      long size, boolean shared) {

    // Packs the original call's four arguments (channel, position, size, shared), boxing the
    // primitives. They are passed to the backend alongside the unpacked values.
    Object[] arguments = new Object[4];
    arguments[0] = asynchronousFileChannel;
    arguments[1] = position;
    arguments[2] = size;
    arguments[3] = shared;

    // The backend's result is wrapped by FutureHooks.newPendingFuture to give the guest caller its
    // Future.
    return FutureHooks.newPendingFuture(
            getBackend(_this).lock(position, size, shared, arguments));
  }

  /**
   * Hook for <code>lock</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AsynchronousFileChannelImpl.lock(JJZLjava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
      }
  )
  @SuppressWarnings("unchecked")
  public static void lock(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, long position,
      long size, boolean shared, Object object,
      CompletionHandler completionHandler) {

    // Same four-argument packing as the Future form of lock.
    Object[] arguments = new Object[4];
    arguments[0] = asynchronousFileChannel;
    arguments[1] = position;
    arguments[2] = size;
    arguments[3] = shared;

    // The attachment object goes to the backend unchanged, and the guest handler goes wrapped in
    // CompletionHandlerGuestAccessorImpl.
    getBackend(_this).lock(position, size, shared, object,
                           new CompletionHandlerGuestAccessorImpl(
                               completionHandler), arguments);
  }

  /**
   * Hook for <code>read</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AsynchronousFileChannelImpl.read(Ljava/nio/ByteBuffer;J)Ljava/util/concurrent/Future;",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
      }
  )
  @SuppressWarnings("unused")
  public static Future<Integer> read(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, ByteBuffer dest,
      long position) {

    // The destination buffer is replaced by its backend from GuestChannelUtils. Unlike lock, no
    // argument array is built.
    return FutureHooks.newPendingFuture(getBackend(
        _this).read(GuestChannelUtils.getBackend(dest), position));
  }

  /**
   * Hook for <code>read</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AsynchronousFileChannelImpl.read(Ljava/nio/ByteBuffer;JLjava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
      }
  )
  @SuppressWarnings("unchecked")
  public static void read(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, ByteBuffer dest,
      long position, Object object, CompletionHandler completionHandler) {

    // Callback form of read: the buffer is converted as in the Future form, the attachment is
    // passed unchanged and the handler is wrapped.
    getBackend(_this)
        .read(GuestChannelUtils.getBackend(dest), position, object,
              new CompletionHandlerGuestAccessorImpl(completionHandler));
  }

  /**
   * Hook for <code>write</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AsynchronousFileChannelImpl.write(Ljava/nio/ByteBuffer;J)Ljava/util/concurrent/Future;",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
      }
  )
  @SuppressWarnings("unused")
  public static Future<Integer> write(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, ByteBuffer src,
      long position) {

    // Mirrors the Future form of read, using the source buffer instead.
    return FutureHooks.newPendingFuture(
            getBackend(_this)
                    .write(GuestChannelUtils.getBackend(src), position));
  }

  /**
   * Hook for <code>write</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/AsynchronousFileChannelImpl.write(Ljava/nio/ByteBuffer;JLjava/lang/Object;Ljava/nio/channels/CompletionHandler;)V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS
      }
  )
  @SuppressWarnings("unchecked")
  public static void write(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, ByteBuffer src,
      long position, Object object, CompletionHandler completionHandler) {

    // Mirrors the callback form of read.
    getBackend(_this).write(GuestChannelUtils.getBackend(src), position,
                            object,
                            new CompletionHandlerGuestAccessorImpl(
                                completionHandler));
  }

  // Unix Default Provider Methods

  /**
   * Hook for <code>close</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.close()V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS
      }
  )
  public static void close(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel) throws IOException {

    // The SimpleAsynchronousFileChannelImpl hooks from here on target only Linux and Solaris;
    // Windows has its own copies further down.
    getBackend(_this).close();
  }

  /**
   * Hook for <code>size</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.size()J",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS
      }
  )
  public static long size(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel) throws IOException {

    return getBackend(_this).size();
  }

  /**
   * Hook for <code>truncate</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.truncate(J)Ljava/nio/channels/AsynchronousFileChannel;",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS
      }
  )
  public static AsynchronousFileChannel truncate(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, long size)
      throws IOException {

    // The size goes straight to the backend; no range check happens here.
    getBackend(_this).truncate(size);
    // Returns the same channel object, matching truncate's contract of returning this channel.
    return asynchronousFileChannel;
  }

  /**
   * Hook for <code>force</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.force(Z)V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS
      }
  )
  public static void force(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, boolean metaData)
      throws IOException {

    getBackend(_this).force(metaData);
  }

  /**
   * Hook for <code>tryLock</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/SimpleAsynchronousFileChannelImpl.tryLock(JJZ)Ljava/nio/channels/FileLock;",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS
      }
  )
  public static FileLock tryLock(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, long position,
      long size, boolean shared) throws IOException {

    // Lock creation is delegated to FileLockImplHooksJava7Plus, which receives the channel and its
    // backend.
    return FileLockImplHooksJava7Plus.tryLock(asynchronousFileChannel, position, size, shared,
        getBackend(_this));
  }

  /**
   * Hook for <code>close</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.close()V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.WINDOWS
  )
  public static void WindowsAsynchronousFileChannelImpl_close(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel) throws IOException {

    // The Windows hooks need distinct method names because the Unix hooks already use close, size,
    // truncate, force and tryLock with the same Java parameter types. The target class is given
    // only by the annotation.
    getBackend(_this).close();
  }

  /**
   * Hook for <code>size</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.size()J",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.WINDOWS
  )
  public static long WindowsAsynchronousFileChannelImpl_size(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel) throws IOException {

    return getBackend(_this).size();
  }

  /**
   * Hook for <code>truncate</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.truncate(J)Ljava/nio/channels/AsynchronousFileChannel;",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.WINDOWS
  )
  public static AsynchronousFileChannel WindowsAsynchronousFileChannelImpl_truncate(
      Tag _this, AsynchronousFileChannel asynchronousFileChannel, long size)
      throws IOException {

    getBackend(_this).truncate(size);
    return asynchronousFileChannel;
  }

  /**
   * Hook for <code>force</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.force(Z)V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.WINDOWS
  )
  public static void WindowsAsynchronousFileChannelImpl_force(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, boolean metaData)
      throws IOException {

    getBackend(_this).force(metaData);
  }

  /**
   * Hook for <code>tryLock</code> method.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/WindowsAsynchronousFileChannelImpl.tryLock(JJZ)Ljava/nio/channels/FileLock;",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = OSInfo.WINDOWS
  )
  public static FileLock WindowsAsynchronousFileChannelImpl_tryLock(Tag _this,
      AsynchronousFileChannel asynchronousFileChannel, long position,
      long size, boolean shared) throws IOException {

    // Same delegation as the Unix tryLock.
    return FileLockImplHooksJava7Plus.tryLock(asynchronousFileChannel, position, size, shared,
        getBackend(_this));
  }

  /**
   * Replaces FileDispatcherImpl.init on Linux and Solaris with an empty body.
   */
  @MethodHookFor(
      override = false,
      method = "sun/nio/ch/FileDispatcherImpl.init()V",
      jre = {
          JREInfo.ORACLE_7, JREInfo.ORACLE_8
      },
      os = {
          OSInfo.LINUX, OSInfo.SOLARIS
      }
  )
  public static void init(Tag _this, Class<?> clazz) {
  }

}
