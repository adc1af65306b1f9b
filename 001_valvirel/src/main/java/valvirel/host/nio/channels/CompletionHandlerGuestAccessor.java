/*
 * Callback contract: completed receives the result, failed the throwable, each with the
 * attachment.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

@Inaccessible
public abstract class CompletionHandlerGuestAccessor {

    public abstract void completed( Object result, Object attach );

    public abstract void failed( Throwable exc, Object attachment );
}
