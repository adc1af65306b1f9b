/*
 * Validates values deserialized by an object mapper during a Spring framework servlet request.
 * frameworkServlet_serviceImpl must run first on the thread: it stores the request URI and request
 * object on the current thread event. objectMapper_readMapAndCloseImpl later reads them back,
 * taints each non-static String field of the deserialized value, validates it and reports matches
 * as CEF events. When blocking is configured, the first malicious field aborts with an
 * IOException; otherwise the value is returned with its String fields replaced by tainted copies.
 */
package valvirel.core.servlet;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvirel.core.access.ServletRequestAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.logging.CefEvent;
import valvirel.core.recompiler.Action;
import valvirel.core.trampolines.SpringbootTrampoline;
import valvirel.core.utils.MegamorphicMethod;

public class SpringbootTrampolineImpl extends SpringbootTrampoline {

	/**
	 * These are the keys under which the service hook stores the URI and request on the thread
	 * event for the deserialization hook to read.
	 */
	private static final String SPRING_BOOT_URI = "spring_boot_uri";
	private static final String SPRING_BOOT_REQ = "spring_boot_req";

	private final static MegamorphicMethod<Object> getMetaDataMethod = new MegamorphicMethod<>(
			"org/postgresql/jdbc/PgResultSet.getMetaData()Ljava/sql/ResultSetMetaData;");
	private final static MegamorphicMethod<String> getTableNameMethod = new MegamorphicMethod<>(
			"java/sql/ResultSetMetaData.getTableName(I)Ljava/lang/String;");
	private final static MegamorphicMethod<String> getColumnNameMethod = new MegamorphicMethod<>(
			"java/sql/ResultSetMetaData.getColumnName(I)Ljava/lang/String;");

	@Override
	protected Object frameworkServlet_serviceImpl(Object frameworkServlet, Object request, Object response) {

		ThreadEvent te = ServletServiceEvent.getCurrentEvent();
		if (te != null) {
			String uri = ServletRequestAccess.get().getRequestURI(request);
			te.setState(SPRING_BOOT_URI, uri);
			te.setState(SPRING_BOOT_REQ, request);
		}

		return Action.NOP;
	}

	@Override
	protected Object objectMapper_readMapAndCloseImpl(Object objectMapper, Object input, Object validateClass, Object value) throws IOException {
		if(!Validator.hasSanitizationRule()) {
			return value;
		}

		ThreadEvent te = ServletServiceEvent.getCurrentEvent();
		if (te == null) {
			return value;
		}

		String uri = (String) te.getState(SPRING_BOOT_URI);
		Object request = te.getState(SPRING_BOOT_REQ);
		// Both values come only from frameworkServlet_serviceImpl, so if it did not run on this
		// thread the value is returned unvalidated.
		if (uri == null || request == null) {
			return value;
		}

		IOException exception = null;
		try{
			// Taint and validate every non-static String field, walking up the class hierarchy
			classLoop:
			for (Class<?> clazz = value.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
				for (Field field : clazz.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						if (field.getType() == String.class) {
							String fieldValue = (String) field.get(value);
							if (fieldValue != null) {
								String taint = ServletRequestTraps.tainter.taintParameter(request, fieldValue);
								// The field keeps the tainted copy even when validation passes.
								field.set(value, taint);
								Validator m = Validator.match(taint);
								if (m.isMalicious()) {
									String msg = "A value coming from a webservice has failed validation and is marked for sanitization";
									CefEvent event = Validator.makeCEFEvent(msg);
									event.addExtension("act", Validator.shouldBlock() ? "DENIED" : "ALLOWED");
									event.addExtension("detected", m.name());
									event.addExtension("source", "web-service");
									event.addExtension("uri", uri);
									event.addExtension("class", clazz.getName());
									event.addExtension("field", field.getName());
									event.addExtension("payload", taint);
									event.commit();
									if (Validator.shouldBlock()) {
										exception = new IOException(msg);
										// Breaking the labeled loop stops scanning further fields
										// and superclasses, and fields processed earlier stay
										// tainted.
										break classLoop;
									}
								}
							}
						}
					}
				}
			}

		} catch(Throwable t){
			// Reflection failures land here, as does a null value whose getClass call throws, and
			// the value is returned as far as it was processed.
			VMLog.info(LogCategory.SERVLET, t.getMessage());
			BuiltInSelfTest.SERVLET.failIfEnabled(t);
		}
		// The exception is stored and thrown after the try so that the catch-all above cannot
		// swallow it.
		if (exception != null) {
			throw exception;
		}
		return value;
	}
}
