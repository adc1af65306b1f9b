/*
 * A deserial rule whose action check turns a blocking decision into a thrown IOException. It also
 * logs the byte-read and invocation limit events with fixed CEF extension values built from
 * DeserialAccessController's limits. DeserialBackend looks up instances by parameter and calls the
 * package-private log methods before isAllowed.
 */
package valvirel.core.jaf.deserial;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleType;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.logging.Metadata;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public class DeserialRule extends Rule {

    static final String JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL = "java.io.ObjectInputStream.read()";
	/**
	 * These values are built once at class load, which also loads DeserialAccessController, so the
	 * logged limits are the ones it computed at that time.
	 */
	private static final CefExtensionValue INVOCATIONS_LIMIT_CEF_VALUE = new CefExtensionValue("limit", Integer.toString(DeserialAccessController.getMaxInvocationsLimit()));
	private static final CefExtensionValue DOS_ABUSE_REASON_CEF_VALUE = new CefExtensionValue("reason", "CWE-400: Uncontrolled CPU consumption via API abuse");
	private static final CefExtensionValue BYTES_LIMIT_CEF_VALUE = new CefExtensionValue("bytesLimit", Long.toString(DeserialAccessController.getMaxBytesLimit()));
    private static final CefExtensionValue OBJECT_INPUT_STREAM_READ_CEF_VALUE = new CefExtensionValue("methodName", "java.io.ObjectInputStream.read()");

	public DeserialRule(RuleType type, String parameter, Action action, ArmrActionableRule armrRule) {
		super(type, parameter, action, armrRule);
	}

	@Override
	public boolean isAllowed() {
		if (!super.isAllowed()) {
	    	// throwException raises the checked IOException although isAllowed does not declare
	    	// it, so deserialization code sees a read failure; a blocking action therefore never
	    	// yields false.
	    	UnsafeUtils.throwException(new IOException());
		}
		return true;
	}

    void logMaxBytesReadEvent(long totalBytesRead) {
        // Logs under the ObjectInputStream.read() symbol with the configured byte limit, the
        // method name and the actual byte count.
        super.logEvent(JAVA_IO_OBJECT_INPUT_STREAM_SYMBOL, Metadata.EMPTY,
                BYTES_LIMIT_CEF_VALUE,
                OBJECT_INPUT_STREAM_READ_CEF_VALUE,
                new CefExtensionValue("bytesRead", Long.toString(totalBytesRead)));
    }

    /**
     * The offending signature serves both as the event info and as the methodName value, with the
     * invocation limit and the CWE-400 reason attached.
     */
    void logInvocationsLimitEvent(String methodSignature) {
		super.logEvent(methodSignature, Metadata.EMPTY,
				INVOCATIONS_LIMIT_CEF_VALUE,
				DOS_ABUSE_REASON_CEF_VALUE,
				new CefExtensionValue("methodName", methodSignature)
		);
	}

	/**
	 * Passes the call unchanged to Rule.logEvent; DeserialBackend calls it for the "system" rule.
	 */
	@Override
	public void logEvent(String eventInfo, Metadata additionalMetaData, CefExtensionValue ... additionalCefValues) {
		super.logEvent(eventInfo, additionalMetaData, additionalCefValues);
	}
}
