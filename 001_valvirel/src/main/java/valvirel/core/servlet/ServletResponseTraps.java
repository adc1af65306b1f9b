/*
 * Intercepts servlet response operations: getting a writer, output stream or JSP writer, setting
 * content length, adding cookies, and setting headers or redirects. Each output getter first
 * fetches the real object. It then uses flags, the content type and XSS/CSRF rules to decide
 * whether to return a verifying proxy instead, and records each proxy in the current
 * ServletServiceEvent state under the original object so later lookups reuse it. Header, cookie
 * and redirect calls run taint-driven CRLF, redirect and CSRF checks, then either return without
 * forwarding or pass the call, possibly rewritten, to ServletResponseAccess. When a proxy cannot
 * be built or a wrapping step throws, the unwrapped output is returned.
 */
package valvirel.core.servlet;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.csrf.CSRFBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.StringUtils;

class ServletResponseTraps {

  
  /**
   * The lower-cased flag is read once at class load. "all" must match exactly, but "writer",
   * "stream" and "jsp" are matched as substrings, so a value such as "writer,jsp" skips writer and
   * JSP verifiers while output streams are still wrapped.
   */
  private static final String DISABLE_OUTPUT_VERIFIERS = Flag.getValue("com.obnonex.DisableHttpOutputVerifiers").toLowerCase();
  private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();
  private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
  
  /**
   * Receiver for the protected verifier factory methods; the static entry points construct every
   * proxy through it.
   */
  private static final ServletResponseTraps INSTANCE = new ServletResponseTraps();

  private static final String LOCATION_HEADER = "Location";
  
  private static CSRFBackend csrfBackend;
  private static CSRFHandle csrfHandle;
  private static RedirectHandle redirectHandle;
  private static HeaderHandle headerHandle;
  static {
    // csrfHandle shares this backend with setContentLength, which asks the same backend whether
    // the current servlet is the default one.
    csrfBackend = new CSRFBackend();
    csrfHandle = new CSRFHandle(csrfBackend);
    redirectHandle = new RedirectHandle();
    headerHandle = new HeaderHandle();
  }

  private static final String[] HTML_CONTENT_TYPES = {
    "text/html"
  };
  
  /**
   * Trims the value and matches each entry as a case-insensitive prefix, so " text/html;
   * charset=UTF-8" and "TEXT/HTML" both count, while "application/xhtml+xml" does not.
   */
  private static boolean isSupportedContentType(String application) {
    application = application.trim();
    for (String contentType : HTML_CONTENT_TYPES) {
      if (application.regionMatches(true, 0, contentType, 0, contentType.length())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * With no request URI recorded for the current event the answer is false. Otherwise XssBackend
   * decides whether HTML lexing is enforced for that URI, which is the stricter test applied to
   * non-HTML content types.
   */
  private static boolean xssRuleForURIEnabled() {
    String requestURI = ServletServiceEvent.getCurrentHttpRequestURI();
    if (requestURI == null) {
      return false;
    }
    return XssBackend.shouldEnforceHTMLLexing(requestURI);
  }
  
  /**
   * True when XssBackend finds either a rule for the current URI or a default rule; the URI is
   * passed on even when it is null.
   */
  private static boolean xssRuleForURIorDefaultEnabled() {
    return null != XssBackend.getXSSRuleForURIorDefault(
            ServletServiceEvent.getCurrentHttpRequestURI());
  }
  
  /**
   * Refuses to wrap when the response or output is null, when the output class belongs to the
   * agent, or when the response is not an HTTP servlet response. Otherwise the result depends on
   * the content type and the active XSS/CSRF rules.
   */
  private static boolean shouldCreateVerifier(Object response, Object output, String application) {
    if (response == null || output == null) {
      if (DEBUG_BUILD) {
        VMLog.debugWithTrace(LOG_CATEGORY, "Failed to create a verifier because there is no response or output object!");
      }
      return false;
    }
    
    // Outputs implemented by the agent's own classes are not wrapped.
    if (output.getClass().getName().startsWith("valvirel")) {
      return false;
    }
    
    if (!ServletResponseAccess.get().isHttpServletResponse(response)) {
      return false;
    }
    // A known non-HTML type is wrapped only if the URI's rule forces HTML lexing. A missing or
    // empty type, such as the null from a failed getContentType, falls through to the broader
    // test, where a default XSS rule or an enabled CSRF rule is enough.
    if (!StringUtils.isNullOrEmpty(application) && !isSupportedContentType(application)) {
      return xssRuleForURIEnabled();
    }

    return xssRuleForURIorDefaultEnabled() || csrfHandle.isRuleEnabled();
  }
  
  /**
   * Any exception from the accessor is logged and becomes null, which shouldCreateVerifier treats
   * as an unknown content type rather than an error.
   */
  private static String getContentType(Object response) {
    try {
      return ServletResponseAccess.get().getContentType(response);
    } catch (Exception unsupported) {
      VMLog.debug(LogCategory.SERVLET, "Failed to get the content type of the" + "Servlet response: " + response);
      return null;
    }
  }

  /**
   * Static synchronized, so building PrintWriter, JSP and stream verifiers is serialized on the
   * class monitor. A null verifier means construction failed, and the caller gets the original
   * writer back.
   */
  private static synchronized Object newPrintWriter(String application, Object response, Object out) {
    ServletOutputVerifier verifier = INSTANCE.newPrintWriterVerifier(application, out);
    if (verifier == null) {
      return out;
    }
    return getVerifiedOutput(verifier, out);
  }

  private static synchronized Object newJspWriter(String application, Object response, Object out) {
    ServletOutputVerifier verifier = INSTANCE.newJspWriterVerifier(application, out);
    if (verifier == null) {
      return out;
    }
    return getVerifiedOutput(verifier, out);
  }

  private static synchronized OutputStream newServletOutputStream(String application, Object response, OutputStream out) {
    ServletOutputVerifier verifier = INSTANCE.newServletOutputStreamVerifier(application, out);
    if (verifier == null) {
      return out;
    }
    return (OutputStream) getVerifiedOutput(verifier, out);
  }

  /**
   * Stores the original-to-proxy mapping in the current event before returning. This lets the
   * lookup methods hand back the same proxy on a repeated getWriter, getOutputStream or getOut
   * call instead of wrapping a second time.
   */
  private static Object getVerifiedOutput(ServletOutputVerifier verifier, Object out) {
    Object proxy = verifier.getVerifiedOutput();
    ServletServiceEvent.setCurrentState(out, proxy);
    return proxy;
  }

  /**
   * Any Throwable from the proxy constructor is reported to the servlet self-test when that is
   * enabled, and the method then returns null, so the caller falls back to the raw output.
   */
  protected ServletOutputVerifier newPrintWriterVerifier(String application, Object out) {
    try {
      return new ServletPrintWriterProxy(application, out);
    } catch (Throwable t) {
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
      return null;
    }
  }

  protected ServletOutputVerifier newJspWriterVerifier(String application, Object out) {
    try {
      return new JspWriterProxy(application, out);
    } catch (Throwable t) {
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
      return null;
    }
  }

  protected ServletOutputVerifier newServletOutputStreamVerifier(String application, OutputStream out) {
    try {
      return new ServletOutputStreamProxy(application, out);
    } catch (Throwable t) {
      BuiltInSelfTest.SERVLET.failIfEnabled(t);
      return null;
    }
  }

  /**
   * Reuses the proxy already stored for this writer in the current event. Only when none is stored
   * does it log and build a new one.
   */
  private static Object lookupPrintWriter(String application, Object response, Object out) {
    Object proxy = ServletServiceEvent.getCurrentStateValue(out);
    if (proxy != null) {
      return proxy;
    }
    if (DEBUG_BUILD) {
      VMLog.debug(LOG_CATEGORY, "Creating new PrintWriter verifier for class: " + out.getClass().getName());
    }
    return newPrintWriter(application, response, out);
  }
  
  /**
   * The real writer is fetched outside the try, so errors from the container propagate unchanged.
   * Anything thrown while deciding on or building a wrapper is reported to the self-test, and the
   * unwrapped writer is returned.
   */
  static Object invokeGetWriter(Object response) throws IOException {
    Object out = ServletResponseAccess.get().getWriter(response);
    try {
      if (DISABLE_OUTPUT_VERIFIERS.contains("writer") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
        if (DEBUG_BUILD) {
          VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + out.getClass().getName());
        }
        return out;
      }
      String application = getContentType(response);
      if (!shouldCreateVerifier(response, out, application)) {
        if (DEBUG_BUILD) {
          VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + out + " with content-type: " + application);
        }
        return out;
      }
      // One specific writer wrapper class, matched by its fully qualified name, is always returned
      // unwrapped even when the rules would ask for a verifier; the stream and JSP paths have no
      // such exclusion.
      if ("oracle.adfinternal.view.faces.config.rich.XmlPrintWriterWrapper".equals(out.getClass().getName())) {
        if (DEBUG_BUILD) {
          VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + out + " with content-type: " + application);
        }
        return out;
      }
      Object proxy = lookupPrintWriter(application, response, out);
      if (proxy == null) {
        return out;
      }
      return proxy;
    } catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
      return out;
    }
  }

  private static OutputStream lookupOutputStream(String application, Object response, OutputStream out) {
    // The stored value is cast to OutputStream, so a value of another type under this key raises
    // ClassCastException; invokeGetOutputStream catches that and returns the raw stream.
    OutputStream proxy = (OutputStream)ServletServiceEvent.getCurrentStateValue(out);
    if (proxy != null) {
      return proxy;
    }
    if (DEBUG_BUILD) {
      VMLog.debug(LOG_CATEGORY, "Creating new StreamWriter verifier for class: " + out.getClass().getName());
    }
    return newServletOutputStream(application, response, out);
  }

  /**
   * Follows the same flow as invokeGetWriter, keyed on the "stream" flag and without the
   * class-name exclusion.
   */
  static OutputStream invokeGetOutputStream(Object response) throws IOException {
    OutputStream out = ServletResponseAccess.get().getOutputStream(response);
    try {
      if (DISABLE_OUTPUT_VERIFIERS.contains("stream") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
        if (DEBUG_BUILD) {
          VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + out.getClass().getName());
        }
        return out;
      }
      String application = getContentType(response);
      if (!shouldCreateVerifier(response, out, application)) {
        if (DEBUG_BUILD) {
          VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + out + " with content-type: " + application);
        }
        return out;
      }
      OutputStream proxy = lookupOutputStream(application, response, out);
      if (proxy == null) {
        return out;
      }
      return proxy;
    } catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
      return out;
    }
  }

  
  private static Object lookupJspWriter(Object response, Object out, String application) {
    Object proxy = ServletServiceEvent.getCurrentStateValue(out);
    if (proxy != null) {
      return proxy;
    }
    if (DEBUG_BUILD) {
      VMLog.debug(LOG_CATEGORY, "Creating new JSP verifier for class: " + out.getClass().getName());
    }
    return newJspWriter(application, response, out);
  }

  /**
   * Shared by invokeGetOut and invokePopBody. The response whose content type drives the decision
   * comes from the page context, not from the writer. Unlike the writer and stream paths, the flag
   * check also runs inside the try, and a rule refusal is not logged.
   */
  private static Object getJspWriter(Object object, Object pageContext) {
    try {
      if (DISABLE_OUTPUT_VERIFIERS.contains("jsp") || DISABLE_OUTPUT_VERIFIERS.equals("all")) {
        if (DEBUG_BUILD) {
          VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + object.getClass().getName());
        }
        return object;
      }
      JspContextAccess jspContextAccess = JspContextAccess.get();
      Object response = jspContextAccess.getResponse(pageContext);
      String application = getContentType(response);
      if (!shouldCreateVerifier(response, object, application)) {
        return object;
      }
      Object proxy = lookupJspWriter(response, object, application);
      if (proxy == null) {
        return object;
      }
      return proxy;
    } catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
      return object;
    }
  }

  
  static Object invokeGetOut(Object pageContext) {
    JspContextAccess jspContextAccess = JspContextAccess.get();
    Object out = jspContextAccess.getOut(pageContext);
    return getJspWriter(out, pageContext);
  }

  /**
   * Pops the body through the page context first, then passes the writer that popBody returned
   * through the same checks as getOut.
   */
  static Object invokePopBody(Object pageContext) {
    JspContextAccess jspContextAccess = JspContextAccess.get();
    Object out = jspContextAccess.popBody(pageContext);
    return getJspWriter(out, pageContext);
  }

  
  /**
   * Rejects a null response before any taint check or rule call runs.
   */
  private static void checkNull(Object response) {
    if (response == null) {
      throw new NullPointerException();
    }
  }

  /**
   * With the CSRF rule on, the value stored under this response in the current event is treated as
   * the servlet. The length is not forwarded when that servlet is present and is not the default
   * servlet; when nothing is stored, or the servlet is the default one, the length is set.
   */
  static void setContentLength(Object response, int length) {
    checkNull(response);
    if (csrfHandle.isRuleEnabled()) {
      Object servlet = ServletServiceEvent.getCurrentStateValue(response);
      if ((servlet != null) && !(csrfBackend.isDefaultServlet(servlet))) {
        return;
      }
    }
    ServletResponseAccess.get().setContentLength(response, length);
  }

  /**
   * Checks run only when cookie CRLF validation is enabled. Tainted attributes are validated in
   * the order name, value, domain, path, comment, and the first rejection returns without adding
   * the cookie. Untainted attributes are not validated, and unlike the header methods the response
   * is not null-checked here.
   */
  public static void addCookie(Object response, Object cookie) {
    if (HttpRuleBackend.shouldPerformCRLFInjectionAttackOnCookies()) {
      CookieAccess cookieAccess = CookieAccess.get();
      String name = cookieAccess.getName(cookie);
      if (TaintBackend.isTainted(name)) {
        if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-name", name, name)) {
          return;
        }
      }
      String value = cookieAccess.getValue(cookie);
      if (TaintBackend.isTainted(value)) {
        if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-value", name, value)) {
          return;
        }
      }
      String domain = cookieAccess.getDomain(cookie);
      if (TaintBackend.isTainted(domain)) {
        if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-domain", name, domain)) {
          return;
        }
      }
      String path = cookieAccess.getPath(cookie);
      if (TaintBackend.isTainted(path)) {
        if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-path", name, path)) {
          return;
        }
      }
      String comment = cookieAccess.getComment(cookie);
      if (TaintBackend.isTainted(comment)) {
        if (HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-comment", name, comment)) {
          return;
        }
      }
    }
    ServletResponseAccess.get().addCookie(response, cookie);
  }

  public static void addHeader(Object response, String name, String value) {
    checkNull(response);
    // name.trim() runs before any check, so a null header name throws NullPointerException.
    boolean locationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
    final boolean isHeaderNameTainted = TaintBackend.isTainted(name);
    final boolean isHeaderValueTainted = TaintBackend.isTainted(value);
    
    if (isHeaderNameTainted) {
      if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
        return;
      }
    }
    if (isHeaderValueTainted) {
      if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
        return;
      }
    }
    // The redirect rule is consulted only for a tainted Location value. The CSRF rewrite below
    // applies to Location whether or not it is tainted, and it runs only after the CRLF and
    // redirect checks have passed.
    if (locationHeader && isHeaderValueTainted && redirectHandle.isRuleEnabled()) {
      if (redirectHandle.isRedirectAttack(response, value)) {
        return;
      }
    }
    if (locationHeader && csrfHandle.isRuleEnabled()) {
      value = csrfHandle.handleHttpRedirect(value);
    }
    
    // If removeInjectedHeader returns true for this name, the header is set rather than appended.
    // For example, addHeader on such a name ends in setHeader, which leaves one value instead of
    // two.
    if (headerHandle.isRuleEnabled()) {
        if (headerHandle.removeInjectedHeader(name)) {
            ServletResponseAccess.get().setHeader(response, name, value);
            return;
        }
    }
    
    ServletResponseAccess.get().addHeader(response, name, value);
  }

  static void setHeader(Object response, String name, String value) {
    checkNull(response);
    boolean locationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
    final boolean isHeaderNameTainted = TaintBackend.isTainted(name);
    final boolean isHeaderValueTainted = TaintBackend.isTainted(value);
    
    if (isHeaderNameTainted) {
      if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
        return;
      }
    }
    if (isHeaderValueTainted) {
      if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
        return;
      }
    }
    
    if (locationHeader && isHeaderValueTainted && redirectHandle.isRuleEnabled()) {
        if (redirectHandle.isRedirectAttack(response, value)) {
            return;
        }
    }
    if (locationHeader && csrfHandle.isRuleEnabled()) {
      value = csrfHandle.handleHttpRedirect(value);
    }
    if (headerHandle.isRuleEnabled()) {
        // Unlike addHeader, this ignores the result of removeInjectedHeader, because setHeader
        // replaces the value either way.
        headerHandle.removeInjectedHeader(name);
    }
    
    ServletResponseAccess.get().setHeader(response, name, value);
  }
  
  /**
   * The location gets the same CRLF and redirect checks as a tainted Location header. CSRF
   * rewriting applies whether or not it is tainted. A rejected redirect sends the rule's error
   * status in place of the redirect.
   */
  static void sendRedirect(Object response, String location) throws IOException {
    // CRLF validation runs first, then the redirect rule, and the CSRF rewrite comes last, so both
    // checks see the location exactly as the caller passed it.
    checkNull(response);
    boolean locationTainted = TaintBackend.isTainted(location);
    
    if (locationTainted) {
        if (HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", LOCATION_HEADER, location)) {
            return;
        }
    }
    
    if (locationTainted && redirectHandle.isRuleEnabled() && redirectHandle.isRedirectAttack(response, location)) {
        return;
    }
    if (csrfHandle.isRuleEnabled()) {
      location = csrfHandle.handleHttpRedirect(location);
    }
    
    ServletResponseAccess.get().sendRedirect(response, location);
  }
}
