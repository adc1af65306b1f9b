/*
 * Enter hooks on URLClassLoader.addURL and URLClassLoader.close pass the hooked method's name to
 * DeserialHandle.checkAccess and then return Action.NOP; neither hook reads the loader or the URL.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.jaf.deserial.DeserialHandle;

@Inaccessible
public final class URLClassLoaderHooks {
    @EnterHookFor(override=true, method="java/net/URLClassLoader.addURL(Ljava/net/URL;)V",
            jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS}
    )
    public static Action addURL(final Tag accessTag, URLClassLoader classLoader, URL url) {
        DeserialHandle.checkAccess("java.net.URLClassLoader.addURL()");
        return Action.NOP;
    }
    
    /**
     * URLClassLoader.close exists from Java 7 on, so only ORACLE_7 and ORACLE_8 are listed, while
     * addURL covers ORACLE_4 to ORACLE_8.
     */
    @EnterHookFor(override=true, method="java/net/URLClassLoader.close()V",
            jre={JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os={OSInfo.LINUX, OSInfo.WINDOWS, OSInfo.SOLARIS}
    )
    public static Action close(final Tag accessTag, URLClassLoader classLoader) {
        DeserialHandle.checkAccess("java.net.URLClassLoader.close()");
        return Action.NOP;
    }
}
