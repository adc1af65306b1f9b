package valvirel.core.cache;

/**
 * Per-thread state an environment may attach to a thread (see Environment.getThreadState). The
 * agent environment does not keep one; thread event caches use thread locals instead.
 */
public class ThreadState {
}
