package valvirel.host;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class CustomURLClassLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void classInAJarOnThePathIsDefinedThroughDefineUrlClassWithTheJarAsCodeSource() throws Exception {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "p/C", null, "java/lang/Object", null);
        File jar = tmp.newFile("a.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("p/C.class"));
            out.write(cw.toByteArray());
        }
        final List<String> defined = new ArrayList<String>();
        CustomURLClassLoader loader = new CustomURLClassLoader(new URL[0], null) {
            @Override
            public Class<?> defineUrlClass(String name, byte[] b, int off, int len, CodeSource codeSource) {
                defined.add(name + " " + codeSource.getLocation());
                return defineClass(name, b, off, len, codeSource);
            }
        };
        assertNull(loader.findClassFromURLs("p.C", "p/C.class"));

        // the form the bootstrap loader puts on its path
        loader.addURL(new URL("jar:" + jar.toURI().toURL() + "!/"));
        Class<?> c = loader.findClassFromURLs("p.C", "p/C.class");
        assertSame(loader, c.getClassLoader());
        assertEquals("[p.C " + jar.toURI().toURL() + "]", defined.toString());
    }
}
