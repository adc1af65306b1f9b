package valvirel.core.java.io;

/**
 * The path syntax of java.io.WinNTFileSystem that the normalization copy needs: the backslash
 * separator, the forward slash it also accepts, and drive letters.
 */
final class WinNTFileSystemRI {
  static final char slash = '\\';
  static final char altSlash = '/';

  private WinNTFileSystemRI() {
  }

  static boolean isSlash(char c) {
    return (c == '\\') || (c == '/');
  }

  static boolean isLetter(char c) {
    return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
  }
}
