package valvirel.host.lang.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.core.utils.ReflectionUtils;

/**
 * Guest-visible versions of Class.getMethod and Class.getMethods. Every method that
 * GuestReflectionFilter.filterMethod rejects is dropped before any lookup or merge happens.
 */
final class PublicMethodGettersForGuest {

	// Algorithm for searching public methods, following java.lang.Class:
	// Only public methods count for the result.

	// 0. Remove methods rejected by GuestReflectionFilter
	// 1. Iterate <clazz> declared methods to find one matching the name and parameters
	//      1.1 If found, return it.
	// 2. Visit <clazz> superclasses, if clazz is not an interface.
	//      2.1 If found, return it.
	// 3. Visit <clazz> interfaces
	//      3.1 If found, remember as a candidate
	// 	       (if more than one is found, the most specific default method wins)

	// Compute the method array at the time the methods are added
	// * add in the derived class
	// * for each super class:
	//   * add only the methods that are not overridden in the derived class
	// * add interfaces (each from a different branch)

	private static boolean arrayContentsEq(Object[] a1, Object[] a2) {
		// A null array and an empty array count as equal, so a null parameterTypes matches a
		// no-argument method. Elements are compared by identity.
		if (a1 == null)
			return a2 == null || a2.length == 0;
		if (a2 == null)
			return a1.length == 0;
		if (a1.length != a2.length)
			return false;
		for (int i = 0; i < a1.length; i++) {
			if (a1[i] != a2[i])
				return false;
		}
		return true;
	}

	// Returns the matching method with the most specific return type
	private static Method searchMethods(Class clazz, Method[] methods, String name, Class<?>[] parameterTypes) {
		Method res = null;
		String internedName = name.intern();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			// Names are compared by reference against the interned name. A later match replaces
			// res only when its return type is the same as or narrower than the current one, so
			// among same-signature matches the most specific return type wins.
			if (m.getName() == internedName && arrayContentsEq(parameterTypes, m.getParameterTypes())
					&& (res == null || res.getReturnType().isAssignableFrom(m.getReturnType())) // there is none that is
																																											// more specific
					&& GuestReflectionFilter.filterMethod(m) != null) // its state does not prohibit it
				res = m;
		}
		return res;
	}

	/**
	 * Guest-visible counterpart of {@code java.lang.Class.getMethod}.
	 */
	public static Method getMethodForGuest(Class clazz, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
		return getMethod0(clazz, name, parameterTypes, true);
	}

	/**
	 * Guest-visible counterpart of {@code java.lang.Class.getMethods}.
	 */
	public static Method[] getMethodsForGuest(Class clazz) {
		return privateGetPublicMethods(clazz);
	}

	/**
	 * Recurse over a Class tree collecting all the public methods.
	 *
	 * in jdk, see java.lang.Class.privateGetPublicMethods
	 *
	 * @return the public methods of clazz, including inherited ones
	 */
	private static Method[] privateGetPublicMethods(Class clazz) {
		MethodArray methodsArray = new MethodArray();
		{
			Method[] tmp;
			tmp = privateGetDeclaredMethods(clazz, true);
			methodsArray.addAll(tmp);
		}
		MethodArray interfacesArray = new MethodArray();

		// Include data from inherited interfaces
		Class[] interfaces = clazz.getInterfaces();
		for (Class intf : interfaces) {
			Method[] intfMethods = privateGetPublicMethods(intf);
			interfacesArray.addInterfaceMethods(intfMethods);
		}

		// Only include data from superclasses if this clazz is a class
		if (!clazz.isInterface()) {
			Class superClass = clazz.getSuperclass();

			if (superClass != null) {
				MethodArray inheritedMethods = new MethodArray();

				inheritedMethods.addAll(privateGetPublicMethods(superClass));
				// Only a concrete superclass method hides an interface method. Abstract or default
				// inherited methods leave the interface version in place for removeLessSpecifics
				// to judge.
				for (int i = 0; i < inheritedMethods.length(); i++) {
					Method inheritedMethod = inheritedMethods.get(i);
					// A concrete superclass method hides the same interface method
					if ((inheritedMethod != null) && (!Modifier.isAbstract(inheritedMethod.getModifiers()) && !ReflectionUtils.isDefaultMethod(inheritedMethod)) ) {
						interfacesArray.removeByNameAndDescriptor(inheritedMethod);
					}
				}

				// Remaining methods from superclass
				inheritedMethods.addAll(interfacesArray);
				// The merged list keeps superclass methods ahead of interface methods.
				interfacesArray = inheritedMethods;
			}
		}


		// The match includes the return type, so a declared method with a different return type
		// leaves the inherited one in place.
		for (int i = 0; i < methodsArray.length(); i++) {
			Method m = methodsArray.get(i);

			// Methods declared by the class itself take precedence over inherited ones
			interfacesArray.removeByNameAndDescriptor(m);
		}
		methodsArray.addAllIfNotPresent(interfacesArray);
		// Drops methods overridden by a default method of a more derived interface. This does
		// nothing when no default methods were added.
		methodsArray.removeLessSpecifics();

		// Removals leave null slots, and compaction removes them so the returned array holds no
		// nulls.
		methodsArray.compactAndTrim();
		return methodsArray.getArray();
	}

	private static Method getMethod0(Class clazz, String name, Class<?>[] parameterTypes, boolean includeStatic) {
		// The capacity doubles on demand, so 2 is only a starting size.
		MethodArray interfaceCandidates = new MethodArray(2);
		Method res = privateGetMethodRecursive(clazz, name, parameterTypes, includeStatic, interfaceCandidates);
		if (res != null)
			return res;
		// Not found on class or superclass
		// Left with method from interfaces, which are either abstract or default
		// If multiple default methods are available, choose the most specific.
		interfaceCandidates.removeLessSpecifics();
		// Returns null when no interface supplied a candidate.
		return interfaceCandidates.getFirst();
	}

	private static Method privateGetMethodRecursive(Class clazz, String name, Class<?>[] parameterTypes, boolean includeStatic, MethodArray interfaceCandidates) {

		// 1. Search declared methods of this class
		Method[] methods = privateGetDeclaredMethods(clazz, true);
		Method res;
		// A static match is accepted only when includeStatic is set. Otherwise the search
		// continues upward.
		if ((res = searchMethods(clazz,
				methods,
				name,
				parameterTypes)) != null
				&& (includeStatic || !Modifier.isStatic(res.getModifiers())))
			return res;
		// 1.1 If found, return it.


		if (!clazz.isInterface()) {

			Class superClass;
			// 2. Search superclass's methods
			if ((superClass = clazz.getSuperclass()) != null) {
				// Superclass lookups include static methods. Interface lookups pass false because
				// static interface methods are not inherited.
				if ((res = getMethod0(superClass, name, parameterTypes, true)) != null)
					return res;
			}
			// 2.1 If found, return it.
		}

		// 3. Search interfaces' methods
		Class[] interfaces = clazz.getInterfaces();
		for (Class interf : interfaces) {
			// Search recursively, excluding static, as they cannot be inherited
			if ((res = getMethod0(interf, name, parameterTypes, false)) != null) {
				// 3.1 If found, remember it.
				interfaceCandidates.add(res);
			}
		}
		// Did not find a matching method yet
		return null;
	}

	private static Method[] privateGetDeclaredMethods(Class clazz, boolean publicOnly) {
		Method[] res;
		boolean usePublicList;
		try {
			res = clazz.getDeclaredMethods();
			usePublicList = false;
		} catch (NoClassDefFoundError ex) { // a parameter or return type could not be resolved
			// The fallback runs only for public-only lookups, because getMethods() yields only
			// public methods and would silently lose non-public ones.
			if (!publicOnly)
				throw ex;
			res = clazz.getMethods();
			// getMethods() also returns inherited methods, which are filtered out below
			usePublicList = true;
		}

		int resposition = 0;
		for (int methodposition = 0; methodposition < res.length; methodposition++) {
			Method m = res[methodposition];
			// In fallback mode, inherited methods are dropped by requiring clazz itself to be the
			// declaring class. Survivors are packed in place at the front of res.
			if ((!usePublicList || m.getDeclaringClass() == clazz) && (!publicOnly || Modifier.isPublic(m.getModifiers())) // is public
					&& GuestReflectionFilter.filterMethod(m) != null) // its state does not prohibit it
				res[resposition++] = m;
		}
		if (resposition < res.length)
			res = Arrays.copyOf(res, resposition);
		return res;
	}


	/**
	 * A growable array whose removed entries become null holes. length counts every slot used,
	 * holes included.
	 */
	static class MethodArray {
		private Method[] methods;
		private int length;
		private int defaults;

		MethodArray() {
			this(20);
		}

		MethodArray(int initialSize) {
			// Capacity doubles on growth, so a size of 0 would never grow. For example, 2 grows to
			// 4, then 8.
			if (initialSize < 2) throw new IllegalArgumentException("Size should be 2 or more");
			this.methods = new Method[initialSize];
			this.length = 0;
			this.defaults = 0;
		}

		boolean hasDefaults() {
			return defaults != 0;
		}

		void add(Method method) {
			if (length == methods.length) methods = Arrays.copyOf(methods, 2 * methods.length);
			methods[length++] = method;
			// defaults tracks the live default methods so that removeLessSpecifics can return
			// early when there are none.
			if (method != null && ReflectionUtils.isDefaultMethod(method)) defaults++;
		}

		void addAll(Method[] methods) {
			for (int i = 0; i < methods.length; i++) add(methods[i]);
		}

		void addAll(MethodArray methodArray) {
			for (int i = 0; i < methodArray.length(); i++) {
				this.add(methodArray.get(i));
			}
		}

		void addIfNotPresent(Method method) {
			for (int i = 0; i < length; i++) {
				Method candidate = methods[i];
				// Method.equals compares declaring class, name, parameter types and return type.
				// The same signature from two different declaring classes is therefore kept twice.
				if (candidate == method || (candidate != null && candidate.equals(method))) {
					return;
				}
			}

			add(method);
		}

		void addAllIfNotPresent(MethodArray methodArray) {
			for (int i = 0; i < methodArray.length(); i++) {
				Method method = methodArray.get(i);
				if (method != null) {
					addIfNotPresent(method);
				}
			}
		}

		void addInterfaceMethods(Method[] methods) {
			for (Method m : methods) {
				// Static interface methods are not inherited, so they never enter the list.
				if (Modifier.isStatic(m.getModifiers())) continue; // not interested in static methods
				add(m);
			}
		}

		int length() {
			return this.length;
		}

		Method get(int index) {
			return methods[index];
		}

		Method getFirst() {
			for (Method m : methods) if (m != null) return m;
			return null;
		}

		void removeByNameAndDescriptor(Method keyMethod) {
			for (int i = 0; i < length; i++) {
				Method m = methods[i];
				// remove only nulls the slot, so indices stay stable while the loop runs.
				if (m != null && matchesNameAndDescriptor(m, keyMethod)) remove(i);
			}
		}

		private void remove(int i) {
			if (methods[i] != null && ReflectionUtils.isDefaultMethod(methods[i])) defaults--;
			methods[i] = null;
		}

		private boolean matchesNameAndDescriptor(Method m, Method keyMethod) {
			return m.getReturnType() == keyMethod.getReturnType()
					&& m.getName() == keyMethod.getName()
					&& arrayContentsEq(m.getParameterTypes(), keyMethod.getParameterTypes());
		}

		void compactAndTrim() {
			int newPos = 0;
			for (int i = 0; i < length; i++) {
				Method m = methods[i];
				if (m != null) {
					if (i != newPos) methods[newPos] = m;
					newPos++;
				}
			}
			if (newPos != methods.length) methods = Arrays.copyOf(methods, newPos);
		}

		void removeLessSpecifics() {
			if (!hasDefaults()) return; // nothing to do without default methods
			for (int i = 0; i < length; i++) {
				Method elem = get(i);
				if (elem == null || !ReflectionUtils.isDefaultMethod(elem)) continue;
				// there is a default method -> remove less specific

				for (int j = 0; j < length; j++) {
					if (i == j) continue;
					Method candidate = get(j);
					if (candidate != null && matchesNameAndDescriptor(elem, candidate)) {
						// possibly less specific overload
						if (hasMoreSpecificClass(elem, candidate)) remove(j);
					}
				}
			}
		}

		Method[] getArray() {
			return methods;
		}

		/**
		 * True only when candidate's declaring class is a strict supertype of elem's. For example,
		 * with I2 extends I1, a default I2.m removes I1.m, but not the reverse.
		 */
		static boolean hasMoreSpecificClass(Method elem, Method candidate) {
			Class<?> elemDeclaringClass = elem.getDeclaringClass();
			Class<?> candidateDeclaringClass = candidate.getDeclaringClass();
			return elemDeclaringClass != candidateDeclaringClass && candidateDeclaringClass.isAssignableFrom(elemDeclaringClass);
		}
	}
}
