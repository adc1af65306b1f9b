/*
 * Supplies JavaIOAccess: the console comes from SystemHooks, the charset is the platform default,
 * and the restore hook does nothing.
 */
package sun.misc;

import sylara.unsafe.Inaccessible;

import java.io.Console;
import java.nio.charset.Charset;

import valvirel.handle.lang.SystemHooks;

@Inaccessible
final class IOAccessImpl implements JavaIOAccess {
    public Console console() {
        return (Console)SystemHooks.getConsole();
    }

    public Charset charset() {
        return Charset.defaultCharset();
    }

    public Runnable consoleRestoreHook() {
        return new Runnable() {public void run() {}};
    }
}
