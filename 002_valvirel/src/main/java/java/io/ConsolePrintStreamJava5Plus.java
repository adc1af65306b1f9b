package java.io;

import sylara.unsafe.Inaccessible;

/**
 * A PrintStream specialization for Java 5 and later, forwarding
 * <tt>public void write(byte[])</tt> to the ranged write method.
 *
 */
@SuppressWarnings("restriction")
@Inaccessible
public final class ConsolePrintStreamJava5Plus extends ConsolePrintStreamJava4 {

	protected ConsolePrintStreamJava5Plus(final ConsoleFileOutputStream out) {
		super(out);
	}

	/**
	 * Routes the whole array through the ranged write; a null buf throws NullPointerException on
	 * buf.length.
	 */
	@Override
	public void write(final byte buf[]) {
		write(buf, 0, buf.length);
	}

}
