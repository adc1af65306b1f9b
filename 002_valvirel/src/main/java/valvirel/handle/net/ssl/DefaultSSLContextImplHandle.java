/*
 * Holds one package-visible static SSLSessionContext field and declares no hooks.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.SSLSessionContext;

@Inaccessible
public class DefaultSSLContextImplHandle {
    static SSLSessionContext defaultSessionContext;

    // No hooks
}
