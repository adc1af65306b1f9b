package valvirel.core.access;

import java.io.IOException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class FilterAccess extends Access {
	@KeepClassMember
	private static FilterAccess access;

	public static void install(FilterAccess access) {
		checkInstall(FilterAccess.access, access);
		FilterAccess.access = access;
	}

	public static FilterAccess get() { return access; }

	final MegamorphicMethod doFilter = new MegamorphicMethod(
			BuiltInSelfTest.SERVLET,
			FilterAccess.class,
			"javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;" +
					"Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V");

	/**
	 * A ServletException of the filter passes through undeclared.
	 */
	public void doFilter(Object filter, Object request, Object response, Object chain) throws IOException {
		doFilter.invoke(filter, request, response, chain);
	}
}
