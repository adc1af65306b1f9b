/*
 * Forwards buffer calls to java.nio.ByteBuffer, casting each Object argument, so a non-ByteBuffer
 * argument fails with ClassCastException.
 */
package valvirel.handle.access;

import java.nio.ByteBuffer;

import valvirel.core.access.ByteBufferAccess;

public class GuestByteBufferAccess extends ByteBufferAccess {
	@Override
	public int position(Object buffer) {return ((ByteBuffer)buffer).position();}

	/**
	 * Returns the same buffer; a position below zero or beyond the limit throws
	 * IllegalArgumentException.
	 */
	@Override
	public Object position(Object buffer, int newPosition) {return ((ByteBuffer)buffer).position(newPosition);}

	@Override
	public int arrayOffset(Object buffer) {return ((ByteBuffer)buffer).arrayOffset();}

	@Override
	public int remaining(Object buffer) {return ((ByteBuffer)buffer).remaining();}

	@Override
	public boolean hasArray(Object buffer) {return ((ByteBuffer)buffer).hasArray();}

	/**
	 * Throws unless hasArray is true, so callers check that first.
	 */
	@Override
	public Object array(Object buffer) {return ((ByteBuffer)buffer).array();}

	@Override
	public Object get(Object buffer, byte[] bytes) {return ((ByteBuffer)buffer).get(bytes);}
}
