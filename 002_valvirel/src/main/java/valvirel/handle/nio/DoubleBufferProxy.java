/*
 * Pairs a guest DoubleBuffer with a host-side DoubleBufferBackend that holds the data and does the
 * work. The static factories get a backend from __nio_backend and pick the direct or heap subclass
 * from backend.isDirect(). Bulk transfer, array access, equality, hashing and ordering are
 * forwarded to the backends of both proxies involved. Single-element access, views, compaction and
 * byte order are left to subclasses.
 */
package valvirel.handle.nio;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import valvirel.host.nio.DoubleBufferBackend;

@Inaccessible
public abstract class DoubleBufferProxy extends BufferProxy
{
	/**
	 * The backend also passed to the superclass, kept under a double-typed field so the
	 * double-specific calls need no cast.
	 */
	DoubleBufferBackend __double_backend;

	DoubleBufferProxy(DoubleBufferBackend backend, DirectByteBufferProxy.Deallocator deallocator)
	{
		super(backend, deallocator);
		__double_backend = backend;
	}

	public static DoubleBufferProxy allocate(int capacity)
	{
		// A negative capacity is rejected before the array is made. Zero passes and yields an
		// empty backing array.
		if(capacity < 0)
		{
			throw new IllegalArgumentException();
		}

		double[] array = new double[capacity];
		DoubleBufferBackend backend = __nio_backend.wrap_double(array);

		// Both branches give no deallocator, so none of the proxies made by these factories gets
		// one.
		if(backend.isDirect())
		{
			return new DirectDoubleBufferProxy(backend, null, null);
		}
		else
		{
			return new HeapDoubleBufferProxy(backend, null);
		}
	}

	public static DoubleBufferProxy wrap(double[] array, int offset, int length)
	{
		// Range checks on offset and length are left to the backend.
		DoubleBufferBackend backend = __nio_backend.wrap_double(array, offset, length);

		if(backend.isDirect())
		{
			return new DirectDoubleBufferProxy(backend, null, null);
		}
		else
		{
			return new HeapDoubleBufferProxy(backend, null);
		}
	}

	public static DoubleBufferProxy wrap(double[] array)
	{
		DoubleBufferBackend backend = __nio_backend.wrap_double(array);

		if(backend.isDirect())
		{
			return new DirectDoubleBufferProxy(backend, null, null);
		}
		else
		{
			return new HeapDoubleBufferProxy(backend, null);
		}
	}

	public DoubleBufferProxy get(double[] array, int offset, int length)
	{
		__double_backend.get(array, offset, length);
		return this;
	}

	public DoubleBufferProxy get(double[] array)
	{
		__double_backend.get(array);
		return this;
	}

	public DoubleBufferProxy put(DoubleBufferProxy proxy)
	{
		DoubleBufferBackend backend = proxy.__double_backend;
		// A proxy reaching here without a backend is treated as an internal error: it is logged
		// through the assertion, then InternalError is thrown.
		if(backend != null)
		{
			__double_backend.put(backend);
			return this;
		}
		VMLog.__assert(false, "should not happen");
		throw new InternalError("Unexpected error");
	}

	public DoubleBufferProxy put(double[] array, int offset, int length)
	{
		__double_backend.put(array, offset, length);
		return this;
	}

	public final DoubleBufferProxy put(double[] array)
	{
		__double_backend.put(array);
		return this;
	}

	public final boolean hasArray()
	{
		return __double_backend.hasArray();
	}

	public final double[] array()
	{
		return __double_backend.array();
	}

	public final int arrayOffset()
	{
		return __double_backend.arrayOffset();
	}

	public String toString()
	{
		return __double_backend.__toString();
	}

	public int hashCode()
	{
		return __double_backend.__hashCode();
	}

	public boolean equals(Object obj)
	{
		if(obj == this)
		{
			return true;
		}

		// Only another DoubleBufferProxy can be equal; a null or foreign object returns false.
		if(obj instanceof DoubleBufferProxy)
		{
			DoubleBufferBackend backend = ((DoubleBufferProxy) obj).__double_backend;

			if(backend != null)
			{
				return __double_backend.__equals(backend);
			}

			VMLog.__assert(false, "should not happen");
		}

		return false;
	}

	public int compareTo(DoubleBufferProxy proxy)
	{
		DoubleBufferBackend backend = proxy.__double_backend;

		if(backend != null)
		{
			// The backend's raw result passes through the inherited getCompareToResult before it
			// is returned.
			return getCompareToResult(__double_backend.compareTo(backend));
		}

		VMLog.__assert(false, "should not happen");
		throw new InternalError("Unexpected error");
	}

	public int compareTo(Object obj)
	{
		if(obj instanceof DoubleBufferProxy)
		{
			return compareTo((DoubleBufferProxy) obj);
		}

		// A null argument throws NullPointerException from obj.getClass() rather than
		// ClassCastException.
		throw new ClassCastException(obj.getClass().getName() + " cannot be cast to " +
		                             DoubleBuffer.class.getName());
	}

	// -----------------------------------------------------------------------------------------------------------------

	public abstract DoubleBufferProxy slice();
	public abstract DoubleBufferProxy duplicate();
	public abstract DoubleBufferProxy asReadOnlyBuffer();
	public abstract double get();
	public abstract DoubleBufferProxy put(double value);
	public abstract double get(int index);
	public abstract DoubleBufferProxy put(int index, double value);
	public abstract DoubleBufferProxy compact();

	// -----------------------------------------------------------------------------------------------------------------

	public abstract boolean isDirect();
	public abstract ByteOrder order();
}
