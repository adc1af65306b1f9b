/*
 * Forwards print, println, printf, format, write, append, flush and close calls to a
 * java.io.PrintWriter held as Object. PrintWriter does not throw IOException from these methods;
 * it records a failure internally, so callers learn about write errors only through checkError.
 * The write, append, flush and close overrides are final, so a subclass can change only the print,
 * println, printf and format behaviour.
 */
package valvirel.handle.access;

import java.io.PrintWriter;
import java.util.Locale;

import valvirel.core.access.PrintWriterAccess;

public class GuestPrintWriterAccess extends PrintWriterAccess {
	/**
	 * Flushes the writer if it is still open, then reports whether any output so far has failed.
	 */
	@Override
	public boolean checkError(Object writer) {return ((PrintWriter)writer).checkError();}

	@Override
	public void print(Object writer, boolean b) {((PrintWriter)writer).print(b);}

	@Override
	public void print(Object writer, char c) {((PrintWriter)writer).print(c);}

	@Override
	public void print(Object writer, int i) {((PrintWriter)writer).print(i);}

	@Override
	public void print(Object writer, long l) {((PrintWriter)writer).print(l);}

	@Override
	public void print(Object writer, float f) {((PrintWriter)writer).print(f);}

	@Override
	public void print(Object writer, double d) {((PrintWriter)writer).print(d);}

	/**
	 * A null array throws NullPointerException, unlike print(String) and print(Object), which
	 * print the text null.
	 */
	@Override
	public void print(Object writer, char[] chars) {((PrintWriter)writer).print(chars);}

	@Override
	public void print(Object writer, String s) {((PrintWriter)writer).print(s);}

	@Override
	public void print(Object writer, Object value) {((PrintWriter)writer).print(value);}

	@Override
	public void println(Object writer) {((PrintWriter)writer).println();}

	@Override
	public void println(Object writer, boolean b) {((PrintWriter)writer).println(b);}

	@Override
	public void println(Object writer, char c) {((PrintWriter)writer).println(c);}

	@Override
	public void println(Object writer, int i) {((PrintWriter)writer).println(i);}

	@Override
	public void println(Object writer, long l) {((PrintWriter)writer).println(l);}

	@Override
	public void println(Object writer, float f) {((PrintWriter)writer).println(f);}

	@Override
	public void println(Object writer, double d) {((PrintWriter)writer).println(d);}

	@Override
	public void println(Object writer, char[] chars) {((PrintWriter)writer).println(chars);}

	@Override
	public void println(Object writer, String s) {((PrintWriter)writer).println(s);}

	@Override
	public void println(Object writer, Object value) {((PrintWriter)writer).println(value);}

	/**
	 * Returns the writer itself, which allows chaining; format behaves the same way.
	 */
	@Override
	public Object printf(Object writer, String format, Object... args) {
		return ((PrintWriter)writer).printf(format, args);
	}

	/**
	 * The locale applies to this call only, and a null locale means no localization is applied.
	 */
	@Override
	public Object printf(Object writer, Object locale, String format, Object... args) {
		return ((PrintWriter)writer).printf((Locale)locale, format, args);
	}

	@Override
	public Object format(Object writer, String format, Object... args) {
		return ((PrintWriter)writer).format(format, args);
	}

	@Override
	public Object format(Object writer, Object locale, String format, Object... args) {
		return ((PrintWriter)writer).format((Locale)locale, format, args);
	}

	/**
	 * Writes one character taken from the low 16 bits of c; for example, 0x10041 writes 'A'.
	 */
	@Override
	public final void write(Object writer, int c) {((PrintWriter)writer).write(c);}

	@Override
	public final void write(Object writer, char[] chars) {((PrintWriter)writer).write(chars);}

	/**
	 * Writes chars[offset] through chars[offset + length - 1]; a range outside the array throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public final void write(Object writer, char[] chars, int offset, int length) {
		((PrintWriter)writer).write(chars, offset, length);
	}

	@Override
	public final void write(Object writer, String s) {((PrintWriter)writer).write(s);}

	@Override
	public final void write(Object writer, String s, int offset, int length) {
		((PrintWriter)writer).write(s, offset, length);
	}

	/**
	 * Appends the text null when sequence is null, and returns the writer.
	 */
	@Override
	public final Object append(Object writer, CharSequence sequence) {return ((PrintWriter)writer).append(sequence);}

	@Override
	public final Object append(Object writer, CharSequence sequence, int start, int end) {
		return ((PrintWriter)writer).append(sequence, start, end);
	}

	@Override
	public final Object append(Object writer, char c) {return ((PrintWriter)writer).append(c);}

	@Override
	public final void flush(Object writer) {((PrintWriter)writer).flush();}

	/**
	 * Closes the underlying stream; later writes set the error flag rather than throwing.
	 */
	@Override
	public final void close(Object writer) {((PrintWriter)writer).close();}
}
