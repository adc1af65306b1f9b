package valvirel.host.misc;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

@Inaccessible
public class JarCommandUtils {

    /**
     * Gets the classname of the main class of the provided file
     *
     * @param file a jar File
     * @return the class name of that jar's main class
     * @throws ClassNotFoundException if the file could not be accessed or is corrupt,
     *         or has no main class specified
     */

    public static String getMainClassNameFromJar(File file)
            throws ClassNotFoundException {
        // Every failure is reported as ClassNotFoundException, so callers handle a bad jar the
        // same way as a missing main class.
        if (!file.exists()) {
            throw new ClassNotFoundException("Error: Unable to access jarfile " + file);
        }
        try (JarFile jar = new JarFile(file.getCanonicalFile())) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                throw new ClassNotFoundException("Error: Invalid or corrupt jarfile " + file);
            }
            String mainClassName = manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
            if (mainClassName == null) {
                throw new ClassNotFoundException("no main manifest attribute, in " + file);
            }
            // An empty Main-Class value counts as a corrupt jar rather than a missing attribute.
            if (mainClassName.isEmpty()) {
                throw new ClassNotFoundException("Error: Invalid or corrupt jarfile " + file);
            }
            return mainClassName;
        } catch (IOException ioe) {
            throw new ClassNotFoundException("Error: Invalid or corrupt jarfile " + file);
        }
    }
}
