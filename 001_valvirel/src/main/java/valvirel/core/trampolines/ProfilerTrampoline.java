package valvirel.core.trampolines;

/**
 * The profiler's trampoline. TrampolineLoader loads it into the boot loader right after
 * BootstrapTrampoline, before the jar scan; no injected code calls it in this build, so it
 * declares no entry points.
 */
public abstract class ProfilerTrampoline extends BootstrapTrampoline {

    protected ProfilerTrampoline() {
    }
}
