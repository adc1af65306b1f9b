/*
 * Copies request details of the current servlet service event into a CEF event as extensions, and
 * does nothing when no event is current.
 */
package valvirel.core.logging;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.servlet.ServletServiceEvent;

public final class CefLogUtils {
    
    /**
     * Fills CEF event with HTTP request related info
     * @param builder the event to fill
     */
    public static void writeHttpMetadataExtensions (CefEvent builder) 
    {
        final ThreadEvent currentButtons = ServletServiceEvent.getCurrentEvent();
        if (currentButtons == null)
            return;
        
        try {
            
            // All five values are read before any extension is added, so a failing lookup leaves
            // the event with no HTTP extensions.
            final String uriPath    = ServletServiceEvent.getCurrentHttpRequestURI(currentButtons);
            final String remoteUser = ServletServiceEvent.getCurrentRequestRemoteUser(currentButtons);
            final String remoteAddr = ServletServiceEvent.getCurrentRequestRemoteAddress(currentButtons);
            final String sessionId  = ServletServiceEvent.getCurrentHttpSessionID(currentButtons);
            final String cookies    = ServletServiceEvent.getHttpCookies(currentButtons);
                                        
            // uri-path and remote-address are added even when null, which addExtension writes as
            // the text null.
            builder.addExtension("uri-path",       uriPath);
            if (remoteUser!=null)
                builder.addExtension("remote-user",    remoteUser);
            
            builder.addExtension("remote-address", remoteAddr);

            // we don't write session ID "Unknown"
            if (sessionId!=null && !sessionId.equals("Unknown"))
                builder.addExtension("session-id",  sessionId);
            
            // Null or empty cookie text is skipped.
            if (cookies!=null && cookies.length()!=0)            
                builder.addExtension("cookies", cookies);
            
        } catch (final Throwable ex) {
            // Any failure is logged and swallowed so the caller can still use the event, though an
            // add that fails partway leaves the earlier extensions in place.
            VMLog.error(LogCategory.HTTP, "Failed to write HTTP metadata extensions", ex);
        }
            
    }
}
