/*
 * Replaces Class reflection methods for guest code. It asks LunicoreInnerClassHelper first for
 * inner-class answers and falls back to the host Class method when the helper has none. Generic
 * reflection is built from a class's generic signature into a ClassRepository cached on its
 * ClassData, with a shared sentinel marking classes that have no signature. getCanonicalName
 * builds names recursively through array components and enclosing classes. The enum hooks either
 * reuse it for error messages or delegate to JavaLangAccessBackend.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lunicore.LunicoreInnerClassHelper;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.reflect.JavaLangAccessBackend;
import valvirel.unsafe.IntrinsicImpl;

import sun.reflect.generics.factory.CoreReflectionFactory;
import sun.reflect.generics.factory.GenericsFactory;
import sun.reflect.generics.repository.ClassRepository;
import sun.reflect.generics.scope.ClassScope;

@Inaccessible
public final class ClassHandleJava5Plus
{
	@IntrinsicImpl(alias = "java/lang/Class.isMemberClass()Z")
	public static boolean isMemberClass(Class thiz)
	{
		// A true answer from the helper is final; a false one falls through to the host query, so
		// either source can mark a class as a member.
		boolean result = LunicoreInnerClassHelper.isMemberClass(thiz);
		if(!result)
			result = thiz.isMemberClass();
		return result;
	}
	
	@IntrinsicImpl(alias = "java/lang/Class.getEnclosingClass()Ljava/lang/Class;")
	public static Class getEnclosingClass(Class thiz)
	{
		Class result = LunicoreInnerClassHelper.getEnclosingClass(thiz);
		if(result == null)
			result = thiz.getEnclosingClass();
		return result;
	}
	
	@IntrinsicImpl(alias = "java/lang/Class.getGenericInterfaces()[Ljava/lang/reflect/Type;")
	public static Type[] getGenericInterfaces(Class thiz)
	{
		ClassRepository info = getGenericInfo(thiz);
		// A null repository, from missing ClassData or a missing signature, falls back to the
		// plain interface list from ClassHandle.getInterfaces.
		return (info == null) ? ClassHandle.getInterfaces(thiz) : info.getSuperInterfaces();
	}
	
	@IntrinsicImpl(alias = "java/lang/Class.getSimpleName()Ljava/lang/String;")
	public static String getSimpleName(Class thiz)
	{
		String result = LunicoreInnerClassHelper.getSimpleName(thiz);
		if(result == null)
			result = thiz.getSimpleName();
		return result;
	}
	
	@IntrinsicImpl(alias = "java/lang/Class.getCanonicalName()Ljava/lang/String;")
	public static String getCanonicalName(Class thiz)
	{
		// Guest inner classes of Lunicore are named by the helper from their binary name and
		// bypass every rule below.
		if(LunicoreInnerClassHelper.isGuestInnerClassOfLunicore(thiz))
			return LunicoreInnerClassHelper.getCanonicalName(thiz, ClassHandle.getName(thiz));
		
		// Arrays recurse on the component type and append "[]". An element Outer.Inner gives
		// "Outer.Inner[]", and a null element name makes the whole result null.
		if(thiz.isArray())
		{
			String elementName = getCanonicalName(thiz.getComponentType());
			return (elementName != null)? (elementName + "[]") : null;
		}
		if(thiz.isLocalClass() || thiz.isAnonymousClass())
			return null;
		// Top-level classes use their binary name. Member classes join the enclosing canonical
		// name and the simple name with a dot, both taken through the hooked methods so that
		// helper answers apply at every nesting level.
		Class enclosingClass = getEnclosingClass(thiz);
		if(enclosingClass == null)
			return ClassHandle.getName(thiz);
		else
		{
			String enclosingName = getCanonicalName(enclosingClass);
			return (enclosingName == null)? null : (enclosingName + "." + getSimpleName(thiz));
		}
	}

	@IntrinsicImpl(alias = "java/lang/Class.getGenericSuperclass()Ljava/lang/reflect/Type;")
	public static Type getGenericSuperclass(Class thiz)
	{
		ClassRepository info = getGenericInfo(thiz);
		if(info == null)
			return thiz.getSuperclass();
		// Interfaces have no generic superclass.
		return (thiz.isInterface() ? null : info.getSuperclass());
	}
	
	
	@IntrinsicImpl(alias = "java/lang/reflect/GenericDeclaration.getTypeParameters()[Ljava/lang/reflect/TypeVariable;")
	public static TypeVariable[] GenericDeclaration_getTypeParameters(GenericDeclaration thiz)
	{
		// Class receivers go through the cached repository; other declarations such as methods use
		// their own getTypeParameters.
		if(thiz instanceof Class)
			return Class_getTypeParameters((Class)thiz);
		return thiz.getTypeParameters();
	}

	@IntrinsicImpl(alias = "java/lang/Class.getTypeParameters()[Ljava/lang/reflect/TypeVariable;")
	public static TypeVariable[] Class_getTypeParameters(Class thiz)
	{
		ClassRepository info = getGenericInfo(thiz);
		if(info != null)
			return info.getTypeParameters();
		else
			return new TypeVariable[0];
	}
	
	
	// Sentinel cached for classes without a generic signature.
	public static ClassRepository classRepositoryNONE;

	/**
	 * Creates the sentinel lazily from a minimal signature with no factory. It is only compared by
	 * identity and never returned to callers.
	 */
	private static void initializeClassRepositoryNONE()
	{
		if(classRepositoryNONE == null)
		{
			classRepositoryNONE = ClassRepository.make("Ljava/lang/Object;", null);
		}
	}
	
	private static String getGenericSignature0(Class c)
	{
		return ClassBackend.getGenericSignature(c);
	}
	
	private static GenericsFactory getFactory(Class c)
	{
		 return CoreReflectionFactory.make(c, ClassScope.make(c));
	}

	private static ClassRepository getGenericInfo(Class thiz)
	{
		// Null ClassData leaves nowhere to cache, so null is returned. Otherwise the first call
		// parses the signature once and stores either the repository or, when there is no
		// signature, the sentinel, so later calls skip parsing. The final comparison turns the
		// sentinel back into null.
		ClassData data = ReflectHandle.getClassData(thiz);
		initializeClassRepositoryNONE();
		if(data == null)
			return null;
		else
		{
			ClassRepository result = (ClassRepository)data.getGenericInfo();
			if(result == null)
			{
				String sig = getGenericSignature0(thiz);
				if(sig == null)
					result = classRepositoryNONE;
				else
					result = ClassRepository.make(sig, getFactory(thiz));
				data.setGenericInfo(result);
			}
			return (result != classRepositoryNONE ? result : null);
		}
	}
	
	
	@InvokeHookFor(method = "java/lang/Enum.valueOf(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Enum;")
	public static Enum Enum_valueOf(Class enumType, String name)
	{
		// Only a failed lookup's message is rebuilt, naming the type through the hooked canonical
		// name; other exceptions pass through unchanged.
		try
		{
			return Enum.valueOf(enumType, name);
		}
		catch(IllegalArgumentException e)
		{
			throw new IllegalArgumentException("No enum constant " + getCanonicalName(enumType) + "." + name);
		}
	}

	/**
	 * Registered only for the listed JREs; the Tag and receiver are ignored, and only klass is
	 * forwarded.
	 */
	@MethodHookFor(method = "java/lang/VMAccess.getEnumConstantsShared(Ljava/lang/Class;)[Ljava/lang/Enum;",
				   jre = { JREInfo.IBM_5, JREInfo.IBM_6 })
	public static Enum[] VMAccess_getEnumConstantsShared(Tag __, Object thiz, Class klass)
	{
		return getEnumConstantsShared(klass);
	}

	public static Enum[] getEnumConstantsShared(Class klass)
	{
		return JavaLangAccessBackend.getEnumConstantsShared(klass);
	}
}
