package valvirel.core.tainting;

import sylara.unsafe.Inaccessible;

import java.util.EnumSet;

import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
public class TaintData {
    
    /**
     * Identifiers for the various user data stream and middleware taint sources  
     *
     */
    public enum Source {
        UNKNOWN,              //Not User data Source.
        SERVLET,              //ServletRequest 
        HTTP_SERVLET,         //HttpServletRequest
        HTTP_COOKIE,          //HttpServletRequest/Cookie
        DATABASE,             //ResultSet (JDBC)
        JAVA_DESERIALIZATION, //ObjectInputStream -deserialization
        XML_DESERIALIZATION,  //XML Decoding
        BUILT_IN_SELF_TEST;


        /**
         * Database and deserialization sources are not in the default set.
         */
        public static final EnumSet<Source> DEFAULT_SOURCES = EnumSet.of(SERVLET, HTTP_SERVLET, HTTP_COOKIE);
                
        public static final EnumSet<Source> ALL_SOURCES = EnumSet.allOf(Source.class);

    }

    /**
     * Get the first {@link TaintData#description} from an array of {@link TaintData}
     * of a particular {@link TaintData.Source}.
     */
    public static String getFirstTaintDescription(TaintData[] taint, EnumSet<Source> sources) {
        return getFirstTaintDescription(taint, 0, sources);
    }

    /**
     * Get the first {@link TaintData#description} from an array of {@link TaintData}
     * of a particular {@link TaintData.Source} starting from an offset position.
     */
    public static String getFirstTaintDescription(TaintData[] taint, int offset, EnumSet<Source> sources) {

        if (taint == null)
            return null;
        
        // Entries of other sources, or with a null or empty description, are skipped. An offset at
        // or past the end yields null.
        for (int i = offset; i < taint.length; i++) {
            if (taint[i] != null && sources.contains(taint[i].source) &&
                    taint[i].description != null && taint[i].description.length() != 0) {
                return taint[i].description;
            }
        }

        return null;

    }

    /**
     * Get a concatenated string of TaintData descriptions for an array of {@link TaintData}.
     *
     */
    public static String getConcatenatedTaintDataDescriptions(TaintData[] taints) {

        if(taints == null || taints.length == 0)
            return "";

        final StringBuilder taintDescriptions = new StringBuilder();
        TaintData lastTaint = null;
        // Skips consecutive repeats of the same object, compared by identity, and adds no
        // separator. Example: [a, a, null, b, a] gives the descriptions of a, b and a in sequence.
        // Null or empty input gives an empty string.
        for (int i = 0; i < taints.length; i++) {
            final TaintData tainti = taints[i];
            if (tainti != null && tainti != lastTaint) {
                taintDescriptions.append(taints[i]);
                lastTaint = tainti;
            }
        }

        return taintDescriptions.toString();

    }
    
    /**
     * Defaults to UNKNOWN with an empty description, so equals and toString never see a null
     * description from this constructor.
     */
    protected TaintData() {
        this.source = Source.UNKNOWN;
        this.description = "";
    }
    
    public Source source;

    /**
     *  Ensure this is not a tainted string 
     */

    public String description;



    public TaintData(Source source, String description) {
        this.source = source;
        this.description = untaintDescription(description);
    }

    TaintData(BuiltInSelfTest selfTest) {
        this.source = Source.BUILT_IN_SELF_TEST;
        //Test description
        this.description = "BuiltInSelfTest.TAINTING: the quick brown fox jumped over the lazy dog";
    }

   
    /**
     * A fresh String copy carries no taint data, so the stored description is never itself tainted
     * text.
     */
    protected String untaintDescription(String description) {
        if(TaintBackend.isTainted(description)) {
            description = new String(description);
        }
        return description;
    }

    public String toString() {
        return this.description;
    }

    public boolean equals(Object other) {
        if (other instanceof TaintData) {
            TaintData otherTaint = (TaintData) other;
            // Two taints are equal when source and description match, whatever their identity.
            if (this.source == otherTaint.source) {
                return this.description.equals(otherTaint.description);
            }
        }
        return false;
    }

      public int hashCode() {
        return java.util.Objects.hash(this.source, this.description);
    }

}
