package valvirel.core.utils;

import java.lang.reflect.Array;

import valvirel.core.config.BuiltInSelfTest;

/**
 * This class simplifies some common operations on classes:
 * <ul>
 * <li>instantiation of arrays
 * <li>instantiation without calling constructors
 * <li>controlled type casting
 * <li>checking whether an object refers to a subclass of the stored class
 * <li>storing the corresponding class in a field, which can be stored in another
 * object.
 * </ul>
 *
 */
public final class ObjectAccess<V> extends TypeAccess  {
	
	/**
	 * The class object stored by this object.
	 */
	private Class accessType;
		
	/**
	 * Creates an access to the given {@code Class} object.
	 * @throws NullPointerException if {@code type} is null.
	 */
	public ObjectAccess(Class type) {
		super(BuiltInSelfTest.REFLECTION, type.getName());
		// The type is known here, so it is stored directly instead of being loaded from the symbol
		// later.
		this.accessType = swapIfPrimitiveType(type);
		// Marking it initialized keeps initAccess from replacing the given type with a lookup of
		// the symbol.
		this.initialized = true;
	}

	/**
	 * Creates an access to the class of the given {@code object}.
	 */
	public ObjectAccess(Object object, String symbol) {
		// accessType stays null here and is filled in by initAccess on first use, unless the
		// access is already marked initialized.
		super(BuiltInSelfTest.REFLECTION, object, symbol);		
	}

	/**
	 * Creates an access to the class loaded using the given {@code symbol}.
	 */
	public ObjectAccess(String symbol) {
		super(BuiltInSelfTest.REFLECTION, symbol);		
	}
	
	/**
	 * Creates an access to the given {@code Class} object.
	 * This constructor also allows the use of a custom {@code BuiltInSelfTest} object.
	 * @throws NullPointerException if {@code type} is null.
	 */
	public ObjectAccess(BuiltInSelfTest bist, Class type) {
		super(bist, type.getName());
		this.accessType = swapIfPrimitiveType(type);
		this.initialized = true;
	}
	
	/**
	 * Creates an access to the class loaded using the given {@code symbol}; the given
	 * {@code object} is not used.
	 * This constructor also allows the use of a custom {@code BuiltInSelfTest} object.
	 */
	public ObjectAccess(BuiltInSelfTest bist, Object object, String symbol) {
		super(bist, symbol);
	}

	/**
	 * Creates an access to the class loaded using the given {@code symbol}.
	 * This constructor also allows the use of a custom {@code BuiltInSelfTest} object.
	 */
	public ObjectAccess(BuiltInSelfTest bist, String symbol) {
		super(bist, symbol);
	}
	
	/**
	 * Initializes this access to load the wrapped class.
	 */
	private void initAccess() {
		if (this.initialized)
			return;
		// initialized is set even when this lookup yields null, so a failed lookup is not retried
		// and isSupported stays false.
		this.accessType = getClass(this.classLoader, this.symbol);
		this.initialized = true;
	}
	
	/**
	 * Checks whether this operation is supported.
	 * @return True if the wrapped class was loaded; false if it was not loaded or if this
	 * operation is unsupported.
	 */
	@Override
	public boolean isSupported() {
		this.initAccess();
		return (this.accessType != null);
	}
	
	/**
	 * @return The type object for the type wrapped by this object.
	 * @throws UnsupportedOperationException if this operation is unsupported.
	 */
	public Class getType() {
		if (!isSupported())
			throw this.bistType.fail("The JVM does not support this operation");
		return this.accessType;
	}

	/**
	 * Casts the given {@code object} to the loaded class wrapped by this object.
	 * This operation is no-op if self-checking is disabled.
	 */
	@SuppressWarnings("unchecked")
	public V cast(Object object) {
		// With self-checking off, the class is never loaded and nothing is checked; a wrong object
		// only shows up later as a ClassCastException where the result is used as V.
		if (!this.bistType.isEnabled())
			return (V)object;
		this.initAccess();
		Class accessType;
		// Null objects, and a type that could not be loaded, both pass without a check.
		if ((object == null) || (accessType = this.accessType) == null)
			return (V)object;
		Class objectClass = object.getClass();
		// The identity test is a shortcut for the exact-class case before the subtype test.
		if ((accessType != objectClass) && !accessType.isAssignableFrom(objectClass))
			this.fail(object);
		return (V)object;
	}
	
	/**
	 * Casts the given {@code object} to the loaded class wrapped by this object if the object
	 * is not null; this operation fails if the object is null.
	 * This operation fails if self-checking is enabled and the object is null.
	 */
	public V castNoNull(Object object) {
		// A null argument always ends in an exception here, with or without self-checking, because
		// fail finishes by throwing UnsupportedOperationException.
		if (object == null)
			this.fail(object);
		return this.cast(object);
	}
	
	/**
	 * Checks whether the given {@code type} is the class wrapped by this object.
	 * @throws UnsupportedOperationException if this operation fails or if this
	 * operation is unsupported.
	 */
	public boolean isType(Class type) {
		if (!this.isSupported())
			this.fail(type);
		// This is an identity comparison: a subclass of the wrapped class gives false, unlike
		// isInstanceOf.
		return (this.accessType == type);
	}

	/**
	 * Checks whether the class of the given {@code object} is the class wrapped by this object
	 * or a subclass of that class.
	 * @return True if the class of the given {@code object} is the wrapped class or a subclass
	 * of that class; false if the {@code object} is null or if the {@code object} is not a
	 * subclass of the class wrapped by this object.
	 */
	public boolean isInstanceOf(Object object) {
		this.initAccess();
		Class accessType;
		// If the type could not be loaded, any non-null object counts as an instance.
		if ((accessType = this.accessType) == null)
			return (object != null);
		return ((object != null) && accessType.isAssignableFrom(object.getClass()));
	}
	
	/**
	 * Allocates a new instance of the class wrapped by this object without calling the
	 * constructor.
	 */
	public V allocateInstance() {		
		this.initAccess();
		if (this.accessType == null)
			this.bistType.fail("Cannot allocate instance, unsupported ObjectAccess");
		try {
		return (V) UnsafeUtils.allocateInstanceThrowsException(this.accessType);
		} catch (InstantiationException ie) {
			throw this.bistType.fail(ie);
		}
	}
	
	/**
	 * Allocates a new array of the loaded class wrapped by this object with the given
	 * {@code length}.
	 * @throws IllegalArgumentException if the class object wrapped by this object represents
	 * void.
	 */
	public V[] allocateArray(int length) {
		if (!this.isSupported())
			this.fail(null);
		// A negative length throws NegativeArraySizeException.
		return (V[]) Array.newInstance(this.accessType, length);
	}

	/**
	 * Operates just like {@link #allocateArray(int)} but returns a multidimensional array.
	 */
	public V[] allocateArray(int... dimensions) {
		if (!this.isSupported())
			this.fail(null);
		// Each entry is one dimension, so {2, 3} yields a 2-by-3 array of the wrapped type; an
		// empty array throws IllegalArgumentException.
		return (V[]) Array.newInstance(this.accessType, dimensions);
	}
	
	/**
	 * Initializes the Class object wrapped by this object.
	 * @return True if the class was initialized; false otherwise if the class was not
	 * initialized.
	 */
	public boolean ensureClassInitialized() {
		if (this.isSupported()) {
			UnsafeUtils.ensureClassInitialized(this.accessType);
			return true;
		}
		return false;
	}
	
	/**
	 * Enforces self-checking failure for this object and the given {@code object}.
	 */
	private void fail(Object object) {
		if (this.bistType.isEnabled()) {
			Class type = (object != null) ? object.getClass() : null;
			ClassLoader loader = (type != null) ? type.getClassLoader() : null;
			this.bistType.fail("ObjectAccess failed for object of type '" + type + "' loaded by "
				+ "'" + loader + "'; expected type '" + this.accessType + "' loaded by "
				+ "'" + ((this.accessType != null) ? this.accessType.getClassLoader() : null) + "'");
		}
		// This is reached whether or not self-checking is enabled, so every call to fail ends with
		// an exception.
		throw new UnsupportedOperationException("Access failed for type '"+this.symbol+"'");
	}
	
}
