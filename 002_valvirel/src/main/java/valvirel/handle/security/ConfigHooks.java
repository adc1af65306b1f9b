/*
 * Replaces methods of the Kerberos Config class with static hooks that forward to a ConfigBackend.
 * The backend lives in the hook tag's reference, created on first use, so all hooks sharing a tag
 * share one backend; the Config object passed as th is never read. Each hook is limited to the JRE
 * versions whose Config has that signature: Java 8 takes key paths as varargs, while Java 4 to 7
 * take one or two strings. Both boolean lookups go to the same backend method, the older one
 * wrapping its key in an array. The IBM hook calls a static backend method and ignores the tag.
 */
package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.security.ConfigBackend;

@Inaccessible
public final class ConfigHooks {
	/**
	 * Throwing here means the class can't be instantiated even through reflection; only its static
	 * hooks are used.
	 */
	private ConfigHooks() {
		throw new UnsupportedOperationException("Instances not allowed");
	}
	
	/**
	 * Reads the backend from the tag and, if none is stored yet, creates one and stores it so
	 * later calls with this tag reuse it.
	 */
	private static ConfigBackend getBackend(Tag tag) {
		ConfigBackend be = (ConfigBackend)tag.reference;
		if (be == null) {
			be = new ConfigBackend();
			tag.reference = be;
		}
		return be;
	}

	@MethodHookFor(
			method = "sun/security/krb5/Config.<init>()V",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void init(Tag tag, Object th) throws Exception {
		// Constructing a Config only tells the backend to set up a new instance; any exception it
		// throws reaches the constructor's caller.
		getBackend(tag).newInstance();
	}

	/**
	 * Java 8 form: the varargs key path is passed to the backend unchanged, as is the array in
	 * getAll and exists below.
	 */
	@MethodHookFor(
			method = "sun/security/krb5/Config.get([Ljava/lang/String;)Ljava/lang/String;",
			jre = JREInfo.ORACLE_8,
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String get(Tag tag, Object th, String...config) {
		return getBackend(tag).get(config);
	}
	
	@MethodHookFor(
			method = "sun/security/krb5/Config.getAll([Ljava/lang/String;)Ljava/lang/String;",
			jre = JREInfo.ORACLE_8,
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getAll(Tag tag, Object th, String...configs) {
		return getBackend(tag).getAll(configs);
	}
	
	/**
	 * Java 8's getBooleanValue is routed to the backend's getDefaultBooleanValue, shared with the
	 * older one-key hook further down.
	 */
	@MethodHookFor(
			method = "sun/security/krb5/Config.getBooleanValue([Ljava/lang/String;)Z",
			jre = JREInfo.ORACLE_8,
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static boolean getDefaultBooleanValue(Tag tag, Object th, String...configs) {
		return getBackend(tag).getDefaultBooleanValue(configs);
	}

	/**
	 * Java 4 to 7 form taking a single key; the two-string overload below passes a key and sub-key
	 * separately.
	 */
	@MethodHookFor(
			method = "sun/security/krb5/Config.getDefault(Ljava/lang/String;)Ljava/lang/String;",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getDefault(Tag tag, Object th, String config) {
		return getBackend(tag).getDefault(config);
	}
	
	@MethodHookFor(
			method = "sun/security/krb5/Config.getDefault(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getDefault(Tag tag, Object th, String key,
			String subKey) {
		return getBackend(tag).getDefault(key, subKey);
	}

	@MethodHookFor(
			method = "sun/security/krb5/Config.getDefaultBooleanValue(Ljava/lang/String;)Z",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7},
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static boolean getDefaultBooleanValue(Tag tag, Object th,
			String key) {
		// Wrapping the single key in a one-element array lets this older signature reuse the
		// varargs backend method.
		return getBackend(tag).getDefaultBooleanValue(new String[] { key });
	}
	
	@MethodHookFor(
			method = "sun/security/krb5/Config.getDefaultRealm()Ljava/lang/String;",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getDefaultRealm(Tag tag, Object th) throws Exception {
		// Any exception from the backend, such as a failed realm lookup, propagates to the caller.
		return getBackend(tag).getDefaultRealm();
	}
	
	@MethodHookFor(
			method = "sun/security/krb5/Config.exists([Ljava/lang/String;)Z",
			jre = JREInfo.ORACLE_8,
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static boolean exists(Tag tag, Object th, String...configs) {
		return getBackend(tag).exists(configs);
	}

	@MethodHookFor(
			method = "sun/security/krb5/Config.listTable()V",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void listTable(Tag tag, Object th) {
		getBackend(tag).listTable();
	}
	
	@MethodHookFor(
			method = "sun/security/krb5/Config.getKDCList(Ljava/lang/String;)Ljava/lang/String;",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String getKDCList(Tag tag, Object th,
			String realm) throws Exception {
		// The realm string goes to the backend unchanged; its exceptions propagate.
		return getBackend(tag).getKDCList(realm);
	}
	
	@MethodHookFor(
			method = "sun/security/krb5/Config.toString()Ljava/lang/String;",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static String toString(Tag tag, Object th) {
		// Returns the backend's string form, not the Config object's.
		return getBackend(tag).toString();
	}
	
	/**
	 * No jre or os limits apply to this hook; it passes the flag through and needs no per-tag
	 * state.
	 */
	@MethodHookFor(method = "com/ibm/security/krb5/internal/Config.getWindowsDirectory(Z)Ljava/lang/String;")
	public static String getWindowsDirectory(Tag tag, Class<?> callerClass, boolean some) {
		return ConfigBackend.getWindowsDirectory(some);
	}
}
