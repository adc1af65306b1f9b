package valvirel.handle.sun.misc;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Handler of the JavaLangAccess proxy that SharedSecretsHooksJava5Plus installs. Calls of
 * JavaLangAccess methods are redirected to JavaLangAccessHooks at the call site, so the proxy only
 * stands in for the instance: a call that reaches it throws UnsupportedOperationException.
 */
@Inaccessible
final class JavaLangAccessInvocationHandler implements InvocationHandler {

	public Object invoke(Object proxy, Method method, Object[] args) {
		throw new UnsupportedOperationException("JavaLangAccess." + method.getName());
	}
}
