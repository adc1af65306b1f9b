/*
 * Appends a path to an existing path-list property, joined with the host path separator.
 */
package valvirel.handle.util;

import java.util.Properties;

import valvirel.core.utils.StringUtils;
import valvirel.host.io.FileBackend;

public class PropertiesUtils {

    public static void appendPathIntoProperty(final Properties props,
                                              final String key, final String path) {
        final String propValue = props.getProperty(key);

        // Nothing changes when the path is empty or the key is absent. An empty existing value is
        // replaced by the path alone. Example: "a" plus "b" with separator ":" gives "a:b".
        if (path.length() == 0 || propValue == null) {
            return;
        } else {
            props.setProperty(key,
                    propValue.length() == 0 ? path : StringUtils.join(
                            new String[]{
                                    propValue, path
                            },
                            FileBackend.pathSeparator()
                    )
            );
        }
    }

}
