/*
 * Keys for the event state that ServletServiceEvent reads and writes, one constant for each stored
 * request or response attribute.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

@Inaccessible
enum ServletServiceEventKeys {
  SERVLET_RESPONSE,
  HTTP_REQUEST_URI,
  REQUEST_SERVER_NAME,
  REQUEST_LOCAL_IP_ADDRESS,
  LOCAL_NAME,
  REQUEST_REMOTE_IP_ADDRESS,
  REQUEST_REMOTE_USER,
  REQUEST_HTTP_SESSION_ID,
  REQUEST_HTTP_COOKIES,
  IS_HTTP_REQUEST,
  INJECTED_HTTP_RESPONSE_HEADERS,
  REQUEST_TAINT_METADATA,
  CSRF_ORIGIN_VALIDATION_FAILED
}
