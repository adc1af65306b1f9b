/*
 * Static front to one ThreadEventCache that holds state for the servlet traps. The set methods
 * write into a ThreadEvent supplied by the caller. The getCurrent methods and the state methods
 * read or write whichever event EVENTS reports as current. Besides the ServletServiceEventKeys
 * entries, the same state accepts arbitrary objects as keys, which ServletResponseTraps uses to
 * map original outputs to their proxies and responses to servlets. The String getters cast on
 * read, so a non-String stored through an Object setter surfaces as ClassCastException there.
 */
package valvirel.core.servlet;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.tainting.TaintBackend;

@Inaccessible
public final class ServletServiceEvent {

  private static final ThreadEventCache EVENTS = new ThreadEventCache();

  public static ThreadEvent startEvent() {
    return EVENTS.startEvent();
  }

  /**
   * Does nothing when getCurrentEvent returns null.
   */
  public static void endCurrentEvent() {
    ThreadEvent event = getCurrentEvent();
    if (event != null) {
      event.endEvent();
    }
  }

  public static ThreadEvent getCurrentEvent() {
    return EVENTS.getCurrentEvent();
  }

  static Object getCurrentStateValue(Object object) {
    return EVENTS.getCurrentStateValue(object);
  }

  /**
   * Returns the cache's result unchanged; ServletResponseTraps ignores this result when it records
   * proxies.
   */
  static boolean setCurrentState(Object object, Object value) {
    return EVENTS.setCurrentState(object, value);
  }

  public static boolean clearCurrentState(Object object) {
    return EVENTS.clearCurrentState(object);
  }

  public static void setHttpRequestURI(ThreadEvent event, Object o) {
    event.setState(ServletServiceEventKeys.HTTP_REQUEST_URI, o);
  }

  /**
   * Reads from the event passed in, whereas the no-argument overload below reads from whichever
   * event is current.
   */
  public static String getCurrentHttpRequestURI(ThreadEvent ev) {
    return (String) ev.getState(ServletServiceEventKeys.HTTP_REQUEST_URI);
  }

  public static String getCurrentHttpRequestURI() {
    return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.HTTP_REQUEST_URI);
  }

  static void setHttpSessionID(ThreadEvent event, Object o) {
    event.setState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID, o);
  }

  public static String getCurrentHttpSessionID(ThreadEvent event) {
    return (String) event.getState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID);
  }

  static void setRequestRemoteAddress(ThreadEvent event, Object o) {
    event.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, o);
  }

  public static String getCurrentRequestRemoteAddress(ThreadEvent event) {
    return (String) event.getState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS);
  }

  static void setRequestRemoteUser(ThreadEvent event, Object o) {
    event.setState(ServletServiceEventKeys.REQUEST_REMOTE_USER, o);
  }

  public static String getCurrentRequestRemoteUser(ThreadEvent event) {
    return (String) event.getState(ServletServiceEventKeys.REQUEST_REMOTE_USER);
  }

  public static void setServletResponse(ThreadEvent ev, Object o) {
    ev.setState(ServletServiceEventKeys.SERVLET_RESPONSE, o);
  }

  public static Object getCurrentServletResponse() {
    return EVENTS.getCurrentStateValue(ServletServiceEventKeys.SERVLET_RESPONSE);
  }

  static void setRequestLocalAddress(ThreadEvent event, Object o) {
    event.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, o);
  }

  static String getCurrentRequestLocalAddress() {
    return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS);
  }

  static void setLocalName(ThreadEvent event, Object o) {
    event.setState(ServletServiceEventKeys.LOCAL_NAME, o);
  }

  static String getCurrentLocalName() {
    return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.LOCAL_NAME);
  }

  static void setServerName(ThreadEvent event, Object o) {
    event.setState(ServletServiceEventKeys.REQUEST_SERVER_NAME, o);
  }

  static String getCurrentServerName() {
    return (String) EVENTS.getCurrentStateValue(ServletServiceEventKeys.REQUEST_SERVER_NAME);
  }

  static void seenHttpServletRequest(ThreadEvent event, boolean b) {
    // The boolean is autoboxed through Boolean.valueOf, which returns the shared Boolean.TRUE or
    // Boolean.FALSE, so the identity test in isHttpServletRequest works. A key that was never set
    // reads as null and therefore as false.
    event.setState(ServletServiceEventKeys.IS_HTTP_REQUEST, b);
  }

  static boolean isHttpServletRequest(ThreadEvent event) {
    return event.getState(ServletServiceEventKeys.IS_HTTP_REQUEST) == Boolean.TRUE;
  }

  static void setHttpCookies(ThreadEvent event, Object o) {
    event.setState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES, o);
  }
  
  public static String getHttpCookies(ThreadEvent event) {
    return (String) event.getState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES);
  }
  
  static void setTaintMetadata(ThreadEvent event, String taintMetadata) {
    event.setState(ServletServiceEventKeys.REQUEST_TAINT_METADATA, taintMetadata);
  }
  
  static String getTaintMetadata(ThreadEvent event) {
    return (String) event.getState(ServletServiceEventKeys.REQUEST_TAINT_METADATA);
  }

  static void csrfOriginValidationFailed(ThreadEvent te) {
    te.setState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED, Boolean.TRUE);
  }

  /**
   * Only presence matters. csrfOriginValidationFailed stores Boolean.TRUE, and any non-null value
   * under the key counts as a failure.
   */
  static boolean hasCSRFOriginValidationFailed() {
    return EVENTS.getCurrentStateValue(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED) != null;
  }
  
  /**
   * True when tainting is on or HTTP rules exist; a null storage counts the same as an empty one.
   * The cast assumes ArmrRules returns an HttpRuleStorage for the HTTP rule type.
   */
  static boolean shouldSetHttpRequestMetadata() {
    HttpRuleStorage httpRuleStorage = (HttpRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.HTTP);
    return TaintBackend.isTaintingEnabled() || (httpRuleStorage != null && !httpRuleStorage.isEmpty());
  }
}
