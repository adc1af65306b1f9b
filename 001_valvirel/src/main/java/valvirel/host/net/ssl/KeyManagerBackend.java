/*
 * Wraps JSSE KeyManager objects in opaque backends and unwraps them again, element by element,
 * keeping array order and length. Null arrays map to null. When wrapping, a null element becomes a
 * backend holding null. getInstance creates a new wrapper on every call, so one manager can have
 * several distinct backends.
 */
package valvirel.host.net.ssl;

import javax.net.ssl.KeyManager;

public class KeyManagerBackend {
    private final KeyManager keyManager;

    private KeyManagerBackend(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public static KeyManagerBackend getInstance(KeyManager keyManager) {
        return new KeyManagerBackend(keyManager);
    }
    
    public static KeyManagerBackend[] getArrayOfInstances(KeyManager[] keyManagers) {
        if (keyManagers != null) {
            int numManagers = keyManagers.length;
            KeyManagerBackend[] result = new KeyManagerBackend[numManagers];
            for (int i = 0; i < numManagers; i++) {
                result[i] = new KeyManagerBackend(keyManagers[i]);
            }
            return result;
        }
        return null;
    }
    
    public static KeyManager[] getHostKeyManagers(KeyManagerBackend[] backends) {
        if (backends != null) {
            int numManagers = backends.length;
            KeyManager[] result = new KeyManager[numManagers];
            for (int i = 0; i < numManagers; i++) {
                // A null backend element throws NullPointerException here.
                result[i] = backends[i].keyManager;
            }
            return result;
        }
        return null;
    }
}
