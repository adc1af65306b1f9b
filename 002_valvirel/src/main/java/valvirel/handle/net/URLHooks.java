/*
 * Enter hook on the static URL.setURLStreamHandlerFactory that passes the method's name to
 * DeserialHandle.checkAccess and returns Action.NOP.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.URLStreamHandlerFactory;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class URLHooks {
    /**
     * Because the hooked method is static, the second parameter receives the Class, and the
     * factory argument is never looked at.
     */
    @EnterHookFor(method="java/net/URL.setURLStreamHandlerFactory(Ljava/net/URLStreamHandlerFactory;)V",
            jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS}
    )
    public static Action setURLStreamHandlerFactory(final Tag accessTag, Class clazz, URLStreamHandlerFactory urlStreamHandlerFactory) {
        DeserialHandle.checkAccess("java.net.URL.setURLStreamHandlerFactory()");
        return Action.NOP;
    }
}
