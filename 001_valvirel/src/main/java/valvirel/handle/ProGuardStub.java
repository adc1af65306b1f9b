/*
 * Empty final class whose private constructor always throws, so it cannot be instantiated.
 */
package valvirel.handle;

public final class ProGuardStub {
	private ProGuardStub() { throw new UnsupportedOperationException(); }
}
