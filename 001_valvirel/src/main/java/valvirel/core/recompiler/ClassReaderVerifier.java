package valvirel.core.recompiler;

import org.objectweb.asm.ClassReader;

import sylara.unsafe.Inaccessible;

/**
 * A class reader that also tells the class file's version and the largest operand stack and
 * local variable table of its methods, and builds the errors for class files it cannot take.
 */
@Inaccessible
public class ClassReaderVerifier extends ClassReader {

	private final int offset;
	private int peakMaxStack;
	private int peakMaxLocals;

	public ClassReaderVerifier(byte[] b, int off, int len) {
		super(b, off, len);
		this.offset = off;
		char[] buffer = new char[getMaxStringLength()];
		// header: access, this, super, interfaces count
		int pos = header + 6;
		pos += 2 + 2 * readUnsignedShort(pos);
		int fields = readUnsignedShort(pos);
		pos += 2;
		while (fields-- > 0)
			pos = skipMember(pos);
		int methods = readUnsignedShort(pos);
		pos += 2;
		while (methods-- > 0) {
			int attributes = readUnsignedShort(pos + 6);
			for (int p = pos + 8; attributes-- > 0; p += 6 + readInt(p + 2)) {
				if ("Code".equals(readUTF8(p, buffer))) {
					peakMaxStack = Math.max(peakMaxStack, readUnsignedShort(p + 6));
					peakMaxLocals = Math.max(peakMaxLocals, readUnsignedShort(p + 8));
				}
			}
			pos = skipMember(pos);
		}
	}

	public int getMajorVersion() {
		return readUnsignedShort(offset + 6);
	}

	/** The largest max_stack of the class's methods. */
	public int getPeakMaxStack() {
		return peakMaxStack;
	}

	/** The largest max_locals of the class's methods. */
	public int getPeakMaxLocals() {
		return peakMaxLocals;
	}

	/** The error to throw for this class file; the caller throws it. */
	public VerifyError verifyError(String msg) {
		return new VerifyError(msg);
	}

	/** The offset after the field or method whose access flags start at pos. */
	private int skipMember(int pos) {
		int p = pos + 8;
		for (int a = readUnsignedShort(pos + 6); a > 0; a--)
			p += 6 + readInt(p + 2);
		return p;
	}
}
