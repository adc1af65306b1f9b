package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Access to one field, named by a symbol of the form class.field. The field is looked up once,
 * in the class and its superclasses, and read and written through its Unsafe offset; a static
 * field ignores the object argument.
 */
public final class FieldAccess<V> extends TypeAccess {
  private final Field field;
  private final Object staticBase;
  private final long offset;

  /**
   * Symbol form is class.field. The class part must use '/' separators, because the first '.'
   * ends it.
   */
  public FieldAccess(BuiltInSelfTest bistType, Object classLoader, String classDotFieldName) {
    super(bistType, classLoader, classDotFieldName);
    DescriptorVerifier.testFieldDescriptor(bistType, classDotFieldName);
    field = getField(this.classLoader, classDotFieldName);
    if (field == null) {
      staticBase = null;
      offset = -1L;
    } else if (Modifier.isStatic(field.getModifiers())) {
      staticBase = UnsafeUtils.staticFieldBase(field);
      offset = UnsafeUtils.staticFieldOffset(field);
    } else {
      staticBase = null;
      offset = UnsafeUtils.objectFieldOffset(field);
    }
  }

  public FieldAccess(Object classLoader, String classDotFieldName) {
    this(BuiltInSelfTest.REFLECTION, classLoader, classDotFieldName);
  }

  public FieldAccess(BuiltInSelfTest bistType, String classDotFieldName) {
    this(bistType, getCallerClass().getClassLoader(), classDotFieldName);
  }

  public FieldAccess(String classDotFieldName) {
    this(BuiltInSelfTest.REFLECTION, classDotFieldName);
  }

  private Field getField(ClassLoader classLoader, String classDotFieldName) {
    Class cl = getClass(classLoader, getClassNameFromSymbol(classDotFieldName));
    String name = getFieldNameFromSymbol(classDotFieldName);

    try {
      for (; cl != null; cl = cl.getSuperclass()) {
        for (Field f : cl.getDeclaredFields()) {
          if (f.getName().equals(name))
            return f;
        }
      }
    } catch (Exception ex) {
      throw bistType.fail(ex);
    }
    // An unresolved class or field leaves field null, so isSupported() reports false.
    return null;
  }

  @Override
  public boolean isSupported() {
    return field != null;
  }

  /**
   * True if the field resolved and the object is an instance of its declaring class.
   */
  public boolean isInstanceOf(Object object) {
    return field != null && field.getDeclaringClass().isInstance(object);
  }

  private Object base(Object object) {
    if (field == null)
      throw failAccess(object);
    if (staticBase != null)
      return staticBase;
    if (!field.getDeclaringClass().isInstance(object))
      throw failAccess(object);
    return object;
  }

  /**
   * This never returns normally. The return type only lets callers write "throw failAccess(...)".
   */
  private UnsupportedOperationException failAccess(Object object) {
    if (bistType.isEnabled())
      bistType.fail("Failure accessing field '" + symbol + "' on object of type '"
          + (object != null ? object.getClass() : null) + "'");

    throw new UnsupportedOperationException("The JVM does not support this operation; FieldAccess '" + symbol + "'.");
  }

  public V getObject(Object object) {
    return (V) UnsafeUtils.getObjectVolatile(base(object), offset);
  }

  public void setObject(Object object, Object value) {
    UnsafeUtils.putObjectVolatile(base(object), offset, value);
  }

  public String getString(Object object) {
    return (String) getObject(object);
  }

  public void setString(Object object, String value) {
    setObject(object, value);
  }

  public int getInt(Object object) {
    return UnsafeUtils.getIntVolatile(base(object), offset);
  }

  public void setInt(Object object, int value) {
    UnsafeUtils.putIntVolatile(base(object), offset, value);
  }

  public long getLong(Object object) {
    return UnsafeUtils.getLongVolatile(base(object), offset);
  }

  public void setLong(Object object, long value) {
    UnsafeUtils.putLongVolatile(base(object), offset, value);
  }

  public boolean getBoolean(Object object) {
    return UnsafeUtils.getBooleanVolatile(base(object), offset);
  }

  public void setBoolean(Object object, boolean value) {
    UnsafeUtils.putBooleanVolatile(base(object), offset, value);
  }

  public byte getByte(Object object) {
    return UnsafeUtils.getByteVolatile(base(object), offset);
  }

  public void setByte(Object object, byte value) {
    UnsafeUtils.putByteVolatile(base(object), offset, value);
  }

  public short getShort(Object object) {
    return UnsafeUtils.getShortVolatile(base(object), offset);
  }

  public void setShort(Object object, short value) {
    UnsafeUtils.putShortVolatile(base(object), offset, value);
  }

  public V getObjectOrNull(Object object) {
    return isSupported() ? getObject(object) : null;
  }

  public boolean getBooleanOrFalse(Object object) {
    return isSupported() && getBoolean(object);
  }

  public int getIntOrDefault(int defaultValue, Object object) {
    return isSupported() ? getInt(object) : defaultValue;
  }

  public long getLongOrDefault(long defaultValue, Object object) {
    return isSupported() ? getLong(object) : defaultValue;
  }

  public void setObjectOrReturn(Object object, Object value) {
    if (isSupported())
      setObject(object, value);
  }

  public void setBooleanOrReturn(Object object, boolean value) {
    if (isSupported())
      setBoolean(object, value);
  }

  public void setIntOrReturn(Object object, int value) {
    if (isSupported())
      setInt(object, value);
  }

  public void setLongOrReturn(Object object, long value) {
    if (isSupported())
      setLong(object, value);
  }
}
