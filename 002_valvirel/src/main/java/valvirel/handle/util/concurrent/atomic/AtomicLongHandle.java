/*
 * Supplies replacement bodies for the VMSupportsCS8 query of two AtomicLong classes. Each
 * MethodHookFor annotation names the target method and the JRE and operating-system values it is
 * listed for.
 */
package valvirel.handle.util.concurrent.atomic;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.AtomicLongBackend;

/**
 * An implementation handle.
 *
 * @see java.util.concurrent.atomic.AtomicLong
 */
@Inaccessible
public final class AtomicLongHandle
{
    @MethodHookFor(
        method = "java/util/concurrent/atomic/AtomicLong.VMSupportsCS8()Z",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        override = false)
    public static boolean VMSupportsCS8(Tag tag, Class<?> thiz)
    {
        // The java.util.concurrent variant takes its answer from AtomicLongBackend.
        return AtomicLongBackend.VMSupportsCS8();
    }
    
    @MethodHookFor(
        method = "sun/misc/AtomicLong.VMSupportsCS8()Z",
        jre = {JREInfo.ORACLE_4},
        os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        override = false)
    public static boolean sun_misc_AtomicLong_VMSupportsCS8(Tag tag, Class<?> thiz)
    {
        // The sun.misc variant, listed only for ORACLE_4, answers false without consulting any
        // backend.
        return false;
    }
}
