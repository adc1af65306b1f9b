package valvirel.core.access;

import java.io.IOException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

public class ServletAccess extends Access {
	@KeepClassMember
	private static ServletAccess access;

	public static void install(ServletAccess access) {
		checkInstall(ServletAccess.access, access);
		ServletAccess.access = access;
	}

	public static ServletAccess get() { return access; }

	final MegamorphicMethod service = new MegamorphicMethod(
			BuiltInSelfTest.SERVLET,
			ServletAccess.class,
			"javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");

	/**
	 * A ServletException of the servlet passes through undeclared.
	 */
	public void service(Object servlet, Object request, Object response) throws IOException {
		service.invoke(servlet, request, response);
	}
}
