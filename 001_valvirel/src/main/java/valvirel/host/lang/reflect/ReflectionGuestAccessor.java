package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

/**
 * Creates guest reflection objects from their backends and retrieves the
 * backends of guest reflection objects.
 */
@Inaccessible
public abstract class ReflectionGuestAccessor {

	/**
	 * Wrap a backend in a new guest reflection object.
	 */
	public abstract Object newGuestField(Object backend);
	
	public abstract Object newGuestMethod(Object backend);
	
	public abstract Object newGuestConstructor(Object backend);

	/**
	 * Return the backend behind a guest reflection object.
	 */
	public abstract FieldBackend getFieldBackend(Object logic);

	public abstract MethodBackend getMethodBackend(Object logic);

	public abstract ConstructorBackend getConstructorBackend(Object logic);

	public abstract ExecutableBackend getExecutableBackend(Object logic);
}
