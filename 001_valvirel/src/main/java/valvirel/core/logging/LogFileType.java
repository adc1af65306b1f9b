/*
 * Kinds of log file a config can name; all except SECURITYLOG are deprecated.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

@Inaccessible
public enum LogFileType {
	@Deprecated
	GLOBALDEFAULT,
	@Deprecated
	CONSOLELOG,
	@Deprecated
	XDAEMONSTDOUT,
	@Deprecated
	XDAEMONSTDERR,
	@Deprecated
	RUNTIMESTDOUT,
	@Deprecated
	RUNTIMESTDERR,
	@Deprecated
	STACKTRACE,
	SECURITYLOG;
}
