/*
 * Lets each instance claim its own node in a singly linked chain of Tag objects hanging off an
 * object, and keep an Object reference and a long primitive there. Lookups check the head tag
 * first, then walk the chain; writers append a node for this instance when none exists, using
 * compare-and-swap so concurrent appenders each keep their node. Smaller primitives are widened
 * into the long, and float and double are kept as raw bits. Field offsets of Tag are found once,
 * in the static initializer, by matching the types of its instance fields.
 */
package valvirel.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;

/**
 * Provides fast access/association of objects to tags.
 * <p/>
 * Each instance owns its own tag in an object's chain of tags, and stores a reference and a primitive value there.
 *
 */
public final class TagAccess<V> extends TypeAccess {
   /**
    * Unsafe offsets of Tag's owner, next-node, reference and value fields, used for the
    * compare-and-swap operations below.
    */
   private static final long ACCESS_TYPE_OFFSET;
   private static final long NEXT_TAG_OFFSET;
   private static final long REFERENCE_OFFSET;
   private static final long VALUE_OFFSET;

   public TagAccess() {
      // Without arguments, TAINTING is the failure category and Object's class name is the symbol.
      this(BuiltInSelfTest.TAINTING, Object.class);
   }

   public TagAccess(Class clazz) {
      this(BuiltInSelfTest.TAINTING, clazz);
   }

   public TagAccess(BuiltInSelfTest bistType) {
      this(bistType, Object.class);
   }

   public TagAccess(BuiltInSelfTest bistType, Class clazz) {
      super(bistType, clazz.getName());
   }

   public TagAccess(BuiltInSelfTest bistType, ClassLoaderReference reference, String symbol) {
      super(bistType, reference, symbol);
   }

   public TagAccess(BuiltInSelfTest bistType, String symbol) {
      super(bistType, symbol);
   }

   @Override
   public boolean isSupported() {
      // Tag access needs no resolved member, so every instance reports support whatever its
      // symbol.
      return true;
   }

   //=================================================================================================================
   // Reference
   //-----------------------------------------------------------------------------------------------------------------

   public V getReference(Tag tag) {
      // Lookups pass add=false, so reading never creates a node; when this instance has none yet
      // the result is null rather than an error.
      tag = getTag(tag, false);

      return tag != null ? (V) tag.reference : null;
   }

   public void setReference(Tag tag, V reference) {
      // Writes pass add=true, so the first write for this instance appends its node to the chain.
      getTag(tag, true).reference = reference;
   }

   public void setReference(Object object, V reference) {
      setReference(getTag(object), reference);
   }

   public V getReference(Object object) {
      return getReference(getTag(object));
   }

   public V getReferenceNoNull(Object object) {
      return getReference(getTag(object));
   }

   //=================================================================================================================
   // Value
   //-----------------------------------------------------------------------------------------------------------------

   public boolean getBoolean(Tag tag) {
      tag = getTag(tag, false);

      // Any nonzero value reads as true, so after setInt(tag, 2) getBoolean returns true.
      return tag != null ? (tag.value != 0) : false;
   }

   public boolean getBoolean(Object object) {
      return getBoolean(getTag(object));
   }

   public void setBoolean(Tag tag, boolean value) {
      getTag(tag, true).value = (value ? 1 : 0);
   }

   public void setBoolean(Object object, boolean value) {
      setBoolean(getTag(object), value);
   }

   public byte getByte(Tag tag) {
      tag = getTag(tag, false);

      // A narrowing cast keeps only the low bits: after setInt(tag, 300), getByte returns 44.
      return tag != null ? (byte)tag.value : 0;
   }

   public byte getByte(Object object) {
      return getByte(getTag(object));
   }

   public void setByte(Tag tag, byte value) {
      // The byte is sign-extended into the long, so setByte(tag, (byte) -1) followed by getInt
      // returns -1.
      getTag(tag, true).value = value;
   }

   public void setByte(Object object, byte value) {
      setByte(getTag(object), value);
   }

   public short getShort(Tag tag) {
      tag = getTag(tag, false);

      return tag != null ? (short)tag.value : 0;
   }

   public short getShort(Object object) {
      return getShort(getTag(object));
   }

   public void setShort(Tag tag, short value) {
      getTag(tag, true).value = value;
   }

   public void setShort(Object object, short value) {
      setShort(getTag(object), value);
   }

   public char getChar(Tag tag) {
      tag = getTag(tag, false);

      return tag != null ? (char)tag.value : 0;
   }

   public char getChar(Object object) {
      return getChar(getTag(object));
   }

   public void setChar(Tag tag, char value) {
      getTag(tag, true).value = value;
   }

   public void setChar(Object object, char value) {
      setChar(getTag(object), value);
   }

   public float getFloat(Tag tag) {
      tag = getTag(tag, false);

      // The float's bits sit in the low 32 bits of the long; the int cast recovers them before
      // conversion.
      return tag != null ? Float.intBitsToFloat((int)tag.value) : 0;
   }

   public float getFloat(Object object) {
      return getFloat(getTag(object));
   }

   public void setFloat(Tag tag, float value) {
      // Raw bits are stored so the exact bit pattern, NaN payloads included, reads back unchanged.
      getTag(tag, true).value = Float.floatToRawIntBits(value);
   }

   public void setFloat(Object object, float value) {
      setFloat(getTag(object), value);
   }

   public int getInt(Tag tag) {
      tag = getTag(tag, false);

      return tag != null ? (int)tag.value : 0;
   }

   public int getInt(Object object) {
      return getInt(getTag(object));
   }

   public void setInt(Tag tag, int value) {
      getTag(tag, true).value = value;
   }

   public void setInt(Object object, int value) {
      setInt(getTag(object), value);
   }

   public double getDouble(Tag tag) {
      tag = getTag(tag, false);

      // A double fills all 64 bits of the value field, with no cast needed.
      return tag != null ? Double.longBitsToDouble(tag.value) : 0.0;
   }

   public double getDouble(Object object) {
      return getDouble(getTag(object));
   }

   public void setDouble(Tag tag, double value) {
      getTag(tag, true).value = Double.doubleToRawLongBits(value);
   }

   public void setDouble(Object object, double value) {
      setDouble(getTag(object), value);
   }

   //=================================================================================================================
   // Shared
   //-----------------------------------------------------------------------------------------------------------------

   private Tag getTag(Tag tag, boolean add) {
      // A null tag is an error even for reads, unlike a chain that merely lacks this instance's
      // node.
      if (tag != null) {
         // Fast path: the head node already belongs to this instance, so no chain walk is needed.
         if (tag.accessType == this) {
            return tag;
         } else {
            return getTagSlow(tag, add);
         }
      } else {
         throw failNoTag();
      }
   }

   private Tag getTagSlow(Tag tag, boolean add) {
      Tag last = tag;

      // The walk starts after the head, which getTag already checked; last follows the current
      // tail so addTag can append without rescanning.
      for (Tag next = tag.nextTag; next != null; next = next.nextTag) {
         if (next.accessType == this) {
            return next;
         } else {
            last = next;
         }
      }

      return add ? addTag(tag, last) : null;
   }

   private Tag addTag(Tag tag, Tag last) {
      // An unowned head that is still the only node is claimed in place instead of linking a new
      // node; the CAS keeps two instances from both claiming it.
      if (tag == last && tag.accessType == null) {
         if (UnsafeUtils.compareAndSwapObject(tag, ACCESS_TYPE_OFFSET, null, this)) {
            return tag;
         }
      }

      tag = new Tag();
      // The owner is set before the node is linked, so the node already carries its owner once
      // other threads can reach it.
      tag.accessType = this;

      while (true) {
         // The CAS succeeds only while last is still the tail, that is, while its next field is
         // still null.
         if (UnsafeUtils.compareAndSwapObject(last, NEXT_TAG_OFFSET, null, tag)) {
            return tag;
         }

         // Another tag was linked first; move on to it and retry.
         last = last.nextTag;
      }
   }

   private RuntimeException failNoTag() {
      throw bistType.fail("Attempt to retrieve tag reference/value from null tag");
   }

   //=================================================================================================================
   // Unsafe
   //-----------------------------------------------------------------------------------------------------------------

   public Tag getTagOrNull(Object object) {
      // Returns whatever TagAccessor holds for the object, null included, without reporting an
      // error.
      return TagAccessor.getTag(object);
   }

   public Tag getTag(Object object) {
      Tag tag = getTagOrNull(object);

      if (tag == null) {
         failNoTag();
      }

      return tag;
   }

   /**
    * Acts on the reference field of the tag passed in, without walking the chain for this
    * instance's own node.
    */
   public boolean compareAndSetObject(Tag tag, Object expected, Object value) {
      if (tag == null) {
         failNoTag();
      }

      return UnsafeUtils.compareAndSwapObject(tag, REFERENCE_OFFSET, expected, value);
   }

   public boolean compareAndSetLong(Tag tag, long expected, long value) {
      if (tag == null) {
         failNoTag();
      }

      // Same as compareAndSetObject, but atomically replaces the long value field of the given
      // tag.
      return UnsafeUtils.compareAndSwapLong(tag, VALUE_OFFSET, expected, value);
   }

   static {
      // A field type that is not matched below leaves its offset at 0.
      long accessTypeOffset = 0;
      long nextTagOffset = 0;
      long referenceOffset = 0;
      long valueOffset = 0;

      try {
         // The instance fields of Tag are told apart by their types.
         for (Field field : Tag.class.getDeclaredFields()) {
            // Static fields are skipped because objectFieldOffset applies only to instance fields.
            if (!Modifier.isStatic(field.getModifiers())) {
               Class type = field.getType();
               long offset = UnsafeUtils.objectFieldOffset(field);

               if (type == TagAccess.class) {
                  accessTypeOffset = offset;
               } else if (type == Tag.class) {
                  nextTagOffset = offset;
               } else if (type == Object.class) {
                  referenceOffset = offset;
               } else if (type == long.class) {
                  valueOffset = offset;
               }
            }
         }
      } catch (Exception e) {
         throw BuiltInSelfTest.REFLECTION.fail(e);
      }

      ACCESS_TYPE_OFFSET = accessTypeOffset;
      NEXT_TAG_OFFSET = nextTagOffset;
      REFERENCE_OFFSET = referenceOffset;
      VALUE_OFFSET = valueOffset;
   }
}
