/*
 * Boxes a char into a Character.
 */
package valvirel.core.utils;

public final class CharacterUtils {

  public static Character valueOf(char c) {
      return c;
  }
}
