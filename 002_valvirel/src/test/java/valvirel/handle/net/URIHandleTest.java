package valvirel.handle.net;

import static org.junit.Assert.*;

import org.junit.Test;

import valvirel.core.recompiler.Tag;

/**
 * The URI(String) exit hook keeps only the file path of a file URI, whatever the case of its
 * scheme and however many slashes follow it, and no path for other schemes.
 */
public class URIHandleTest {

    private static Object pathRef(String uri) {
        Tag tag = new Tag();
        URIHandle.init(tag, null, uri);
        return tag.reference;
    }

    @Test
    public void pathRefIsTheFilePath() {
        assertEquals("/tmp/a.txt", pathRef("file:///tmp/a.txt"));
        assertEquals("/tmp/a.txt", pathRef("file:/tmp/a.txt"));
        assertEquals("/tmp/a.txt", pathRef("FILE:///tmp/a.txt"));
        assertNull(pathRef("http://example.com/tmp/a.txt"));
    }
}
