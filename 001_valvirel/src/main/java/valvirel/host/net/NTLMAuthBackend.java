/*
 * Drives one NTLM exchange through the JDK internal NTLMAuthSequence class, which is created and
 * called only through reflective handles. The constructor builds the sequence from credentials,
 * and callers then pass header strings to getAuthHeader and poll isComplete.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class NTLMAuthBackend
{
	/**
	 * The three String parameters in the descriptor receive user, domain and password in that
	 * order.
	 */
	private static ConstructorAccess ntlmAuthSequenceConstructor = new ConstructorAccess(
			BuiltInSelfTest.REFLECTION,
			"sun/net/www/protocol/http/ntlm/NTLMAuthSequence.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"
	);
	private static MethodAccess getAuthHeaderMethod = new MethodAccess(
			BuiltInSelfTest.REFLECTION,
			"sun/net/www/protocol/http/ntlm/NTLMAuthSequence.getAuthHeader(Ljava/lang/String;)Ljava/lang/String;"
	);
	private static MethodAccess isCompleteMethod = new MethodAccess(
			BuiltInSelfTest.REFLECTION,
			"sun/net/www/protocol/http/ntlm/NTLMAuthSequence.isComplete()Z"
	);

	/**
	 * The constructor creates this sequence, and every later call on this backend reuses it.
	 */
	private final Object ntlmAuthSequence;

	public NTLMAuthBackend(String user, String domain, String password)
	{
		ntlmAuthSequence = ntlmAuthSequenceConstructor.newInstance(user, domain, password);
	}

	public String getAuthHeader(String header)
	{
		return getAuthHeaderMethod.invokeString(ntlmAuthSequence, header);
	}

	public boolean isComplete()
	{
		return isCompleteMethod.invokeBoolean(ntlmAuthSequence);
	}
}
