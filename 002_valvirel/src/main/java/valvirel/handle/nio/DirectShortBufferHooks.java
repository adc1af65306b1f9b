/*
 * Static hooks, each bound by @MethodHookFor to a java/nio/DirectShortBuffer method, answer
 * address, viewedBuffer, attachment and cleaner calls by forwarding to the DirectShortBufferProxy
 * found in the buffer's tag. Each hook receives a Tag, but the proxy is looked up through
 * TagAccessor.getTag on the buffer instead.
 */
package valvirel.handle.nio;

import sylara.unsafe.Inaccessible;

import java.nio.ShortBuffer;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;

import sun.misc.Cleaner;

@Inaccessible
public class DirectShortBufferHooks {

	/**
	 * Casts the tag's reference, so a tag holding another proxy type fails here with
	 * ClassCastException.
	 */
	private static DirectShortBufferProxy getProxy(Tag __tag) {

		return (DirectShortBufferProxy) __tag.reference;
	}

	private static DirectShortBufferProxy getProxy(ShortBuffer buf) {

		return getProxy(TagAccessor.getTag(buf));
	}

	// ************************************************************************
	// Buffer
	// ************************************************************************
	@MethodHookFor(method = "java/nio/DirectShortBuffer.address()J")
	public static long address(Tag __tag, ShortBuffer _self) {

		return getProxy(_self).address();
	}

	// ************************************************************************
	// DirectBuffer
	// ************************************************************************
	@MethodHookFor(method = "java/nio/DirectShortBuffer.viewedBuffer()Ljava/lang/Object;", jre = { JREInfo.ANY_4,
			JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7 })
	public static Object viewedBuffer(Tag __tag, ShortBuffer _self) {

		return getProxy(_self).viewedBuffer();
	}

	/**
	 * Declared for ANY_7 and ANY_8, it returns the same viewedBuffer value as the hook above,
	 * which also covers ANY_7.
	 */
	@MethodHookFor(method = "java/nio/DirectShortBuffer.attachment()Ljava/lang/Object;", jre = { JREInfo.ANY_7,
			JREInfo.ANY_8 })
	public static Object attachment(Tag __tag, ShortBuffer _self) {

		return getProxy(_self).viewedBuffer();
	}

	@MethodHookFor(method = "java/nio/DirectShortBuffer.cleaner()Lsun/misc/Cleaner;")
	public static Cleaner cleaner(Tag __tag, ShortBuffer _self) {

		return getProxy(_self).cleaner();
	}

}
