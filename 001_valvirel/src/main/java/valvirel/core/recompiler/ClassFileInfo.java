package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * Reads a class file in place, without ASM: the constant pool, the class and superclass names and
 * the methods' attributes. The bytes may lie inside a larger buffer, between a start and an end
 * index. Class names are internal names ('/' separated).
 */
@Inaccessible
public class ClassFileInfo {

	private static final int ACC_SYNTHETIC = 0x1000;

	private byte[] bytes;
	private int start;
	private int end;
	/** Byte offset of each constant pool entry (its tag byte); 0 for the unused index 0 and the slot after a long or double. */
	private int[] poolOffsets;
	private int accessFlagsIndex;

	public ClassFileInfo(byte[] classFile) {
		reset(classFile);
	}

	public ClassFileInfo(byte[] classFile, int offset, int length) {
		reset(classFile, offset, length);
	}

	public ClassFileInfo reset(byte[] classFile) {
		return reset(classFile, 0, classFile.length);
	}

	public ClassFileInfo reset(byte[] classFile, int offset, int length) {
		this.bytes = classFile;
		this.start = offset;
		this.end = offset + length;
		if (readInt(offset) != 0xCAFEBABE)
			throw new ClassFormatError("Bad magic number");
		int count = readShort(offset + 8);
		poolOffsets = new int[count];
		int pos = offset + 10;
		for (int i = 1; i < count; i++) {
			poolOffsets[i] = pos;
			switch (bytes[pos] & 0xFF) {
				case 1: pos += 3 + readShort(pos + 1); break;
				case 5: case 6: pos += 9; i++; break;
				case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: pos += 5; break;
				case 15: pos += 4; break;
				case 7: case 8: case 16: case 19: case 20: pos += 3; break;
				default: throw new ClassFormatError("Bad constant pool tag " + bytes[pos] + " at " + i);
			}
		}
		accessFlagsIndex = pos;
		return this;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** The class file alone, copied out when it lies inside a larger buffer. */
	public byte[] getBytesTrimmed() {
		if (start == 0 && end == bytes.length)
			return bytes;
		byte[] copy = new byte[end - start];
		System.arraycopy(bytes, start, copy, 0, copy.length);
		return copy;
	}

	public int getStartIndex() {
		return start;
	}

	public int getEndIndex() {
		return end;
	}

	public int getLength() {
		return end - start;
	}

	public int getMagicIndex() {
		return start;
	}

	public int getAccessFlagsIndex() {
		return accessFlagsIndex;
	}

	public int getMajorVersion() {
		return readShort(start + 6);
	}

	public int getConstantPoolCount() {
		return poolOffsets.length;
	}

	/** Byte offset of entry index, or -1 past the last entry. */
	public int getConstantPoolIndex(int index) {
		return index < poolOffsets.length ? poolOffsets[index] : -1;
	}

	/** The entry's tag (1 = UTF8, 7 = Class, 8 = String, 10 = Methodref ...), 0 for an unused slot. */
	public int getConstantPoolType(int index) {
		int pos = poolOffsets[index];
		return pos == 0 ? 0 : bytes[pos] & 0xFF;
	}

	/** The text of a UTF8 entry, or of the UTF8 entry a String entry points at; null for other entries. */
	public String getUTF8Constant(int index) {
		switch (getConstantPoolType(index)) {
			case 1: return readUTF8(poolOffsets[index]);
			case 8: return getUTF8Constant(readShort(poolOffsets[index] + 1));
			default: return null;
		}
	}

	/** The name of a Class entry, null for other entries. */
	public String getClassConstant(int index) {
		return getConstantPoolType(index) == 7 ? getUTF8Constant(readShort(poolOffsets[index] + 1)) : null;
	}

	public String getMethodrefClass(int index) {
		return isMethodref(index) ? getClassConstant(readShort(poolOffsets[index] + 1)) : null;
	}

	public String getMethodrefName(int index) {
		return isMethodref(index) ? getUTF8Constant(readShort(nameAndType(index) + 1)) : null;
	}

	public String getMethodrefDescriptor(int index) {
		return isMethodref(index) ? getUTF8Constant(readShort(nameAndType(index) + 3)) : null;
	}

	/**
	 * The first UTF8 entry from index on that equals the text (fullMatch) or starts with it; -1
	 * when none does.
	 */
	public int findMatchingUTF8Constant(int index, String text, boolean fullMatch) {
		for (int i = index; i < poolOffsets.length; i++) {
			if (getConstantPoolType(i) == 1 && matches(getUTF8Constant(i), text, fullMatch))
				return i;
		}
		return -1;
	}

	/** As {@link #findMatchingUTF8Constant} for the names of Class entries. */
	public int findMatchingClassConstant(int index, String text, boolean fullMatch) {
		for (int i = index; i < poolOffsets.length; i++) {
			if (getConstantPoolType(i) == 7 && matches(getClassConstant(i), text, fullMatch))
				return i;
		}
		return -1;
	}

	public String getName() {
		return getClassConstant(readShort(accessFlagsIndex + 2));
	}

	/** The superclass name, null for java/lang/Object. */
	public String getSuperclass() {
		int index = readShort(accessFlagsIndex + 4);
		return index == 0 ? null : getClassConstant(index);
	}

	public boolean isSuperclass(String className) {
		return className.equals(getSuperclass());
	}

	/** Whether these bytes define the given class. */
	public boolean isCompatible(Class<?> c) {
		return c.getName().replace('.', '/').equals(getName());
	}

	/** The internal names of the class's direct interfaces. */
	public String[] getInterfaces() {
		String[] interfaces = new String[readShort(accessFlagsIndex + 6)];
		for (int i = 0; i < interfaces.length; i++)
			interfaces[i] = getClassConstant(readShort(accessFlagsIndex + 8 + 2 * i));
		return interfaces;
	}

	public boolean isName(Class<?> c) {
		return isCompatible(c);
	}

	/** Whether c is the superclass; null stands for none. */
	public boolean isSuperclass(Class<?> c) {
		return c == null ? getSuperclass() == null : isSuperclass(c.getName().replace('.', '/'));
	}

	/** Whether the class's access flags are the modifiers Class.getModifiers gives, that is without ACC_SUPER. */
	public boolean isModifiers(int modifiers) {
		return (readShort(accessFlagsIndex) & ~0x20) == modifiers;
	}

	/** Whether the direct interfaces are these, in this order. */
	public boolean hasInterfaces(Class<?>[] interfaces) {
		String[] names = getInterfaces();
		if (names.length != interfaces.length)
			return false;
		for (int i = 0; i < names.length; i++) {
			if (!names[i].equals(interfaces[i].getName().replace('.', '/')))
				return false;
		}
		return true;
	}

	public int getFieldCount() {
		int pos = accessFlagsIndex + 6;
		return readShort(pos + 2 + 2 * readShort(pos));
	}

	/** The class's fields as a list of name and descriptor, null when it has none. */
	public MemberInfo getFieldInfo() {
		MemberInfo list = null;
		int pos = accessFlagsIndex + 6;
		pos += 2 + 2 * readShort(pos);
		for (int f = readShort(pos), p = pos + 2; f > 0; f--, p = skipMember(p))
			list = new MemberInfo(getUTF8Constant(readShort(p + 2)), getUTF8Constant(readShort(p + 4))).setNextMember(list);
		return list;
	}

	public boolean isFieldModifiers(MemberInfo member, int modifiers) {
		return getMethodModifiers(member) == modifiers;
	}

	public int getMethodCount() {
		return readShort(methodsIndex());
	}

	public boolean isMethodModifiers(MemberInfo member, int modifiers) {
		return getMethodModifiers(member) == modifiers;
	}

	/** The access flags of the field or method with the member's name and descriptor. */
	public int getMethodModifiers(MemberInfo member) {
		int pos = accessFlagsIndex + 6;
		pos += 2 + 2 * readShort(pos);
		for (int kind = 0; kind < 2; kind++) {
			int p = pos + 2;
			for (int m = readShort(pos); m > 0; m--, p = skipMember(p)) {
				if (member.getName().equals(getUTF8Constant(readShort(p + 2))) && member.getDescriptor().equals(getUTF8Constant(readShort(p + 4))))
					return readShort(p);
			}
			pos = p;
		}
		throw RecompilerError.invalidState("no member " + member + " in " + getName());
	}

	/** The class's methods as a list of name and descriptor, null when it has none. */
	public MemberInfo getMethodInfo() {
		MemberInfo list = null;
		int pos = methodsIndex();
		for (int m = readShort(pos), p = pos + 2; m > 0; m--, p = skipMember(p))
			list = new MemberInfo(getUTF8Constant(readShort(p + 2)), getUTF8Constant(readShort(p + 4))).setNextMember(list);
		return list;
	}

	/** Whether the method's Code attribute holds a StackMapTable. */
	public boolean hasStackMapTableAttribute(String name, String desc) {
		int pos = methodsIndex();
		for (int m = readShort(pos), p = pos + 2; m > 0; m--, p = skipMember(p)) {
			if (!name.equals(getUTF8Constant(readShort(p + 2))) || !desc.equals(getUTF8Constant(readShort(p + 4))))
				continue;
			for (int a = readShort(p + 6), ap = p + 8; a > 0; a--, ap += 6 + readInt(ap + 2)) {
				if (!"Code".equals(getUTF8Constant(readShort(ap))))
					continue;
				int cp = ap + 10 + readInt(ap + 10) + 4;
				cp += 2 + 8 * readShort(cp);
				for (int c = readShort(cp), cap = cp + 2; c > 0; c--, cap += 6 + readInt(cap + 2)) {
					if ("StackMapTable".equals(getUTF8Constant(readShort(cap))))
						return true;
				}
			}
			return false;
		}
		return false;
	}

	public static boolean isSynthetic(int modifiers) {
		return (modifiers & ACC_SYNTHETIC) != 0;
	}

	/** The element class of a class constant: "[[Ljava/lang/String;" gives "java/lang/String". */
	public static String getRootClassConstant(String classConstant) {
		int i = 0;
		while (classConstant.charAt(i) == '[')
			i++;
		if (i > 0 && classConstant.charAt(i) == 'L')
			return classConstant.substring(i + 1, classConstant.length() - 1);
		return classConstant.substring(i);
	}

	//--- Private Methods ---

	private boolean isMethodref(int index) {
		int type = getConstantPoolType(index);
		return type == 10 || type == 11;
	}

	private int nameAndType(int index) {
		return poolOffsets[readShort(poolOffsets[index] + 3)];
	}

	private static boolean matches(String value, String text, boolean fullMatch) {
		return value != null && (fullMatch ? value.equals(text) : value.startsWith(text));
	}

	private int methodsIndex() {
		int pos = accessFlagsIndex + 6;
		pos += 2 + 2 * readShort(pos);
		for (int f = readShort(pos), p = pos + 2; ; f--, p = skipMember(p)) {
			if (f == 0)
				return p;
		}
	}

	private int skipMember(int p) {
		int pos = p + 8;
		for (int a = readShort(p + 6); a > 0; a--)
			pos += 6 + readInt(pos + 2);
		return pos;
	}

	private String readUTF8(int pos) {
		int length = readShort(pos + 1);
		char[] chars = new char[length];
		int n = 0;
		for (int i = pos + 3, stop = pos + 3 + length; i < stop; ) {
			int c = bytes[i++] & 0xFF;
			if (c < 0x80)
				chars[n++] = (char) c;
			else if ((c & 0xE0) == 0xC0)
				chars[n++] = (char) (((c & 0x1F) << 6) | (bytes[i++] & 0x3F));
			else
				chars[n++] = (char) (((c & 0x0F) << 12) | ((bytes[i++] & 0x3F) << 6) | (bytes[i++] & 0x3F));
		}
		return new String(chars, 0, n);
	}

	private int readShort(int pos) {
		return ((bytes[pos] & 0xFF) << 8) | (bytes[pos + 1] & 0xFF);
	}

	private int readInt(int pos) {
		return (readShort(pos) << 16) | readShort(pos + 2);
	}
}
