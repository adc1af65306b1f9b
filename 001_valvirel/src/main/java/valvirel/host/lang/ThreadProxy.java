package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

/**
 * Simple interface to give &lt;host&gt; code a reference to &lt;guest&gt; thread code.
 */
@Inaccessible
public interface ThreadProxy {

    /**
     * Runs the guest thread body; ThreadBackend.run catches whatever it throws.
     */
    public void invokeRun() throws Throwable;

}
