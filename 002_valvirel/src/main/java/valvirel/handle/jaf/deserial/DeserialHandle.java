package valvirel.handle.jaf.deserial;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.deserial.DeserialBackend;

/**
 * {@link DeserialHandle } controls access to the guest <code>ObjectInputStream#readObject</code>/<code>ObjectInputStream#readUnshared</code> below
 * allowing DOS protection of the guest to a certain extent.
 */
@Inaccessible
public final class DeserialHandle {

  static DeserialBackend getBackend() {
    return DeserialBackend.getBackend();
  }

  public static void checkAccess(String method) {
    DeserialHandle.getBackend().checkSystemAccess(method);
  }

  public static void checkAccess(String method, boolean isReadUnshared) {
    if (isReadUnshared) {
      // the access check is skipped in this case
      return;
    }
    checkAccess(method);
  }
}
