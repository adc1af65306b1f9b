package valvirel.core.utils;

/**
 * File name extensions of static web content (style sheets, scripts, images, fonts, media).
 */
public final class MimeTypeUtils {

  private static final String[] STATIC_MIME_TYPE_EXTENSIONS = {
      ".css", ".js", ".map",
      ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".ico", ".svg", ".webp", ".tif", ".tiff",
      ".woff", ".woff2", ".ttf", ".otf", ".eot",
      ".mp3", ".mp4", ".ogg", ".wav", ".webm", ".avi", ".mpeg", ".swf"
  };

  private MimeTypeUtils() {
  }

  /**
   * A copy of the extensions, each with its leading dot, so each is a valid URI path suffix.
   */
  public static String[] getMimeTypeArray() {
    return STATIC_MIME_TYPE_EXTENSIONS.clone();
  }
}
