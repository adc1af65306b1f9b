/*
 * Reports the user name, user id, group id and list of group ids by calling the getters of the
 * host LinuxSystem class through MethodAccess handles. Each handle is a static built from a
 * self-test category and a "Class.method(descriptor)" string. Every backend object builds its own
 * LinuxSystem instance through ConstructorAccess and calls the getters on it.
 */
package valvirel.host.com.ibm.security.auth.module;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class LinuxSystemBackend {
	private static final ConstructorAccess LINUX_SYSTEM_CONSTRUCTOR =
		new ConstructorAccess(BuiltInSelfTest.CRYPTO, "com/ibm/security/auth/module/LinuxSystem.<init>()V");
	private static final MethodAccess GET_USERNAME =
		new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/security/auth/module/LinuxSystem.getUsername()Ljava/lang/String;");
	private static final MethodAccess GET_UID =
		new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/security/auth/module/LinuxSystem.getUid()J");
	private static final MethodAccess GET_GID =
		new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/security/auth/module/LinuxSystem.getGid()J");
	private static final MethodAccess GET_GROUPS =
		new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/security/auth/module/LinuxSystem.getGroups()[J");

	/**
	 * Built when the backend object is constructed. All four getters below read from this one
	 * instance, and each backend object owns a separate one.
	 */
	private Object linuxSystem = LINUX_SYSTEM_CONSTRUCTOR.newInstance();

	public String getUsername() {
		return GET_USERNAME.invokeString(linuxSystem);
	}

	public long getUid() {
		return GET_UID.invokeLong(linuxSystem);
	}

	public long getGid() {
		return GET_GID.invokeLong(linuxSystem);
	}

	public long[] getGroups() {
		// invoke returns Object, so the value is cast to long[] to match the [J return type in the
		// GET_GROUPS descriptor.
		return (long[])GET_GROUPS.invoke(linuxSystem);
	}
}
