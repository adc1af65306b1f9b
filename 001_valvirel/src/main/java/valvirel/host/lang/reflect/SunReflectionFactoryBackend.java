/*
 * Creates serialization constructors for host code through the host ReflectionFactory. Its class
 * name is chosen by host Java version, and the factory instance is fetched once when this class
 * initializes. Each call wraps the resulting host Constructor in a new ConstructorBackend that
 * shares the given backend's reflect backend and passes null as its last argument.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;

/**
 * Gives host code access to the host ReflectionFactory for creating
 * serialization constructors.
 */

@Inaccessible
public final class SunReflectionFactoryBackend {

	private static final String REFLECTION_FACTORY_CLASS_STRING = (JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/ReflectionFactory" : "jdk/internal/reflect/ReflectionFactory");

	private static final MethodAccess GET_REFLECTION_FACTORY = new MethodAccess(REFLECTION_FACTORY_CLASS_STRING + ".getReflectionFactory()L" + REFLECTION_FACTORY_CLASS_STRING + ";");
	private static final MethodAccess<Constructor> NEW_CONSTRUCTOR_FOR_SERIALIZATION = new MethodAccess(REFLECTION_FACTORY_CLASS_STRING + ".newConstructorForSerialization(Ljava/lang/Class;Ljava/lang/reflect/Constructor;)Ljava/lang/reflect/Constructor;");

	private static final Object REFLECT_FACTORY = GET_REFLECTION_FACTORY.invokeStatic();


	public static ConstructorBackend newConstructorForSerializationForGuest(Class type, ConstructorBackend constructor) {
		// The host constructor is unwrapped from the given backend before it is passed to the
		// factory together with type.
		Constructor newConstructor = NEW_CONSTRUCTOR_FOR_SERIALIZATION.invoke(REFLECT_FACTORY, new Object[]{type, constructor.getConstructor()});
		return new ConstructorBackend(constructor.getReflectBackend(), newConstructor, null);
	}
}
