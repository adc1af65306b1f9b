/*
 * Forwards character output calls to a java.io.Writer held as Object; unlike the PrintWriter
 * gateway, I/O failures reach the caller as IOException.
 */
package valvirel.handle.access;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.access.WriterAccess;

public class GuestWriterAccess extends WriterAccess {
	/**
	 * Writes the character in the low 16 bits of i; higher bits are ignored.
	 */
	@Override
	public void write(Object writer, int i) throws IOException {((Writer)writer).write(i);}

	@Override
	public void write(Object writer, char[] chars) throws IOException {((Writer)writer).write(chars);}

	@Override
	public void write(Object writer, char[] chars, int offset, int length) throws IOException {
		((Writer)writer).write(chars, offset, length);
	}

	@Override
	public void write(Object writer, String s) throws IOException {((Writer)writer).write(s);}

	@Override
	public void write(Object writer, String s, int offset, int length) throws IOException {
		((Writer)writer).write(s, offset, length);
	}

	@Override
	public Object append(Object writer, CharSequence sequence) throws IOException {
		// Returns the writer itself; a null sequence appends the text null.
		return ((Writer)writer).append(sequence);
	}

	@Override
	public Object append(Object writer, CharSequence sequence, int start, int end) throws IOException {
		// Writes the characters from start up to but not including end; for example, start 1 and
		// end 3 of "hello" give "el".
		return ((Writer)writer).append(sequence, start, end);
	}

	@Override
	public Object append(Object writer, char c) throws IOException {return ((Writer)writer).append(c);}

	@Override
	public void flush(Object writer) throws IOException {((Writer)writer).flush();}

	@Override
	public void close(Object writer) throws IOException {((Writer)writer).close();}
}
