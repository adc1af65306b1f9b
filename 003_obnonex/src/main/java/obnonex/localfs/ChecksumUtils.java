package obnonex.localfs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import obnonex.safezone.Logger;

public final class ChecksumUtils {

    private static final Logger logger = Logger.getInstance();

    /**
     * Computed once. Missing and empty files both map to this value, so they compare equal.
     */
    private static final String EMPTY_FILE_MD5_HASH = md5hash("".getBytes());

    private ChecksumUtils() {
    }


    /**
     * @param file File
     * @return MD5 hash of the file represented as sequential characters representing a Hexadecimal number
     */
    public static String calculateMd5Checksum(final File file) {
        try {
            // A missing file returns the empty-content hash rather than null; null is returned
            // only when reading fails.
            if (!file.exists() || file.length() == 0l) {
                return EMPTY_FILE_MD5_HASH;
            }
            final String md5Checksum = md5hash(FileOperations.fileContent(file));
            logger.debug("MD5 checksum of file (" + file.getCanonicalPath() + ") is: " + md5Checksum);
            return md5Checksum;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return MD5 hash of a byte array
     */
    private static String md5hash(byte[] bytes) {
        byte[] digest = md5digest(bytes);
        // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so a digest
        // starting with byte 0x00 gives 30 or fewer hex digits instead of 32.
        return (new BigInteger(1, digest)).toString(16);
    }

    /**
     * @return MD5 hash of a byte array
     */
    private static byte[] md5digest(byte[] bytes) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            logger.debug("MD5 algorithm could not be found and MD5 calculation failed");
            // An empty digest reaches md5hash as zero, which it renders as "0".
            digest = new byte[0];

        }
        return digest;
    }
}
