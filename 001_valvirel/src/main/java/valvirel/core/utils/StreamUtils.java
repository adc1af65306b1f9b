package valvirel.core.utils;

/**
 * Utility methods for streams.
 *
 */
public final class StreamUtils {
   private StreamUtils() {
   }

   /**
    * Determines if a byte array is a gzip compressed byte array.
    *
    * @param bytes an optional byte array
    * @return true if bytes is a gzip byte array.
    */
   public static boolean isGZIPCompressed(byte[] bytes) {
      // Needs at least three bytes, the first two being the gzip magic 0x1f 0x8b.
      return bytes != null && bytes.length > 2 && bytes[0] == (byte)0x1f && bytes[1] == (byte)0x8b;

   }
}
