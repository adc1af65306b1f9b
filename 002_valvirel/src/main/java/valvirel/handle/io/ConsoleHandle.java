/*
 * Console I/O hooks send every prompt and output call to one shared PrintWriter over System.out
 * and every line read to one shared BufferedReader over System.in; password reads go to
 * ConsoleBackend. Each hook takes a Tag, then the Console receiver or Class, then the target
 * method's arguments. Both streams are created lazily on first use and then reused by all Console
 * instances, so output from format, printf and the readLine and readPassword prompts lands in one
 * buffer, which flush empties.
 */
package valvirel.handle.io;

import sylara.unsafe.Inaccessible;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.io.ConsoleBackend;

/**
 * Hooks on {@link java.io.Console} methods.
 */
@Inaccessible
public final class ConsoleHandle {

    /**
     * Created on first request by getPrintWriter; shared by the writer, format, printf, prompt and
     * flush hooks.
     */
    private static PrintWriter printWriter;
    private static BufferedReader reader;

    /**
     * Lazily builds the writer with auto-flush on, so println, printf and format push output at
     * once; plain print calls stay buffered until flush.
     */
    private static PrintWriter getPrintWriter() {
        if (printWriter == null) {
            printWriter = new PrintWriter(new OutputStreamWriter(System.out), true);
        }
        return printWriter;
    }

    /**
     * Lazily wraps System.in once, so text buffered by one readLine is not lost to a later call or
     * to reader() users.
     */
    private static BufferedReader getReader() {
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        return reader;
    }

    /**
     * Returns the shared writer rather than a per-Console one, so every Console sees the same
     * output buffer.
     */
    @MethodHookFor(method = "java/io/Console.writer()Ljava/io/PrintWriter;")
    public static PrintWriter writer(Tag thiz, Console __this__) {
        return getPrintWriter();
    }

    @MethodHookFor(method = "java/io/Console.reader()Ljava/io/Reader;")
    public static Reader reader(Tag thiz, Console __this__) {
        return getReader();
    }

    @MethodHookFor(method = "java/io/Console.format(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/Console;")
    public static Console format(Tag thiz, Console __this__, String fmt, Object[] args) {
        getPrintWriter().format(fmt, args);
        return __this__;
    }

    @MethodHookFor(method = "java/io/Console.printf(Ljava/lang/String;[Ljava/lang/Object;)Ljava/io/Console;")
    public static Console printf(Tag thiz, Console __this__, String fmt, Object[] args) {
        getPrintWriter().printf(fmt, args);
        return __this__;
    }

    @MethodHookFor(method = "java/io/Console.readLine(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;")
    public static String readLine(Tag thiz, Console __this__, String fmt, Object[] args) {
        // fmt must be non-null because its length is read; an empty format skips the prompt
        // entirely.
        if (fmt.length() != 0) {
            getPrintWriter().format(fmt, args);
        }
        try {
            // Returns null at end of input, as BufferedReader.readLine does.
            return getReader().readLine();
        }
        catch (IOException ioe) {
            // The checked IOException is wrapped in the unchecked IOError so the hook needs no
            // throws clause.
            throw new IOError(ioe);
        }
    }

    @MethodHookFor(method = "java/io/Console.readPassword(Ljava/lang/String;[Ljava/lang/Object;)[C")
    public static char[] readPassword(Tag thiz, Console __this__, String fmt, Object[] args) {
        if (fmt.length() != 0) {
            getPrintWriter().format(fmt, args);
        }

        // The prompt is written through the shared writer before the backend reads the password.
        return ConsoleBackend.readPassword();
    }

    @MethodHookFor(method = "java/io/Console.flush()V")
    public static void flush(Tag thiz, Console __this__) {
        getPrintWriter().flush();
    }

    @MethodHookFor(method = "java/io/Console.<clinit>()V")
    public static void setup(Tag thiz, Class<?> thisClass) {
        // noop
    }

    @MethodHookFor(method = "java/io/Console.<init>()V")
    public static void init(Tag thiz, Console __this__) {

    }
}
