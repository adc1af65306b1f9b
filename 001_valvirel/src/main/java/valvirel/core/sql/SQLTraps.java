/*
 * Wraps JDBC calls so that SQL text the tainter marks as tainted is checked by the SQL injection
 * backend before the driver runs it, and so that values read back from the database are marked
 * tainted with a database source. Statement execute wrappers check the SQL on every call, while
 * prepare wrappers check once and store the tainted SQL against the returned statement so the
 * parameterless executes can report with it later. Each checked path is bracketed by a per-thread
 * event from the shared cache. Whenever a SQLException escapes a checked call, the attempt is
 * reported to the backend and the current servlet response may be closed before the exception is
 * rethrown. Database vendor autodetection runs before each verification and when a DataSource
 * hands out a connection, caching the result per connection in the backend.
 */
package valvirel.core.sql;

import sylara.misc.VMLog;

import java.io.IOException;

import valvirel.core.access.CallableStatementAccess;
import valvirel.core.access.ClobAccess;
import valvirel.core.access.ConnectionAccess;
import valvirel.core.access.DataSourceAccess;
import valvirel.core.access.DatabaseMetaDataAccess;
import valvirel.core.access.NClobAccess;
import valvirel.core.access.PreparedStatementAccess;
import valvirel.core.access.ResultSetAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SQLXMLAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.StatementAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.jaf.sql.DatabaseVendor;
import valvirel.core.jaf.sql.QueryType;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.UnsafeUtils;

public class SQLTraps {
    /**
     * Message of the SQLException thrown when the backend rejects a query; in the execute wrappers
     * that exception is caught by their own handler and reported like any driver SQLException.
     */
    private static final String EXCEPTION_MESSAGE = "Attempted to execute a query with one or more bad parameters.";
    /**
     * Single backend shared by every wrapper, obtained once when the class initialises; it holds
     * the vendor cache, the stored prepared SQL and the attempt handling.
     */
    private static final SQLIBackend SQLI_BACKEND = SQLIBackend.getBackend();
    /**
     * One tainter serves two roles: it tests incoming SQL with isStringTainted and marks values
     * read back from the database with the DATABASE source.
     */
    private static final Tainter TAINTER = new Tainter(TaintData.Source.DATABASE, true);
    /**
     * Per-thread event cache; every checked path pairs startEvent with endEvent in a finally
     * block, and a null event sends the call straight to the driver unchecked.
     */
    private static final ThreadEventCache EVENTS = new ThreadEventCache();

    /**
     * Fails a null receiver at once with a message-less NullPointerException, before the taint
     * check, the backend or the thread event are touched.
     */
    private static void checkNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Untainted SQL skips the backend entirely. There is no thread event and no catch here, so a
     * rejected entry throws the SQLException straight to the caller without handleSQLIAttempt or
     * the attempt action.
     */
    static void checkTaintVerifyQueryAndApplyAction(String statement, Object stmt) throws Exception {
        if (TAINTER.isStringTainted(statement)) {
            verifyNonPreparedQueryAndApplyAction(statement, stmt);
        }
    }

    /**
     * Vendor detection runs first so the vendor cached for this connection is in place before
     * verify reads the query. A false result becomes a SQLException built through
     * SQLExceptionAccess, so callers see the same exception type the driver raises.
     */
    static void verifyQueryAndApplyAction(QueryType type, String statement, Object conn) throws Exception {
        checkDatabaseProductName(conn);

        if (!SQLI_BACKEND.verify(type, statement, conn))
            throw SQLExceptionAccess.get().newSQLException(EXCEPTION_MESSAGE);
    }

    /**
     * The statement's own connection is fetched because vendor caching and verification work per
     * connection; plain statements are always checked as QueryType.STATEMENT.
     */
    static void verifyNonPreparedQueryAndApplyAction(String statement, Object stmt) throws Exception {
        Object conn = StatementAccess.get().getConnection(stmt);
        verifyQueryAndApplyAction(QueryType.STATEMENT, statement, conn);
    }

    // Closes the current servlet response (stream or writer) when the disconnect action is configured.
    private static void applyAttemptAction() {
        // Returns before touching the response when the backend has no disconnect action
        // configured, so by default a reported attempt only propagates the exception.
        if (!SQLI_BACKEND.isDisconnectActionConfigured())
            return;

        // Null when no servlet response is bound to the current thread, for example in code
        // outside request handling; then nothing is closed.
        Object servletResponse = ServletServiceEvent.getCurrentServletResponse();

        if (servletResponse != null) {
            try {
                // The output stream is tried first; the servlet API throws IllegalStateException
                // from getOutputStream when getWriter was already used, which routes to the writer
                // branch below.
                ServletResponseAccess.get().getOutputStream(servletResponse).close();
            } catch (IOException e) {
                // A failed close is dropped, so the SQLException the caller is about to rethrow
                // stays the one that surfaces.
                return;
            } catch (IllegalStateException e) {
                try {
                    Object writer = ServletResponseAccess.get().getWriter(servletResponse);
                    WriterAccess.get().close(writer);
                } catch (IOException ioe) {
                    return;
                } catch (IllegalStateException ise) {
                    // Reached only if both the stream and the writer report IllegalStateException;
                    // it is logged at debug level and otherwise ignored.
                    VMLog.debug("This cannot happen according to the API.");
                }
            }
        }
    }

    private static void checkDatabaseProductName(Object conn) {
        // Passes no URL, so the URL is read from the connection metadata only when the vendor
        // turns out to be unknown.
        checkDatabaseProductName(conn, null);
    }

    /**
     * Public so callers that already know the connection URL can pass it and spare a metadata
     * lookup. Every failure inside is caught and logged at debug level, so detection never breaks
     * the JDBC call that triggered it.
     */
    public static void checkDatabaseProductName(Object conn, String connectionURL) {
        if (!SQLI_BACKEND.isDatabaseVendorAutodetectionOn()) {
            return;
        }

        // Skips the metadata round trip for connections whose vendor the backend already holds.
        if (SQLI_BACKEND.isDatabaseVendorKnown(conn))
            return;

        try {
            // A closed connection cannot answer metadata queries, so detection is left for a later
            // call.
            if (ConnectionAccess.get().isClosed(conn)) {
                return;
            }

            Object metadata = ConnectionAccess.get().getMetaData(conn);
            String databaseProductName = DatabaseMetaDataAccess.get().getDatabaseProductName(metadata);
            DatabaseVendor vendor = DatabaseVendor.fromProductName(databaseProductName);
            // The vendor is cached even when fromProductName yields null for an unrecognised
            // product name.
            SQLI_BACKEND.cacheDatabaseProductName(conn, vendor);

            if (vendor == null) {
                // The caller's URL is preferred; the metadata URL is fetched only as a fallback
                // when none was given.
                if (connectionURL == null)
                    connectionURL = DatabaseMetaDataAccess.get().getURL(metadata);

                // The unknown vendor is logged only when cacheDBConnectionURL returns true, which
                // keeps repeated calls from logging on every unknown connection.
                if (SQLI_BACKEND.cacheDBConnectionURL(connectionURL)) {
                    SQLI_BACKEND.logUnknownDatabaseVendor(databaseProductName);
                }
            }
        } catch (Exception e) {
            VMLog.debug("Failure while retrieving database product name");
        }
    }

    /**
     * Runs detection eagerly on each connection a DataSource hands out; detection swallows its own
     * exceptions, so the driver's connection is always returned unless getConnection itself
     * throws.
     */
    public static Object getConnection(Object thisobj) throws Exception {
        Object connection = DataSourceAccess.get().getConnection(thisobj);
        checkDatabaseProductName(connection);
        return connection;
    }

    /**
     * Same as the no-argument overload; the credentials go to the DataSource unchanged and are
     * never inspected here.
     */
    public static Object getConnection(Object thisobj, String username, String password) throws Exception {
        Object connection = DataSourceAccess.get().getConnection(thisobj, username, password);
        checkDatabaseProductName(connection);
        return connection;
    }

    /**
     * Batch entries are checked as they are added, so a rejected entry throws before the driver
     * stores it in the batch.
     */
    public static void addBatch(Object param, String statement) throws Exception {
        checkNull(param);
        checkTaintVerifyQueryAndApplyAction(statement, param);
        StatementAccess.get().addBatch(param, statement);
    }

    /**
     * Template for every Statement execute wrapper below. Untainted SQL, or a null thread event,
     * goes straight to the driver. Otherwise the SQL is verified and the driver is called inside
     * the same try, so both the backend's rejection and any SQLException the driver raises are
     * reported with the tainted SQL and its error code, followed by the attempt action. Exceptions
     * of other types are rethrown without reporting.
     */
    public static boolean execute(Object param, String statement) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    // Returning from inside the try still runs the finally, so the thread event
                    // ends on success, rejection and driver failure alike.
                    return StatementAccess.get().execute(param, statement);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        // Shared exit for untainted SQL and for calls where startEvent gave no event; no
        // verification happens on this path.
        return StatementAccess.get().execute(param, statement);
    }

    public static boolean execute(Object param, String statement, int autoGeneratedKeys) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().execute(param, statement, autoGeneratedKeys);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().execute(param, statement, autoGeneratedKeys);
    }

    /**
     * Same flow as execute(Object, String); the column indexes are forwarded to the driver and
     * never checked.
     */
    public static boolean execute(Object param, String statement, int[] columnIndexes) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().execute(param, statement, columnIndexes);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().execute(param, statement, columnIndexes);
    }

    /**
     * Same flow as execute(Object, String); only the SQL text is verified, never the column names.
     */
    public static boolean execute(Object param, String statement, String[] columnNames) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().execute(param, statement, columnNames);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().execute(param, statement, columnNames);
    }

    /**
     * Same flow as execute(Object, String); the driver's result set is returned as an untyped
     * Object and is not tainted here, since tainting happens in the ResultSet getters below.
     */
    public static Object executeQuery(Object param, String statement) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeQuery(param, statement);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeQuery(param, statement);
    }

    /**
     * Same flow as execute(Object, String), returning the driver's update count.
     */
    public static int executeUpdate(Object param, String statement) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeUpdate(param, statement);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeUpdate(param, statement);
    }

    public static int executeUpdate(Object param, String statement, int autoGeneratedKeys) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeUpdate(param, statement, autoGeneratedKeys);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeUpdate(param, statement, autoGeneratedKeys);
    }

    /**
     * Same flow as execute(Object, String); the column indexes reach only the driver call.
     */
    public static int executeUpdate(Object param, String statement, int[] columnIndexes) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeUpdate(param, statement, columnIndexes);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeUpdate(param, statement, columnIndexes);
    }

    /**
     * Same flow as execute(Object, String); the column names reach only the driver call.
     */
    public static int executeUpdate(Object param, String statement, String[] columnNames) throws Exception {
        checkNull(param);

        if (TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeUpdate(param, statement, columnNames);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeUpdate(param, statement, columnNames);
    }

    /**
     * Same flow as execute(Object, String), returning the driver's long update count.
     */
    public static long executeLargeUpdate(Object param, String statement) throws Exception {
        checkNull(param);

        if(TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeLargeUpdate(param, statement);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeLargeUpdate(param, statement);
    }

    public static long executeLargeUpdate(Object param, String statement, int autoGeneratedKeys) throws Exception {
        checkNull(param);

        if(TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeLargeUpdate(param, statement, autoGeneratedKeys);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeLargeUpdate(param, statement, autoGeneratedKeys);
    }

    /**
     * Same flow as execute(Object, String); the column indexes reach only the driver call.
     */
    public static long executeLargeUpdate(Object param, String statement, int[] columnIndexes) throws Exception {
        checkNull(param);

        if(TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeLargeUpdate(param, statement, columnIndexes);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeLargeUpdate(param, statement, columnIndexes);
    }

    /**
     * Same flow as execute(Object, String); the column names reach only the driver call.
     */
    public static long executeLargeUpdate(Object param, String statement, String[] columnNames) throws Exception {
        checkNull(param);

        if(TAINTER.isStringTainted(statement)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyNonPreparedQueryAndApplyAction(statement, param);
                    return StatementAccess.get().executeLargeUpdate(param, statement, columnNames);
                } catch (Exception e) {
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        SQLI_BACKEND.handleSQLIAttempt(
                                statement,
                                SQLExceptionAccess.get().getErrorCode(e)
                        );
                        applyAttemptAction();
                    }
                    throw e;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return StatementAccess.get().executeLargeUpdate(param, statement, columnNames);
    }

    public static boolean execute(Object param) throws Exception {
        checkNull(param);

        // The prepared statement was already verified when prepareStatement or prepareCall was
        // called, so no check runs here. Only SQLExceptions from statements whose tainted SQL was
        // stored at prepare time are reported, using that SQL.
        try {
            return PreparedStatementAccess.get().execute(param);
        } catch (Exception e) {
            if (SQLExceptionAccess.get().isInstanceOf(e)) {
                // The lookup happens only after a SQLException, so successful executes never touch
                // the backend's store.
                String preparedStatement =
                        SQLI_BACKEND.retrieveTaintedSQL(param);
                // Null means no SQL was stored for this statement at prepare time; the exception
                // is rethrown unchanged and nothing is reported.
                if (preparedStatement == null)
                    throw e;
                SQLI_BACKEND.handleSQLIAttempt(
                        preparedStatement,
                        SQLExceptionAccess.get().getErrorCode(e)
                );
                applyAttemptAction();
            }
            throw e;
        }
    }

    /**
     * Same flow as execute(Object), except both rethrow paths go through
     * UnsafeUtils.throwException instead of throwing e directly.
     */
    public static long executeLargeUpdate(Object param) throws Exception {
        checkNull(param);

        try {
            return PreparedStatementAccess.get().executeLargeUpdate(param);
        } catch (Exception e) {
            if (SQLExceptionAccess.get().isInstanceOf(e)) {
                String preparedStatement =
                        SQLI_BACKEND.retrieveTaintedSQL(param);
                if (preparedStatement == null)
                    throw UnsafeUtils.throwException(e);
                SQLI_BACKEND.handleSQLIAttempt(
                        preparedStatement,
                        SQLExceptionAccess.get().getErrorCode(e)
                );
                applyAttemptAction();
            }
            throw UnsafeUtils.throwException(e);
        }
    }

    /**
     * Same flow as execute(Object); the returned result set is tainted only through the ResultSet
     * getters below.
     */
    public static Object executeQuery(Object param) throws Exception {
        checkNull(param);

        try {
            return PreparedStatementAccess.get().executeQuery(param);
        } catch (Exception e) {
            if (SQLExceptionAccess.get().isInstanceOf(e)) {
                String preparedStatement =
                        SQLI_BACKEND.retrieveTaintedSQL(param);
                if (preparedStatement == null)
                    throw e;
                SQLI_BACKEND.handleSQLIAttempt(
                        preparedStatement,
                        SQLExceptionAccess.get().getErrorCode(e)
                );
                applyAttemptAction();
            }
            throw e;
        }
    }

    /**
     * Same flow as execute(Object), returning the driver's update count.
     */
    public static int executeUpdate(Object param) throws Exception {
        checkNull(param);

        try {
            return PreparedStatementAccess.get().executeUpdate(param);
        } catch (Exception e) {
            if (SQLExceptionAccess.get().isInstanceOf(e)) {
                String preparedStatement =
                        SQLI_BACKEND.retrieveTaintedSQL(param);
                if (preparedStatement == null)
                    throw e;
                SQLI_BACKEND.handleSQLIAttempt(
                        preparedStatement,
                        SQLExceptionAccess.get().getErrorCode(e)
                );
                applyAttemptAction();
            }
            throw e;
        }
    }

    /**
     * Values read from the database are marked tainted, so if they are later concatenated into
     * SQL, isStringTainted catches them in the wrappers above. The value setTainted returns is
     * what the caller receives.
     */
    public static String getNString(Object param, String arg) throws Exception {
        return TAINTER.setTainted(CallableStatementAccess.get().getNString(param, arg));
    }

    /**
     * Index-based twin of the named-parameter overload, with the same tainting.
     */
    public static String getNString(Object param, int arg) throws Exception {
        return TAINTER.setTainted(CallableStatementAccess.get().getNString(param, arg));
    }

    /**
     * The prefix keeps this apart from ResultSet_getObject, which has the same parameter types and
     * would otherwise clash.
     */
    public static Object CallableStatement_getObject(Object param, String arg) throws Exception {
        Object request = CallableStatementAccess.get().getObject(param, arg);
        return TAINTER.setTainted(request);
    }

    /**
     * Index-based form; the object returned by setTainted is what the caller receives.
     */
    public static Object CallableStatement_getObject(Object param, int arg) throws Exception {
        Object request = CallableStatementAccess.get().getObject(param, arg);
        return TAINTER.setTainted(request);
    }

    /**
     * The type map is passed to the driver untouched; only the returned object is tainted.
     */
    public static Object CallableStatement_getObject(Object param, String arg, Object map) throws Exception {
        Object request = CallableStatementAccess.get().getObject(param, arg, map);
        return TAINTER.setTainted(request);
    }

    /**
     * Index-based form with a type map; tainting is the same as in the other getObject overloads.
     */
    public static Object CallableStatement_getObject(Object param, int arg, Object map) throws Exception {
        Object request = CallableStatementAccess.get().getObject(param, arg, map);
        return TAINTER.setTainted(request);
    }

    /**
     * Named-parameter string read from a callable statement, tainted before it is returned.
     */
    public static String getString(Object param, String arg) throws Exception {
        String request = CallableStatementAccess.get().getString(param, arg);
        return TAINTER.setTainted(request);
    }

    /**
     * Index-based string read, tainted in the same way.
     */
    public static String getString(Object param, int arg) throws Exception {
        String request = CallableStatementAccess.get().getString(param, arg);
        return TAINTER.setTainted(request);
    }

    /**
     * Template for every prepare wrapper. The connection itself is passed to verification, so no
     * statement lookup is needed. There is no catch, so a rejection propagates as a SQLException
     * without handleSQLIAttempt or the attempt action. The SQL is stored only after the driver
     * succeeds, linking the tainted text to the new statement for later error reporting. If the
     * driver throws, nothing is stored.
     */
    public static Object prepareCall(Object thisObj, String sql) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.CALLABLE_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareCall(thisObj, sql);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        // Untainted SQL, or a call without a thread event, is prepared with nothing stored, so
        // later SQLExceptions on that statement are rethrown without reporting.
        return ConnectionAccess.get().prepareCall(thisObj, sql);
    }

    /**
     * Same flow as prepareCall(Object, String); the result set type and concurrency are passed
     * only to the driver.
     */
    public static Object prepareCall(Object thisObj, String sql, int resultSetType, int resultSetConcurrency) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.CALLABLE_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareCall(thisObj, sql, resultSetType, resultSetConcurrency);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return ConnectionAccess.get().prepareCall(thisObj, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Same flow as prepareCall(Object, String); holdability is also passed only to the driver.
     */
    public static Object prepareCall(Object thisObj, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.CALLABLE_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareCall(thisObj, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return ConnectionAccess.get().prepareCall(thisObj, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Same flow as prepareCall(Object, String) but verified as QueryType.PREPARED_STATEMENT.
     */
    public static Object prepareStatement(Object thisObj, String sql) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.PREPARED_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareStatement(thisObj, sql);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return ConnectionAccess.get().prepareStatement(thisObj, sql);
    }

    public static Object prepareStatement(Object thisObj, String sql, int autoGeneratedKeys) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.PREPARED_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareStatement(thisObj, sql, autoGeneratedKeys);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return ConnectionAccess.get().prepareStatement(thisObj, sql, autoGeneratedKeys);
    }

    /**
     * Same flow as prepareStatement(Object, String); the column indexes reach only the driver
     * call.
     */
    public static Object prepareStatement(Object thisObj, String sql, int[] columnIndexes) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.PREPARED_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareStatement(thisObj, sql, columnIndexes);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return ConnectionAccess.get().prepareStatement(thisObj, sql, columnIndexes);
    }

    /**
     * Same flow as prepareStatement(Object, String); the result set type and concurrency reach
     * only the driver call.
     */
    public static Object prepareStatement(Object thisObj, String sql, int resultSetType, int resultSetConcurrency) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.PREPARED_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareStatement(thisObj, sql, resultSetType, resultSetConcurrency);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return ConnectionAccess.get().prepareStatement(thisObj, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Same flow as prepareStatement(Object, String); holdability is also passed only to the
     * driver.
     */
    public static Object prepareStatement(Object thisObj, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.PREPARED_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareStatement(thisObj, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return ConnectionAccess.get().prepareStatement(thisObj, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Same flow as prepareStatement(Object, String); the column names reach only the driver call.
     */
    public static Object prepareStatement(Object thisObj, String sql, String[] columnNames) throws Exception {
        checkNull(thisObj);

        if(TAINTER.isStringTainted(sql)) {
            ThreadEvent tevent = EVENTS.startEvent();

            if (tevent != null) {
                try {
                    verifyQueryAndApplyAction(QueryType.PREPARED_STATEMENT, sql, thisObj);
                    Object result = ConnectionAccess.get().prepareStatement(thisObj, sql, columnNames);
                    SQLI_BACKEND.storeTaintedSQL(result, sql);
                    return result;
                } finally {
                    tevent.endEvent();
                }
            }
        }

        return ConnectionAccess.get().prepareStatement(thisObj, sql, columnNames);
    }

    /**
     * The ResultSet_ prefix separates these from the CallableStatement getters that share their
     * parameter types; each taints the column value before returning it.
     */
    public static String ResultSet_getNString(Object thisObj, int argInt) throws Exception {
        return TAINTER.setTainted(ResultSetAccess.get().getNString(thisObj, argInt));
    }

    public static String ResultSet_getNString(Object thisObj, String argStr) throws Exception {
        return TAINTER.setTainted(ResultSetAccess.get().getNString(thisObj, argStr));
    }

    public static String ResultSet_getString(Object thisObj, int argInt) throws Exception {
        return TAINTER.setTainted(ResultSetAccess.get().getString(thisObj, argInt));
    }

    public static String ResultSet_getString(Object thisObj, String argStr) throws Exception {
        return TAINTER.setTainted(ResultSetAccess.get().getString(thisObj, argStr));
    }

    /**
     * Unlike the getObject variants, the driver's array object itself is returned and the value
     * setTainted returns is not used.
     */
    public static Object ResultSet_getArray(Object thisObj, int argInt) throws Exception {
        Object result = ResultSetAccess.get().getArray(thisObj, argInt);
        TAINTER.setTainted(result);
        return result;
    }

    /**
     * Column read by index; the object setTainted returns is what the caller receives.
     */
    public static Object ResultSet_getObject(Object thisObj, int argInt) throws Exception {
        return TAINTER.setTainted(ResultSetAccess.get().getObject(thisObj, argInt));
    }

    /**
     * Named-column form of ResultSet_getArray, again returning the driver's array object itself.
     */
    public static Object ResultSet_getArray(Object thisObj, String argStr) throws Exception {
        Object result = ResultSetAccess.get().getArray(thisObj, argStr);
        TAINTER.setTainted(result);
        return result;
    }

    /**
     * Named-column form; the object setTainted returns is what the caller receives.
     */
    public static Object ResultSet_getObject(Object thisObj, String argStr) throws Exception {
        return TAINTER.setTainted(ResultSetAccess.get().getObject(thisObj, argStr));
    }

    /**
     * Substring of a CLOB, tainted before it is returned; the position and length go to the driver
     * unchanged.
     */
    public static String getSubString(Object thisObj, long argLong, int argInt) throws Exception {
        return TAINTER.setTainted(ClobAccess.get().getSubString(thisObj, argLong, argInt));
    }

    /**
     * NCLOB counterpart of getSubString, going through NClobAccess.getSubstring and returning the
     * tainted result.
     */
    public static String getSubStringNclob(Object thisObj, long argLong, int argInt) throws Exception {
        return TAINTER.setTainted(NClobAccess.get().getSubstring(thisObj, argLong, argInt));
    }

    /**
     * The whole SQLXML content read as a string is tainted, so XML stored in the database is
     * tracked like other database values.
     */
    public static String getStringSQLXML(Object thisObj) throws Exception {
        return TAINTER.setTainted(SQLXMLAccess.get().getString(thisObj));
    }
}
