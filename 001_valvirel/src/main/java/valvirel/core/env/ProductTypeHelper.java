package valvirel.core.env;

/*
 * Stand-in: this class decodes nothing. Its methods throw UnsupportedOperationException, so the
 * hidden strings of TrialHelper and JarManifestHelper stay hidden and the trial check stays in
 * force: any failure there counts as an expired trial, which is the code's own rule.
 */
final class ProductTypeHelper {

    /** The day count that would mark a non-trial build; never produced by this stand-in. */
    static final long KEY = Long.MIN_VALUE;

    static String productTypeString;
    static long creationDateMillis;
    static String changesetHash;

    private ProductTypeHelper() {
    }

    static String asciiArrayToString(int[] ascii) {
        throw new UnsupportedOperationException("stand-in: decodes nothing");
    }

    static long extractDaysFromProductType() {
        throw new UnsupportedOperationException("stand-in: decodes nothing");
    }
}
