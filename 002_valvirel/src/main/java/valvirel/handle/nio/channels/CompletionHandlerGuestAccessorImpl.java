/*
 * Wraps a guest CompletionHandler so that each asynchronous result is turned into its
 * guest-visible form before the guest handler sees it. When accept checks are enabled, completed
 * treats the result as an accepted socket channel and asks the SecurityManager whether its remote
 * host and port may be accepted. A refused or unreadable connection is closed, and the error is
 * sent to failed instead of completed. When a caller context is stored, the check runs under that
 * context's permissions rather than the current stack's.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import valvirel.host.nio.channels.CompletionHandlerGuestAccessor;

/**
 * Specific to guest code accessor for CompletionHandler.
 **/
@Inaccessible
public class CompletionHandlerGuestAccessorImpl extends CompletionHandlerGuestAccessor {

    private CompletionHandler        guestHandler;
    /**
     * When true, completed runs doAcceptChecks on every result and so assumes each result converts
     * to an AsynchronousSocketChannel.
     */
    private boolean                  needsAcceptChecks = false;
    /**
     * May be null, in which case the accept check uses the permissions of the thread that delivers
     * the completion.
     */
    private AccessControlContext     callerContext;

    @SuppressWarnings("unused")
    protected CompletionHandlerGuestAccessorImpl(CompletionHandler handler) {
        // Plain delegation with no accept check and no caller context.
        this(handler, false, null);
    }

    protected CompletionHandlerGuestAccessorImpl(
            CompletionHandler guestHandler, boolean needsAcceptChecks,
            AccessControlContext callerContext)
    {
        // Rejected up front so completed and failed can call the handler without a null test.
        if (guestHandler == null) {
            throw new NullPointerException();
        }
        this.guestHandler = guestHandler;
        this.needsAcceptChecks = needsAcceptChecks;
        this.callerContext = callerContext;
    }

    /**
     * Returns null when the check passes or no SecurityManager is installed; otherwise returns the
     * SecurityException or IOException after closing the channel, with any close failure attached
     * as a suppressed exception.
     */
    private Throwable doAcceptChecks(final AsynchronousSocketChannel channel) {
        Throwable ret = null;
        try {
            final InetSocketAddress remote = (InetSocketAddress)
                    channel.getRemoteAddress();
            if (this.callerContext != null) {
                // The check is limited to what the stored caller context is allowed, even though
                // the completion runs on another thread.
                AccessController.doPrivileged(new PrivilegedAction<Void>() {
                    @Override
                    public Void run() {
                        SecurityManager sm = System.getSecurityManager();
                        if (sm != null) {
                            sm.checkAccept(remote.getAddress().getHostAddress(),
                                           remote.getPort());
                        }
                        return null;
                    }
                }, this.callerContext);
            } else {
                SecurityManager sm = System.getSecurityManager();
                if (sm != null) {
                    sm.checkAccept(remote.getAddress().getHostAddress(),
                                   remote.getPort());
                }
            }
        } catch (SecurityException e) {
            // The refused channel is closed so the guest never receives a connection it cannot
            // use.
            try {
                channel.close();
            } catch (Throwable suppress) {
                e.addSuppressed(suppress);
            }
            ret = e;
        } catch (IOException e) {
            try {
                channel.close();
            } catch (Throwable suppress) {
                e.addSuppressed(suppress);
            }
            ret = e;
        }
        return ret;
    }

    public void completed(Object result, Object attachment) {
        // The conversion comes first so the accept check and the guest handler both see the guest
        // type.
        Object typeForGuest = GuestChannelUtils.getTypeForGuest(result);
        if (this.needsAcceptChecks) {
            // Consider failed with appropriate exception if accept check fails.
            Throwable e = doAcceptChecks((AsynchronousSocketChannel)typeForGuest);
            if (e != null) {
                failed(e, attachment);
                return;
            }
        }
        guestHandler.completed(typeForGuest, attachment);
    }

    public void failed(Throwable exc, Object attachment) {
        guestHandler.failed(exc, attachment);
    }

}
