package java.io;

import sylara.unsafe.Inaccessible;

import valvirel.host.io.ConsoleBackend;
import valvirel.host.io.ConsoleBackendType;
import valvirel.host.jvc.BootInfo;

/**
 * The PrintStream of System.out and System.err, printing to the ConsoleFileOutputStream of the
 * given backend and type. On a Java 5 or later guest, newInstance returns a
 * ConsolePrintStreamJava5Plus.
 */
@SuppressWarnings("restriction")
@Inaccessible
public class ConsolePrintStreamJava4 extends PrintStream {

	protected ConsolePrintStreamJava4(final ConsoleFileOutputStream out) {
		super(out, true);
	}

	public static PrintStream newInstance(final ConsoleBackend attachedBackend,
			final ConsoleBackendType stdType) {
		final ConsoleFileOutputStream out = ConsoleFileOutputStream.newInstance(attachedBackend, stdType);
		if (BootInfo.getJRE().isJava5Plus()) {
			return new ConsolePrintStreamJava5Plus(out);
		}
		return new ConsolePrintStreamJava4(out);
	}
}
