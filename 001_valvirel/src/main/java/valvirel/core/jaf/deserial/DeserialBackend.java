/*
 * Tracks, per thread, whether object deserialization is under way and enforces the "dos" and
 * "system" deserial rules while it is. Callers bracket deserialization with boundaryEntered and
 * boundaryExited. These keep a nesting counter in the current ThreadEvent and end the event when
 * the counter drops back to zero. Inside that event, hashCodeInvoked counts calls and checks them
 * against the invocation limit, and checkSystemAccess applies the system rule. Privileges can be
 * paused per event, and a flag-supplied list of substrings exempts matching signatures from both
 * checks.
 */
package valvirel.core.jaf.deserial;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.logging.CefExtensionValue;
import valvirel.core.logging.Metadata;

@Inaccessible
public class DeserialBackend {

    @KeepClassMember
    public static boolean DISABLED = !SecureModules.DESERIAL.isEnabled();
    /**
     * These are keys into the current ThreadEvent's state. ATTACK_FOUND stores itself as a marker,
     * the two counter keys hold AtomicIntegers, and DE_ESCALATION_PAUSED holds a set of
     * signatures.
     */
    static final String ATTACK_FOUND = "ATTACK_FOUND";
    private static final String DE_ESCALATION_PAUSED = "DE_ESCALATION_PAUSED";
    static final String HASH_CODE_INVOCATIONS = "HASH_CODE_INVOCATIONS";
    static final String DESERIAL_EVENT_KEY = "DESERIAL_EVENT_KEY";
    private static final boolean SELF_TEST;
    private static final boolean DEBUG;
    private static final String[] ALLOWED_PRIVILEGES_SEQUENCES;
    static DeserialBackend instance;
    final ThreadEventCache EVENTS;

    static {
        // When set, boundary exits and activity checks also verify that the boundary counter is
        // consistent.
        SELF_TEST = BuiltInSelfTest.DE_ESCALATION.isEnabled() || BuildInfo.isDebugBuild();
        DEBUG = BuildInfo.isDebugBuild();
        ALLOWED_PRIVILEGES_SEQUENCES = Flag.getArrayValue("com.obnonex.AllowDeserialPrivileges");
    }

    /**
     * Lazily creates the one shared instance under the class lock; all callers then share its
     * ThreadEventCache.
     */
    public static synchronized DeserialBackend getBackend() {
        if (instance == null) {
            instance = new DeserialBackend();
        }
        return instance;
    }

    protected DeserialBackend() {
        EVENTS = new ThreadEventCache();
    }

    private Rule getRule(String parameter) {
        return RuleSet.getTypedRule(RuleType.DESERIAL_HARDEN, parameter);
    }

    private static DeserialRuleSet getDeserialRuleSet() {
        return (DeserialRuleSet) RuleSet.getJvcRuleSet(RuleType.DESERIAL_HARDEN);
    }

    public boolean isRuleEnabled() {
        if (DISABLED) {
            return false;
        }
        // Enabled as soon as at least one deserial rule is configured.
        return !getDeserialRuleSet().isEmpty();
    }

    public boolean isSystemRuleEnabled() {
        if (DISABLED) {
            return false;
        }
        return getDeserialRuleSet().isSystemProtectionEnabled();
    }

    public boolean isDoSRuleEnabled() {
        if (DISABLED) {
            return false;
        }
        return getDeserialRuleSet().isDosProtectionEnabled();
    }

    @SuppressWarnings("unchecked") private HashSet<String> getPausedPrivileges(ThreadEvent event) {
        return (HashSet<String>) event.getState(DE_ESCALATION_PAUSED);
    }

    private void setPausedPrivileges(ThreadEvent event, HashSet<String> privileges) {
        event.setState(DE_ESCALATION_PAUSED, privileges);
    }

    /**
     * A privilege counts as paused only inside the current thread event and only if
     * pauseDeEscalation added it there.
     */
    private boolean isDeEscalationPaused(String privilege) {
        if (DISABLED) {
            return false;
        }
        ThreadEvent event = EVENTS.getCurrentEvent();
        if (event == null) {
            return false;
        }
        HashSet<String> privileges = getPausedPrivileges(event);
        if (privileges == null) {
            return false;
        }
        return privileges.contains(privilege);
    }

    public void pauseDeEscalation(String deserialPrivilege) {
        if (DISABLED) {
            return;
        }
        ThreadEvent event = EVENTS.getCurrentEvent();
        if (event == null) {
            return;
        }
        HashSet<String> pausedPrivileges = getPausedPrivileges(event);
        // The set is created on the first pause and stored back into the event; without a current
        // event the pause is dropped.
        if (pausedPrivileges == null) {
            pausedPrivileges = new HashSet<String>();
        }
        pausedPrivileges.add(deserialPrivilege);
        setPausedPrivileges(event, pausedPrivileges);
    }

    public void resumeDeEscalation(String deserialPrivilege) {
        if (DISABLED) {
            return;
        }
        ThreadEvent event = EVENTS.getCurrentEvent();
        if (event == null) {
            return;
        }
        HashSet<String> pausedPrivileges = getPausedPrivileges(event);
        // Resuming without an earlier pause fails the self-test when it is enabled and otherwise
        // does nothing.
        if (pausedPrivileges == null) {
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled("Invalid state. Cannot resume privilege without having paused privileges");
            return;
        }
        pausedPrivileges.remove(deserialPrivilege);
        setPausedPrivileges(event, pausedPrivileges);
    }

    /**
     * Logs that the maximum number of bytes read has been exceeded and applies the "dos" rule's action.
     * @param totalBytesRead
     * @return true if reading may continue; a blocking action throws an IOException instead
     */
    public boolean logAndApplyActionForMaxBytesRead(long totalBytesRead) {
        if (DISABLED) {
            return true;
        }

        // The rule is looked up by its "dos" parameter; DeserialRule.isAllowed returns true or
        // throws, so this method does not return false.
        DeserialRule deserialRule = (DeserialRule) getRule("dos");
        deserialRule.logMaxBytesReadEvent(totalBytesRead);
        return deserialRule.isAllowed();
    }

    public void hashCodeInvoked(String methodSignature) {
        if (DISABLED) {
            return;
        }
        if (!isDoSRuleEnabled()) {
            return;
        }

        // Counting runs only inside a deserialization boundary and stops once an attack is marked
        // for the event, so the limit event is logged at most once per event.
        if(!isObjectDeserializationActive())
            return;

        if (hasAttackBeenFound()) {
            return;
        }

        AtomicInteger count = getEventStateValue(HASH_CODE_INVOCATIONS);

        // The first call creates the counter at 1 without a check; later calls check the old count
        // and then increment it. With MAX_INVOCATIONS at 100000, call k checks k-1, so the check
        // first fails on call 100002.
        if (count == null) {
            createMethodInvokedCounter(HASH_CODE_INVOCATIONS);
        }
        else {
            checkAccess(count.get(), methodSignature);

            count.incrementAndGet();
        }
    }

    public boolean hasAttackBeenFound() {
        if (DISABLED) {
            return false;
        }

        ThreadEvent currentEvent = this.EVENTS.getCurrentEvent();

        if (currentEvent == null) {
            return false;
        }

        Object attackFound = currentEvent.getState(ATTACK_FOUND);

        return attackFound != null;
    }

    void attackFound() {
        ThreadEvent currentEvent = this.EVENTS.getCurrentEvent();

        if (currentEvent != null) {
            currentEvent.setState(ATTACK_FOUND, ATTACK_FOUND);
        }
    }

    boolean checkAccess(int callCount, String methodSignature) {
        // Whitelisted signatures and paused privileges bypass the limit entirely.
        if (isWhiteListedPrivilege(ALLOWED_PRIVILEGES_SEQUENCES, methodSignature)) {
            return true;
        }
        if (!isDeEscalationPaused(methodSignature)) {
            if (!DeserialAccessController.isMethodInvocationAllowed(callCount)) {
                DeserialRule deserialRule = (DeserialRule) getRule("dos");

                deserialRule.logInvocationsLimitEvent(methodSignature);

                boolean allowed = deserialRule.isAllowed();

                // The attack is marked only when the action lets reading go on; a blocking action
                // has already thrown from isAllowed.
                if (allowed == true) {
                    attackFound();
                }
                return allowed;
            }
        }
        return true;
    }

    void createMethodInvokedCounter(String methodInvocation) {
        ThreadEvent currentEvent = this.EVENTS.getCurrentEvent();

        // This needs a current event; hashCodeInvoked reaches it only after
        // isObjectDeserializationActive has confirmed one.
        currentEvent.setState(methodInvocation, new AtomicInteger(1));
    }

    public void boundaryEntered() {
        if (DISABLED) {
            return;
        }

        ThreadEvent currentEvent = this.EVENTS.getCurrentEvent();

        AtomicInteger count = null;

        // The outermost boundary starts the thread event with a counter at 0, and nested
        // boundaries reuse that counter, so two nested entries leave it at 2.
        if (currentEvent == null) {
            currentEvent = this.EVENTS.startEvent();

            count = new AtomicInteger(0);

            currentEvent.setState(DESERIAL_EVENT_KEY, count);
        }
        else {
            count = getEventStateValue(DESERIAL_EVENT_KEY);
        }

        count.incrementAndGet();
    }

    public void boundaryExited() {
        if (DISABLED) {
            return;
        }

        if (SELF_TEST) {
            checkInvalidState();
        }

        AtomicInteger count = getEventStateValue(DESERIAL_EVENT_KEY);

        if (count == null) {
            return;
        }

        // Only the exit that brings the counter back to 0 ends the thread event that holds this
        // deserialization's state.
        if (count.decrementAndGet() == 0) {
            this.terminateState();
        }
    }

    public boolean isObjectDeserializationActive() {
        if (DISABLED) {
            return false;
        }
        ThreadEvent currentEvent = this.EVENTS.getCurrentEvent();

        // Active means an event exists and carries the boundary counter; an event without that key
        // does not count.
        boolean active = currentEvent != null && getEventStateValue(DESERIAL_EVENT_KEY) != null;

        if (active) {
            if (SELF_TEST) { checkInvalidState(); }
        }

        return active;
    }

    AtomicInteger getEventStateValue(String key) {
        ThreadEvent currentEvent = this.EVENTS.getCurrentEvent();

        if (currentEvent == null) {
            return null;
        }

        return (AtomicInteger)currentEvent.getState(key);
    }

    /**
     * A missing or non-positive counter means enter and exit calls are unbalanced; this is
     * reported through the self-test and a VM assertion.
     */
    private void checkInvalidState(AtomicInteger count) {
        if (count == null || count.get() <= 0) {
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled("invalid state");

            VMLog.__assert(false, "DESERIAL: isDeserializationActive() called" +
                    " with a ThreadEvent but without an AtomicInteger (or zero boundaries).");
        }
    }

    void checkInvalidState() {
        checkInvalidState(getEventStateValue(DESERIAL_EVENT_KEY));
    }

	/**
	 * Called only after the counter reached 0, so a current event is present.
	 */
	void terminateState() {
		ThreadEvent currentEvent = this.EVENTS.getCurrentEvent();

		currentEvent.endEvent();
	}

	public boolean checkSystemAccess(String methodSignature) {
		if (DISABLED) {
			return true;
		}

		// Rule, pause and whitelist checks come first, then the activity check, so calls made
		// outside deserialization pass. Marking the attack also stops any further hash-code
		// counting in this event.
		if (isSystemRuleEnabled() && !isDeEscalationPaused(methodSignature) && !isWhiteListedPrivilege(ALLOWED_PRIVILEGES_SEQUENCES, methodSignature)) {
			if (isObjectDeserializationActive()) {
				attackFound();

				DeserialRule deserialRule = (DeserialRule) getRule("system");
				deserialRule.logEvent(methodSignature, Metadata.EMPTY, new CefExtensionValue("methodName", methodSignature));
				return deserialRule.isAllowed();
			}
		}

		return true;
	}

	/**
	 * Matches by substring, so an entry "Foo.bar" exempts "x.Foo.bar(int)". Empty entries are
	 * skipped, so they cannot match every signature.
	 */
	static boolean isWhiteListedPrivilege(String[] ALLOWED_PRIVILEGES_SEQUENCES, String methodSignature) {
		if (ALLOWED_PRIVILEGES_SEQUENCES.length == 0) {
			return false;
		}

		for (String allowedSequence : ALLOWED_PRIVILEGES_SEQUENCES) {
			if (allowedSequence.length() > 0 && methodSignature.contains(allowedSequence)) {
				if (DEBUG) {
					VMLog.debug(LogCategory.DESERIAL, "Privilege whitelisted: " + methodSignature + "(whitelist: " + allowedSequence + ")");
				}

				return true;
			}
		}
		return false;
	}
}
