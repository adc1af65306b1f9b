package valvirel.core.utils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import valvirel.core.config.BuiltInSelfTest;

public class MethodAccessTest {

    @Test(expected = UnsupportedOperationException.class)
    public void memberOutOfReachIsUnsupportedAtItsUse() {
        // java.base keeps jdk.internal.loader closed to this module (JavacCompilerLoader's ADD_URL).
        MethodAccess<Void> addURL = new MethodAccess<>(BuiltInSelfTest.REFLECTION, null, "jdk/internal/loader/URLClassPath.addURL(Ljava/net/URL;)V");
        assertFalse(addURL.isSupported());
        addURL.invoke(null, (Object) null);
    }
}
