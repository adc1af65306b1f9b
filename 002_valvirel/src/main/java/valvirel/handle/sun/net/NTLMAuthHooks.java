/*
 * Replaces the Windows NTLM authentication sequence class of several Oracle JREs with an
 * NTLMAuthBackend. The three-string constructor hooks build a backend from username, password and
 * domain and store it in the Tag. The getAuthHeader and isComplete hooks cast that stored object
 * back and delegate to it. So a constructor hook must have run on the same Tag first; otherwise
 * tag.reference is null and the delegated call fails with a NullPointerException. The initFirst
 * hooks have empty bodies.
 */
package valvirel.handle.sun.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.net.NTLMAuthBackend;

@Inaccessible
public final class NTLMAuthHooks {
	
	/**
	 * Holds only static hooks; the throwing constructor also stops instantiation through
	 * reflection.
	 */
	private NTLMAuthHooks() {
		throw new UnsupportedOperationException("Instances not allowed");
	}
	
	/**
	 * The empty body turns the JRE class's first-time setup into a no-op; the three initFirst
	 * hooks differ only in the JRE method signature and versions they match.
	 */
	@MethodHookFor(
			method = "sun/net/www/protocol/http/NTLMAuthSequence.initFirst()V",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
			os = { OSInfo.WINDOWS })
	public static void initFirst(Tag tag, Class<?> cl) {
		// nop
	}

	@MethodHookFor(
			method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.initFirst()V",
			jre = JREInfo.ORACLE_7,
			os = OSInfo.WINDOWS)
	public static void initFirstJava7EarlyUpdates(Tag tag, Class<?> cl) {
		// nop
	}

	/**
	 * The Java 7/8 variant also receives a detected class argument, which is ignored too.
	 */
	@MethodHookFor(
			method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.initFirst(Ljava/lang/Class;)V",
			jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = OSInfo.WINDOWS)
	public static void initFirst(Tag tag, Class<?> thisClass, Class<?> detectedClass) {
		// nop
	}
	
	@MethodHookFor(
			method = "sun/net/www/protocol/http/NTLMAuthSequence.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
			os = { OSInfo.WINDOWS } 
	)
	public static void init(Tag tag, Object thisObject, 
			String username, String password, String domain) {
		// The guest object's own fields are not set; all later header and completion calls read
		// this backend from tag.reference instead.
		tag.reference = new NTLMAuthBackend(username, password, domain);
	}
	
	@MethodHookFor(
			method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
			jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.WINDOWS } 
	)
	public static void initJava7Plus(Tag tag, Object thisObject, 
			String username, String password, String domain) {
		tag.reference = new NTLMAuthBackend(username, password, domain);
	}
	
	@MethodHookFor(
			method = "sun/net/www/protocol/http/NTLMAuthSequence.getAuthHeader(Ljava/lang/String;)Ljava/lang/String;",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 },
			os = { OSInfo.WINDOWS } 
	)
	public static String getAuthHeader(Tag tag, Object thisObject, String input) {
		// The input string is handed to the backend unchanged, and the backend's return value is
		// the header string the JRE method returns.
		return ((NTLMAuthBackend) tag.reference).getAuthHeader(input);
	}

	@MethodHookFor(
			method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.getAuthHeader(Ljava/lang/String;)Ljava/lang/String;",
			jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.WINDOWS } 
	)
	public static String getAuthHeaderJava7Plus(Tag tag, Object thisObject, String input) {
		return ((NTLMAuthBackend) tag.reference).getAuthHeader(input);
	}

	/**
	 * Only the Java 7 and 8 class gets an isComplete hook; it reports whatever the backend
	 * decides.
	 */
	@MethodHookFor(
			method = "sun/net/www/protocol/http/ntlm/NTLMAuthSequence.isComplete()Z",
			jre = { JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = { OSInfo.WINDOWS } 
	)
	public static boolean isComplete(Tag tag, Object thisObject) {
		return ((NTLMAuthBackend) tag.reference).isComplete();
	}
}
