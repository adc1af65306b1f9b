package valvirel.core.jaf.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintData.Source;

/**
 * The path traversal check's lexer: a "../" or an absolute prefix is an attack only where its
 * characters come from a taint source that the rule names.
 */
public class PathTraversalLexerTest {

    private static final TaintSources RULE_SOURCES = TaintSources.DEFAULT_TAINT_SOURCES;

    /**
     * Taints the characters from {@code start} to the end of {@code path} with {@code source}. The
     * description is taken as it is: untainting it would reach the tainting backend, which lies
     * behind the trial check.
     */
    private static TaintData[] taintFrom(String path, int start, Source source) {
        TaintData[] taints = new TaintData[path.length()];
        Arrays.fill(taints, start, path.length(), new TaintData(source, "param") {
            @Override
            protected String untaintDescription(String description) {
                return description;
            }
        });
        return taints;
    }

    @Test
    public void relativeTraversalIsAnAttackOnlyWhereARuleSourceTaintsIt() {
        PathTraversalLexer lexer = new PathTraversalLexer("/");
        String path = "files/../../etc/passwd";
        assertEquals(6, lexer.lexForRelativePath(path, taintFrom(path, 6, Source.HTTP_SERVLET), RULE_SOURCES));
        // the application's own "../" before the user's input is not an attack
        assertFalse(PathTraversalLexer.isAttack(lexer.lexForRelativePath(path, taintFrom(path, 12, Source.SERVLET), RULE_SOURCES)));
        // a source that the rule leaves out
        assertFalse(PathTraversalLexer.isAttack(lexer.lexForRelativePath(path, taintFrom(path, 0, Source.DATABASE), RULE_SOURCES)));
    }

    @Test
    public void absolutePathsFollowTheLexersFileSystemStyle() {
        String unix = "/etc/passwd";
        assertEquals(0, new PathTraversalLexer("/").lexForAbsolutePath(unix, taintFrom(unix, 0, Source.SERVLET), RULE_SOURCES));
        PathTraversalLexer windows = new PathTraversalLexer("\\");
        String drive = "C:\\Windows\\win.ini";
        assertEquals(1, windows.lexForAbsolutePath(drive, taintFrom(drive, 1, Source.SERVLET), RULE_SOURCES));
        String slashDrive = "/C:/boot.ini";
        assertEquals(2, windows.lexForAbsolutePath(slashDrive, taintFrom(slashDrive, 2, Source.SERVLET), RULE_SOURCES));
        // the separator after the drive belongs to the prefix too, as with "C:\"
        assertEquals(3, windows.lexForAbsolutePath(slashDrive, taintFrom(slashDrive, 3, Source.SERVLET), RULE_SOURCES));
        assertEquals(2, windows.lexForAbsolutePath(drive, taintFrom(drive, 2, Source.SERVLET), RULE_SOURCES));
        String relative = "docs\\readme.txt";
        assertFalse(PathTraversalLexer.isAttack(windows.lexForAbsolutePath(relative, taintFrom(relative, 0, Source.SERVLET), RULE_SOURCES)));
    }
}
