package valvirel.core.tainting;

import valvirel.core.java.io.WinNTFileSystemWithTaintPropagation;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JDKTaintPropagationTrampoline;

/**
 * Untainted paths go to the JDK's own normalize (NOP). A tainted path is normalized here and its
 * taint follows each character that is kept.
 */
public final class JDKTaintPropagationTrampolineImpl extends JDKTaintPropagationTrampoline {

    /**
     * Same result as UnixFileSystem.normalize: repeated slashes collapse to one and trailing
     * slashes are dropped, a path of slashes only becoming "/". A path that needs no change is
     * left to the JDK, which returns it unchanged.
     */
    @Override
    protected Object normalizeUnixPath(String path) {
        if (path == null || path.length() == 0 || TaintBackend.isNotTainted(path)) {
            return Action.NOP;
        }
        final TaintData[] taints = TaintBackend.getTaintData(path);
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        // A path of slashes only keeps its first slash.
        if (end == 0) {
            end = 1;
        }
        final StringBuilder normalized = new StringBuilder(end);
        final TaintData[] normalizedTaints = new TaintData[end];
        char prev = 0;
        for (int i = 0; i < end; i++) {
            final char c = path.charAt(i);
            if (prev == '/' && c == '/') {
                continue;
            }
            if (taints != null && i < taints.length) {
                normalizedTaints[normalized.length()] = taints[i];
            }
            normalized.append(c);
            prev = c;
        }
        if (normalized.length() == path.length()) {
            return Action.NOP;
        }
        return new ReturnAction(TaintBackend.newTaintedString(normalized.toString(),
                TaintBackend.copyOf(normalizedTaints, 0, normalized.length())));
    }

    @Override
    protected Object normalizeWinNTPath(String path) {
        if (path == null || TaintBackend.isNotTainted(path)) {
            return Action.NOP;
        }
        return new ReturnAction(WinNTFileSystemWithTaintPropagation.normalize(path));
    }
}
