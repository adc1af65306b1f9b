/*
 * Sets up the taint trampoline: the constructor loads the hook definitions of four trampoline
 * classes through HookInfoFactory. toString is delegated to ToStringHooks. Hashing, capacity
 * growth and trimming are all rejected, each by reporting to the environment self-test when
 * enabled and then throwing UnsupportedOperationException.
 */
package valvirel.handle.tainting;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.HookInfoFactory;
import valvirel.core.tainting.CommonTaintTrampolineImpl;
import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.handle.lang.ToStringHooks;

public final class GuestTaintTrampolineImpl extends CommonTaintTrampolineImpl {

	public GuestTaintTrampolineImpl() {
		super(0, BuiltInSelfTest.TAINTING.isEnabled());
		// Runs after the super constructor returns; each new instance loads the same four hook
		// sets again.
		HookInfoFactory.loadHooks(TaintTrampoline.class);
		HookInfoFactory.loadHooks(FastStringTrampoline.class);
		HookInfoFactory.loadHooks(FastStringBufferTrampoline.class);
		HookInfoFactory.loadHooks(FastStringBuilderTrampoline.class);
	}

    @Override
	protected final String toStringImpl(Object self) {
		return ToStringHooks.toString(self);
	}

	/**
	 * Declared to return the exception so callers can write throw unsupported() and the compiler
	 * sees the method end there. It never returns normally, because it either fails in the
	 * self-test or throws itself.
	 */
	private static UnsupportedOperationException unsupported() {
		BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported by guest");
		throw new UnsupportedOperationException();
	}

	@Override
	protected int hashCodeImpl(String self) {
		throw unsupported();
	}

	@Override
	protected int taintedHashCode(String self, int hash) {
		throw unsupported();
	}

	@Override
	protected void expandCapacityImpl(Object self, char[] src, int cap) {
		throw unsupported();
	}

	@Override
	protected void expandCapacityImpl(Object self, byte[] src, byte coder1, int cap) {
		throw unsupported();
	}

	@Override
	protected void trimToSizeImpl(Object self) {
		throw unsupported();
	}
}
