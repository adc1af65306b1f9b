/*
 * Supplies the serialization helpers that stand in for java.io.ObjectStreamClass internals. They
 * convert between byte buffers and float or double arrays in big-endian order, look up a class's
 * serialVersionUID, and check whether a class has a static initializer. The conversions write or
 * read 4 bytes per float and 8 per double starting at the given offsets, and do no bounds checks
 * of their own.
 */
package valvirel.host.io;

import sylara.unsafe.Inaccessible;

import java.io.ObjectStreamClass;

/******************************************************************************
 * This file replaces java.io.ObjectStreamClass.
 *
 *
 *
 ******************************************************************************/

@Inaccessible
public final class ObjectStreamBackend {

  //------------------------------------------------------------------------------------------
  // Methods
  //------------------------------------------------------------------------------------------


  public static boolean hasClinit(Class cls) {
    // Delegates to the nested accessor, the only caller of ObjectStreamClass.hasStaticInitializer
    // in the class.
    return PrivilegedAccessor.hasStaticInitializer(cls);
  }

  /*
   * Buffer -> float array.
   */
  public final static void bytesToFloats(byte[] src, int srcpos, float[] dst, int dstpos, int nfloats) {
    int bitmask = 0xFF;
    for (int i = 0; i < nfloats; i++) {
      int val = 0;
      // Assembles each value most-significant byte first, e.g. bytes 3F 80 00 00 give 0x3F800000,
      // which is 1.0f.
      for (int j = 3, shift = j*8, spos = i*4; j >= 0; j--, shift -= 8, spos++) {
        // Masking with 0xFF stops a negative byte from sign-extending into the higher bits already
        // set.
        val |= (src[srcpos + spos] & bitmask) << shift;
      }
      dst[dstpos + i] = Float.intBitsToFloat(val);
    }
  }

  /*
   * Buffer -> double array.
   */
  public static void bytesToDoubles(byte[] src, int srcpos, double[] dst, int dstpos, int ndoubles) {
    // The mask is a long so the masked byte is widened to long before shifts of up to 56 bits,
    // which an int shift would wrap.
    long bitmask = 0xFF;
    for (int i = 0; i < ndoubles; i++) {
      long val = 0;
      for (int j = 7, shift = j*8, spos = i*8; j >= 0; j--, shift -= 8, spos++) {
        val |= (src[srcpos + spos] & bitmask) << shift;
      }
      dst[dstpos + i] = Double.longBitsToDouble(val);
    }
  }

  /*
   * Float array -> buffer
   */
  public static void floatsToBytes(float[] src, int srcpos, byte[] dst, int dstpos, int nfloats) {
    int bitmask = 0xFF;
    for (int i = 0; i < nfloats; ++i) {
      // Raw bits keep the exact NaN payload instead of collapsing it to the canonical NaN.
      int val = Float.floatToRawIntBits(src[srcpos + i]);
      for (int j = 3, shift = j*8, dpos = i*4; j >= 0; j--, shift -= 8, dpos++) {
        // Writes the highest byte first, the inverse of bytesToFloats.
        dst[dstpos + dpos] = (byte)((val >>> shift) & bitmask);
      }
    }
  }

  /*
   * Double array -> buffer
   */
  public static void doublesToBytes(double[] src, int srcpos, byte[] dst, int dstpos, int ndoubles) {
    int bitmask = 0xFFFF;
    for (int i = 0; i < ndoubles; i++) {
      long val = Double.doubleToRawLongBits(src[srcpos + i]);
      for (int j = 7, shift = j*8, dpos = i*8; j >= 0; j--, shift -= 8, dpos++) {
        dst[dstpos + dpos] = (byte)((val >>> shift) & bitmask);
      }
    }
  }

  /*
   * SUID
   */
  public static long getSerialVersionUID(String className) {
    Class clazz = null;
    ObjectStreamClass oc = null;

    try {
      // Loads through the bootstrap loader (null) without running static initializers (false).
      clazz = Class.forName(className, false, null);
      oc = ObjectStreamClass.lookup(clazz);
    } catch (ClassNotFoundException ex) {
      return 0;
    }

    // ObjectStreamClass.lookup returns null for a class that is not Serializable, so both that
    // case and an unknown class give 0.
    return oc == null ? 0 : oc.getSerialVersionUID();
  }


  //------------------------------------------------------------------------------------------
  // Privileged Accessors
  //------------------------------------------------------------------------------------------

  @Inaccessible
  private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

    private static boolean hasStaticInitializer(Class cls) {
      return ObjectStreamClass.hasStaticInitializer(cls);
    }

  }

}
