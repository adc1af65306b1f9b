package valvirel.core.access;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.env.KeepClassMember;

public class WriterAccess extends Access {
	@KeepClassMember
	private static WriterAccess access;

	public static void install(WriterAccess access) {
		checkInstall(WriterAccess.access, access);
		WriterAccess.access = access;
	}

	public static WriterAccess get() { return access; }

	public void write(Object writer, int i) throws IOException {
		((Writer)writer).write(i);
	}

	public void write(Object writer, char[] chars) throws IOException {
		((Writer)writer).write(chars);
	}

	public void write(Object writer, char[] chars, int offset, int length) throws IOException {
		((Writer)writer).write(chars, offset, length);
	}

	public void write(Object writer, String s) throws IOException {
		((Writer)writer).write(s);
	}

	public void write(Object writer, String s, int offset, int length) throws IOException {
		((Writer)writer).write(s, offset, length);
	}

	public Object append(Object writer, CharSequence sequence) throws IOException {
		return ((Writer)writer).append(sequence);
	}

	public Object append(Object writer, CharSequence sequence, int start, int end) throws IOException {
		return ((Writer)writer).append(sequence, start, end);
	}

	public Object append(Object writer, char c) throws IOException {
		return ((Writer)writer).append(c);
	}

	public void flush(Object writer) throws IOException {
		((Writer)writer).flush();
	}

	public void close(Object writer) throws IOException {
		((Writer)writer).close();
	}
}
