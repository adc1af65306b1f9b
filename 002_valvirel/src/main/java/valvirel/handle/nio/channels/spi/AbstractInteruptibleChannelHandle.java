/*
 * Replaces the JRE's AbstractInterruptibleChannel isOpen, begin and end for older Oracle runtimes,
 * so that a channel's open state and the bracketing of its blocking operations go to the backend
 * attached to each known channel type. begin installs an Interruptible on the channel and
 * registers it with the current thread through Thread.blockedOn, firing it at once if the thread
 * is already interrupted. The interruptor closes the channel under its close lock and sets the
 * interrupted flag. end removes the thread's registration, lets the backend finish, and then turns
 * a failed operation into ClosedByInterruptException or AsynchronousCloseException, so begin must
 * come before end on the same thread.
 */
package valvirel.handle.nio.channels.spi;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.spi.AbstractInterruptibleChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.nio.channels.DatagramChannelImplJava4Plus;
import valvirel.handle.nio.channels.FileChannelHooks;
import valvirel.handle.nio.channels.PipeImpl;
import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;
import valvirel.handle.nio.channels.SocketChannelImplJava4Plus;
import valvirel.host.nio.channels.FileChannelBackend;

import sun.nio.ch.FileChannelImpl;
import sun.nio.ch.Interruptible;

@Inaccessible
public class AbstractInteruptibleChannelHandle {

	/**
	 * Starts from the channel's own open field and, for each known implementation type, replaces
	 * it with the attached backend's state, where a missing backend counts as closed; any other
	 * channel type gets the field value unchanged. Both pipe ends share one backend, so they query
	 * isSourceOpen or isSinkOpen separately.
	 */
	@MethodHookFor(override = false, method = "java/nio/channels/spi/AbstractInterruptibleChannel.isOpen()Z", jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6,
			JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean isOpen(Tag tag, AbstractInterruptibleChannel thiz) {
		boolean result = PrivilegedAccessor.getOpen(thiz);
		if(thiz instanceof FileChannelImpl) {
			FileChannelBackend backend = FileChannelHooks
					.getAttachedBackend(thiz);
			if(backend != null)
				result = backend.isOpen();
			else
				result = false;
		}else if(thiz instanceof SocketChannelImplJava4Plus) {
			if(((SocketChannelImplJava4Plus)thiz).getAttachedBackend()!=null)
				result = ((SocketChannelImplJava4Plus)thiz).getAttachedBackend().isOpen();
			else
				result = false;
		}else if(thiz instanceof ServerSocketChannelImplJava4Plus) {
			if(((ServerSocketChannelImplJava4Plus)thiz).getAttachedBackend()!=null)
				result = ((ServerSocketChannelImplJava4Plus)thiz).getAttachedBackend().isOpen();
			else
				result = false;
		}else if(thiz instanceof DatagramChannelImplJava4Plus) {
			if(((DatagramChannelImplJava4Plus)thiz).getAttachedBackend()!=null)
				result = ((DatagramChannelImplJava4Plus)thiz).getAttachedBackend().isOpen();
			else
				result = false;
		}else if(thiz instanceof PipeImpl.SourceChannel) {
			if(((PipeImpl.SourceChannel )thiz).getAttachedBackend()!=null)
				result = ((PipeImpl.SourceChannel )thiz).getAttachedBackend().isSourceOpen();
			else
				result = false;
		}else if(thiz instanceof PipeImpl.SinkChannel) {
			if(((PipeImpl.SinkChannel )thiz).getAttachedBackend()!=null)
				result = ((PipeImpl.SinkChannel )thiz).getAttachedBackend().isSinkOpen();
			else
				result = false;
		}
		return result;
	}

	/**
	 * Direct reads and writes of the channel's open flag, shared by isOpen, the interrupt body and
	 * endRI_finish.
	 */
	@Inaccessible
	private final static class PrivilegedAccessor extends
			sylara.unsafe.PrivilegedAccessor {

		private static boolean getOpen(AbstractInterruptibleChannel thiz) {
			return thiz.open;
		}

		private static void setOpen(AbstractInterruptibleChannel thiz,
				boolean open) {
			thiz.open = open;
		}

	}

	/**
	 * These handles reach private members of AbstractInterruptibleChannel, Interruptible and
	 * Thread by descriptor string, and each is tagged BuiltInSelfTest.IO.
	 */
	private static final FieldAccess<Interruptible> ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR = new FieldAccess<Interruptible>(
			BuiltInSelfTest.IO, "java/nio/channels/spi/AbstractInterruptibleChannel.interruptor");

	private static final MethodAccess<Void> INTERRUPTIBLE_INTERUPT_JAVA_6_MINUS = new MethodAccess<Void>(
			BuiltInSelfTest.IO, "sun/nio/ch/Interruptible.interrupt()V");

	private static final FieldAccess<Object> ABSTRACT_INTERRUPTIBLE_CHANNEL_CLOSE_LOCK = new FieldAccess<Object>(
			BuiltInSelfTest.IO, "java/nio/channels/spi/AbstractInterruptibleChannel.closeLock");

	private static final FieldAccess<Boolean> ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTED = new FieldAccess<Boolean>(
			BuiltInSelfTest.IO, "java/nio/channels/spi/AbstractInterruptibleChannel.interrupted");

	private static final MethodAccess<Void> ABSTRACT_INTERRUPTIBLE_CHANNEL_IMPL_CLOSE_CHANNEL = new MethodAccess<Void>(
			BuiltInSelfTest.IO,
			"java/nio/channels/spi/AbstractInterruptibleChannel.implCloseChannel()V");

	private static final MethodAccess<Void> THREAD_BLOCKED_ON = new MethodAccess<Void>(
			BuiltInSelfTest.IO,
			"java/lang/Thread.blockedOn(Lsun/nio/ch/Interruptible;)V");

	/**
	 * The interruptor is built only while the field is null, so a channel keeps one instance
	 * across all later begin calls. Registering it with blockedOn lets a later Thread.interrupt
	 * reach it. The isInterrupted check covers an interrupt that came before the registration: if
	 * the thread is already interrupted, the channel is closed right away, and the following
	 * end(false) throws ClosedByInterruptException.
	 */
	private final static void beginRI(final AbstractInterruptibleChannel prime,
			Thread th) {

		/* build interuptor if needed.. */
		if (ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR.getObject(prime) == null) {

			final Interruptible interuptor = new Interruptible() {

				public void interrupt() {
					beginRI_interrupt_body(prime);
				}

				public void interrupt(Thread th) {
					/* this should happen only on Java7+ */
					VMLog.__assert(false,
							"Should never happen. Java6- trap called with Java7+ API");
				}

			};
			ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR.setObject(prime,
					interuptor);
		}

		THREAD_BLOCKED_ON.invoke(th,
				ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR.getObject(prime));

		/* trigger interuption if was set before */
		if (th.isInterrupted())
			INTERRUPTIBLE_INTERUPT_JAVA_6_MINUS
					.invoke(ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTOR
							.getObject(prime));
	}

	/**
	 * The open check under closeLock means a second interrupt returns without closing again.
	 * interrupted is set before open is cleared, so endRI_finish picks ClosedByInterruptException
	 * rather than AsynchronousCloseException for a channel closed this way.
	 */
	private static void beginRI_interrupt_body(AbstractInterruptibleChannel prime) {
		synchronized (ABSTRACT_INTERRUPTIBLE_CHANNEL_CLOSE_LOCK
				.getObject(prime)) {
			if (PrivilegedAccessor.getOpen(prime) == false)
				return;
			ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTED.setBoolean(prime, true);
			PrivilegedAccessor.setOpen(prime, false);
			ABSTRACT_INTERRUPTIBLE_CHANNEL_IMPL_CLOSE_CHANNEL.invoke(prime);
			return;
		}
	}

	/**
	 * Hooked only for Java 4 to 6. The JRE-level interrupt setup runs first, then the matching
	 * backend is told that an operation has started. Unlike isOpen, there is no null check here,
	 * so a backend must already be attached.
	 */
	@MethodHookFor(override = false, method = "java/nio/channels/spi/AbstractInterruptibleChannel.begin()V", jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void begin(Tag tag, AbstractInterruptibleChannel thiz) {

		beginRI(thiz, Thread.currentThread());

		if(thiz instanceof FileChannelImpl) {
			FileChannelBackend backend = FileChannelHooks
					.getAttachedBackend(thiz);
			backend.begin();
		}
		if(thiz instanceof SocketChannelImplJava4Plus) {
			((SocketChannelImplJava4Plus)thiz).getAttachedBackend().begin();
		}
		if(thiz instanceof ServerSocketChannelImplJava4Plus){
			((ServerSocketChannelImplJava4Plus)thiz).getAttachedBackend().begin();
		}
		if(thiz instanceof DatagramChannelImplJava4Plus) {
			((DatagramChannelImplJava4Plus)thiz).getAttachedBackend().begin();
		}
		if(thiz instanceof PipeImpl.SourceChannel) {
			((PipeImpl.SourceChannel)thiz).getAttachedBackend().beginSource();
		}
		if(thiz instanceof PipeImpl.SinkChannel) {
			((PipeImpl.SinkChannel)thiz).getAttachedBackend().beginSink();
		}
	}

	/**
	 * The thread is unregistered before the backend's end runs, so an interrupt arriving after
	 * that point no longer closes the channel. The exception decision comes last, so the backend's
	 * end runs even when this method throws.
	 */
	@MethodHookFor(override = false, method = "java/nio/channels/spi/AbstractInterruptibleChannel.end(Z)V", jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 }, os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void end(Tag tag, AbstractInterruptibleChannel thiz,
			boolean success) throws AsynchronousCloseException {

		Thread th = Thread.currentThread();

		endRI_start(thiz, success, th);

		if(thiz instanceof FileChannelImpl) {
			FileChannelBackend backend = FileChannelHooks
					.getAttachedBackend(thiz);
			backend.end(success);
		}
		if(thiz instanceof SocketChannelImplJava4Plus) {
			((SocketChannelImplJava4Plus)thiz).getAttachedBackend().end(success);
		}
		if(thiz instanceof ServerSocketChannelImplJava4Plus){
			((ServerSocketChannelImplJava4Plus)thiz).getAttachedBackend().end(success);
		}
		if(thiz instanceof DatagramChannelImplJava4Plus) {
			((DatagramChannelImplJava4Plus)thiz).getAttachedBackend().end(success);
		}
		if(thiz instanceof PipeImpl.SourceChannel) {
			((PipeImpl.SourceChannel)thiz).getAttachedBackend().endSource(success);
		}
		if(thiz instanceof PipeImpl.SinkChannel) {
			((PipeImpl.SinkChannel)thiz).getAttachedBackend().endSink(success);
		}

		endRI_finish(thiz, success, th);
	}

	/**
	 * blockedOn is called with MethodAccess.NULL_ARGS to clear the thread's registration. On
	 * success the interrupted flag is reset to false.
	 */
	private static final void endRI_start(AbstractInterruptibleChannel prime,
			boolean success, Thread th) throws AsynchronousCloseException {

		THREAD_BLOCKED_ON.invoke(th, MethodAccess.NULL_ARGS);

		if (success == true) {
			ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTED.setBoolean(prime, false);
			return;
		}
	}

	/**
	 * A successful call returns quietly. A failed call throws ClosedByInterruptException if the
	 * interruptor fired, and AsynchronousCloseException if the channel was closed some other way.
	 * A failure on a channel that is still open returns normally. For example, end(false) after
	 * another thread closed the channel throws AsynchronousCloseException.
	 */
	private static final void endRI_finish(AbstractInterruptibleChannel prime,
			boolean success, Thread th) throws AsynchronousCloseException {

		if (success == true)
			return;
		if (ABSTRACT_INTERRUPTIBLE_CHANNEL_INTERUPTED.getBoolean(prime)) {
			throw new ClosedByInterruptException();
		} else if (PrivilegedAccessor.getOpen(prime) == false) {
			throw new AsynchronousCloseException();
		}
	}

}
