/*
 * Supplies the FileHandler setuid query for the listed Oracle JREs on Linux, Solaris and Windows
 * by asking FileHandlerBackend.
 */
package valvirel.handle.util.logging;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.FileHandlerBackend;

@Inaccessible
public class FileHandlerHandle
{
    @MethodHookFor(
            method = "java/util/logging/FileHandler.isSetUID()Z",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
            override = false)
    public static boolean isSetUID(Tag tag, Class<?> thiz)
    {
        return FileHandlerBackend.isSetUID();
    }
}
