package valvirel.core.tainting;

import java.util.ArrayList;
import java.util.Collection;

import valvirel.core.servlet.TaintDataFactory;

/**
 * Applies taint data from a fixed taint source to strings, string arrays and collections.
 */
@Deprecated
public class Tainter {
  /**
   * Description given to strings tainted through setTainted(String).
   */
  static final String EMPTY_TAINT_DESCRIPTION = "";
  
  private final TaintData.Source source; 
  private final boolean forceTainting;
  
  /**
   * Uses the UNKNOWN source and never re-taints strings that are already tainted.
   */
  public Tainter() {
    super();
    forceTainting = false;
    source = TaintData.Source.UNKNOWN;
  }
  
  public Tainter(TaintData.Source source, boolean forceTainting) {
    super();
    this.source = source;
    this.forceTainting = forceTainting;
  }
  
  public TaintData.Source getSource() {
    return source;
  }
  
  /**
   * A null string and strings tainted before are returned unchanged, unless forceTainting is set.
   */
  public String setTainted(String string) {
    if (string == null) {
      return string;
    }
    if (!isTaintingEnabled()) {// quick check for the global taint status
      return string;
    }
    if (isStringTainted(string) && !forceTainting) {// already tainted and not forced
      return string; // Nothing do to, just return the string as passed in
    }
    return taintString(string, EMPTY_TAINT_DESCRIPTION);// enabled and either not tainted or forced
  }
  
  /** Taints a String, each element of a String[], or recursively each element of a Collection. */
  public Object setTainted(Object value) {
    if (!isTaintingEnabled()) {
      return value;
    }
    if (value == null) {
      return value;
    }
    if (value instanceof String) {
      return setTainted((String)value);
    }
    if (value instanceof String[]) {
      String[] strings = (String[])value;
      for(int i=0;i<strings.length;i++) {
        // Elements are replaced in place, so the caller's array is changed and the same array is
        // returned.
        strings[i] = setTainted(strings[i]);
      }
      return strings;
    }
    if (value instanceof Collection<?>) { // runtime exceptions while iterating the collection are ignored
      try {
        @SuppressWarnings("unchecked")
        Collection<Object> collection = (Collection<Object>) value;
        Collection<Object> tainted = new ArrayList<Object>(collection.size());
        for (Object stringOrCollection : collection) {
          tainted.add(setTainted(stringOrCollection));
        }
        collection.clear();
        collection.addAll(tainted);
      } catch (RuntimeException e){
      }
    }
    return value;
  }
  
  public String taintString(String string, String description) {
    // When this instance's source is disabled the input comes back untainted, even with
    // forceTainting set.
    if (!TaintBackend.isTaintSourceEnabled(source)) {
      return string;
    }
    return TaintBackend.newTaintedString(string, new TaintData(source, description));
  }
  
  public boolean isStringTainted(String str) {
    return TaintBackend.isTainted(str);
  }
  
  public boolean isTaintingEnabled() {
    return TaintBackend.isTaintingEnabled();
  }
  
  // Taints the string with the data of the current servlet request if the servlet source is enabled
  public String taintParameter(Object target, String arg) {
    if (arg != null && TaintBackend.isTaintingEnabled()) {
      if (!TaintBackend.isTaintSourceEnabled(TaintData.Source.HTTP_SERVLET)) {
        return arg;
      }
      // Taint data comes from the current servlet request rather than from this instance's source.
      return TaintBackend.newTaintedString(arg, TaintDataFactory.createTaintDataForCurrentServletRequest());
    }
    return arg;
  }
  
  public StringBuffer taintParameter(Object target, StringBuffer arg) {
    // an already tainted buffer keeps its existing taint data
    if ((arg != null && TaintBackend.isTaintingEnabled())) {
      if (!TaintBackend.isTainted(arg) && TaintBackend.isTaintSourceEnabled(TaintData.Source.HTTP_SERVLET)) {          
        // Marks every character of the buffer, from 0 to its current length.
        TaintBackend.setTainted(arg,0,arg.length(),TaintDataFactory.createTaintDataForCurrentServletRequest()); 
      }
    }
    return arg;
  }

  /**
   * Taints each String in arg with the data of the current servlet request, if tainting is enabled.
   */
  public String[] taintParameters(Object target, String[] arg) {
    // Checked once for the whole array; each element is checked again inside taintParameter.
    if (!isTaintingEnabled()) {
      return arg;
    }
    if (arg != null) {
      for (int i=0; i<arg.length; i++) {
        arg[i] = taintParameter(target, arg[i]);
      }
    }
    return arg;
  }

}
