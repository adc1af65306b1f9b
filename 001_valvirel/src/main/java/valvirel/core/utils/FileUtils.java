package valvirel.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileUtils {

  private FileUtils() {
  }

  /**
   * Replaces a leading "~" (alone or followed by a separator) with the user's home directory.
   * Any other path is returned unchanged.
   */
  public static String expandHome(String path) {
    if (path.equals("~"))
      return System.getProperty("user.home");
    if (path.startsWith("~/") || path.startsWith("~" + File.separator))
      return System.getProperty("user.home") + path.substring(1);
    return path;
  }

  /**
   * An absolute path is returned as is; a relative one is resolved against the given directory.
   */
  public static String resolveAbsolutePath(String path, String baseDir) {
    File file = new File(path);
    if (file.isAbsolute())
      return file.getPath();
    return new File(baseDir, path).getPath();
  }

  /**
   * True if the MD5 digest of the file's content, in hex, equals the given checksum (case is
   * ignored). An unreadable file gives false.
   */
  public static boolean isChecksumMatch(String md5, File file) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      InputStream in = new FileInputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
          digest.update(buffer, 0, n);
      } finally {
        in.close();
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest())
        hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      return hex.toString().equalsIgnoreCase(md5.trim());
    } catch (IOException e) {
      return false;
    } catch (NoSuchAlgorithmException e) {
      return false;
    }
  }
}
