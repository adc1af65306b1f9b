package valvirel.core.access;

import java.io.PrintWriter;
import java.util.Locale;

import valvirel.core.env.KeepClassMember;

/**
 * PrintWriter methods never throw IOException; a failure only sets the flag that checkError reports.
 */
public class PrintWriterAccess extends Access {
	@KeepClassMember
	private static PrintWriterAccess access;

	public static void install(PrintWriterAccess access) {
		checkInstall(PrintWriterAccess.access, access);
		PrintWriterAccess.access = access;
	}

	public static PrintWriterAccess get() { return access; }

	public boolean checkError(Object writer) {
		return ((PrintWriter)writer).checkError();
	}

	public void print(Object writer, boolean b) {
		((PrintWriter)writer).print(b);
	}

	public void print(Object writer, char c) {
		((PrintWriter)writer).print(c);
	}

	public void print(Object writer, int i) {
		((PrintWriter)writer).print(i);
	}

	public void print(Object writer, long l) {
		((PrintWriter)writer).print(l);
	}

	public void print(Object writer, float f) {
		((PrintWriter)writer).print(f);
	}

	public void print(Object writer, double d) {
		((PrintWriter)writer).print(d);
	}

	public void print(Object writer, char[] chars) {
		((PrintWriter)writer).print(chars);
	}

	public void print(Object writer, String s) {
		((PrintWriter)writer).print(s);
	}

	public void print(Object writer, Object value) {
		((PrintWriter)writer).print(value);
	}

	public void println(Object writer) {
		((PrintWriter)writer).println();
	}

	public void println(Object writer, boolean b) {
		((PrintWriter)writer).println(b);
	}

	public void println(Object writer, char c) {
		((PrintWriter)writer).println(c);
	}

	public void println(Object writer, int i) {
		((PrintWriter)writer).println(i);
	}

	public void println(Object writer, long l) {
		((PrintWriter)writer).println(l);
	}

	public void println(Object writer, float f) {
		((PrintWriter)writer).println(f);
	}

	public void println(Object writer, double d) {
		((PrintWriter)writer).println(d);
	}

	public void println(Object writer, char[] chars) {
		((PrintWriter)writer).println(chars);
	}

	public void println(Object writer, String s) {
		((PrintWriter)writer).println(s);
	}

	public void println(Object writer, Object value) {
		((PrintWriter)writer).println(value);
	}

	public Object printf(Object writer, String format, Object... args) {
		return ((PrintWriter)writer).printf(format, args);
	}

	public Object printf(Object writer, Object locale, String format, Object... args) {
		return ((PrintWriter)writer).printf((Locale)locale, format, args);
	}

	public Object format(Object writer, String format, Object... args) {
		return ((PrintWriter)writer).format(format, args);
	}

	public Object format(Object writer, Object locale, String format, Object... args) {
		return ((PrintWriter)writer).format((Locale)locale, format, args);
	}

	public void write(Object writer, int c) {
		((PrintWriter)writer).write(c);
	}

	public void write(Object writer, char[] chars) {
		((PrintWriter)writer).write(chars);
	}

	public void write(Object writer, char[] chars, int offset, int length) {
		((PrintWriter)writer).write(chars, offset, length);
	}

	public void write(Object writer, String s) {
		((PrintWriter)writer).write(s);
	}

	public void write(Object writer, String s, int offset, int length) {
		((PrintWriter)writer).write(s, offset, length);
	}

	public Object append(Object writer, CharSequence sequence) {
		return ((PrintWriter)writer).append(sequence);
	}

	public Object append(Object writer, CharSequence sequence, int start, int end) {
		return ((PrintWriter)writer).append(sequence, start, end);
	}

	public Object append(Object writer, char c) {
		return ((PrintWriter)writer).append(c);
	}

	public void flush(Object writer) {
		((PrintWriter)writer).flush();
	}

	public void close(Object writer) {
		((PrintWriter)writer).close();
	}
}
