package valvirel.core;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Reports misuse of the agent's singletons: reading one that was never installed, or installing
 * one twice. When the given self test is enabled it halts the VM with its report; otherwise the
 * misuse is thrown to the caller.
 */
public final class SingletonGuard {

    private SingletonGuard() {
    }

    public static void onNeverInitialized(BuiltInSelfTest test, String message) {
        throw test.failIfEnabled(message);
    }

    public static void onAttemptToSetAgain(BuiltInSelfTest test, String message) {
        throw test.failIfEnabled(message);
    }

    public static void onAttemptToSetAgain(String message) {
        throw new IllegalStateException(message);
    }
}
