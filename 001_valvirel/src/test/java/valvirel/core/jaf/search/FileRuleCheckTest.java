package valvirel.core.jaf.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renlera.api.core.ArmrRule;
import renlera.api.library.ArmrLibrary;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.UncachedNativeSecurityInterceptor;

/**
 * ARMR library rules transferred into the active FILE_NATIVE tree decide the native libraries the
 * load hook asks about (UncachedNativeSecurityInterceptor, given the library's canonical path).
 * Once one allow rule exists, a library no rule names is refused.
 */
public class FileRuleCheckTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private static File signed;

    private static String library(String action, String... paths) {
        StringBuilder list = new StringBuilder();
        for (String path : paths) {
            list.append(list.length() == 0 ? "" : ", ").append('"').append(path).append('"');
        }
        return "  library(\"" + action + paths[0] + "\"):\n    load(" + list + ")\n    " + action + "()\n  endlibrary\n";
    }

    private static void write(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    @BeforeClass
    public static void transferRules() throws Exception {
        signed = new File(DIR.getRoot().getCanonicalFile(), "libsig.so");
        write(signed, "signed build");
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("signed build".getBytes("UTF-8"))));
        for (ArmrRule rule : ArmrRuleText.read(library("protect", "/opt/app/lib/bad")
                + library("allow", "/opt/app/lib", "libtrusted.so", signed.getPath() + ";" + md5))) {
            ArmrRuleToLegacyRule.transfer((ArmrLibrary) rule, ArmrRuleText.active());
        }
    }

    @Test
    public void libraryUnderDeniedFolderIsRefusedAndOtherLoads() {
        assertFalse(UncachedNativeSecurityInterceptor.isAllowed("/opt/app/lib/bad/libx.so"));
        assertTrue(UncachedNativeSecurityInterceptor.isAllowed("/opt/app/lib/libgood.so"));
    }

    @Test
    public void unlistedLibrariesAreRefusedOnceAnAllowRuleExists() {
        assertFalse(UncachedNativeSecurityInterceptor.isAllowed("/usr/lib/libz.so"));
    }

    @Test
    public void bareFileNameMatchesInAnyFolderAndChecksumRuleHoldsOnlyForTheSameContent() throws IOException {
        assertTrue(UncachedNativeSecurityInterceptor.isAllowed("/usr/lib/libtrusted.so"));
        assertFalse(UncachedNativeSecurityInterceptor.isAllowed("/usr/lib/libtrusted.so.1"));
        assertTrue(UncachedNativeSecurityInterceptor.isAllowed(signed.getPath()));
        File tampered = new File(DIR.getRoot().getCanonicalFile(), "tampered");
        write(tampered, "patched build");
        assertTrue(tampered.renameTo(signed));
        assertFalse(UncachedNativeSecurityInterceptor.isAllowed(signed.getPath()));
    }
}
