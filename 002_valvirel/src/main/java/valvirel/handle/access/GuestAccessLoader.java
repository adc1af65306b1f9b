/*
 * Installs one gateway object into each access type so that calls made through those types run
 * against real objects on the Guest VM. The static initializer runs once, when the class is
 * initialized, and performs every install before asking Access to confirm that nothing was left
 * unset. The first ten installs use the Guest subclasses in this package, which cast each Object
 * argument to the matching JDK type and forward the call. The remaining installs pass instances of
 * the core access classes themselves.
 */
package valvirel.handle.access;

import valvirel.core.access.Access;
import valvirel.core.access.BodyContentAccess;
import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.CallableStatementAccess;
import valvirel.core.access.ClobAccess;
import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.ConnectionAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.DataSourceAccess;
import valvirel.core.access.DatabaseMetaDataAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.FormatterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.JspWriterAccess;
import valvirel.core.access.LocaleAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.NClobAccess;
import valvirel.core.access.PreparedStatementAccess;
import valvirel.core.access.PrintWriterAccess;
import valvirel.core.access.ResultSetAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SQLXMLAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.StatementAccess;
import valvirel.core.access.WriterAccess;

/**
 * {@code GuestAccessLoader} ensures that all Access Objects supported on the Guest VM are
 * properly installed. To install an Access Object you have to:
 * (1) create a [YourAccessName]Access implementing the gateway for methods to be invoked on the
 * Guest VM,
 * (2) add a line in the static block below.
 * {@code checkAllInstalled} ensures that each {@link valvirel.core.access.Access} Objects was set.
 */
public final class GuestAccessLoader {
static {
	// Map, collection, iterator, map entry and address gateways, all defined in this package as
	// thin casts over java.util and java.net.
	MapAccess.install(new GuestMapAccess());
	CollectionsAccess.install(new GuestCollectionsAccess());
	IteratorAccess.install(new GuestIteratorAccess());
	MapEntryAccess.install(new GuestMapEntryAccess());
	InetAddressAccess.install(new GuestInetAddressAccess());

	// Character output, locale, formatting and byte buffer gateways, also from this package.
	WriterAccess.install(new GuestWriterAccess());
	PrintWriterAccess.install(new GuestPrintWriterAccess());
	LocaleAccess.install(new GuestLocaleAccess());
	FormatterAccess.install(new GuestFormatterAccess());
	ByteBufferAccess.install(new GuestByteBufferAccess());

	// From here on each install passes a new instance of the core class itself, so its behaviour
	// is whatever that class defines rather than a Guest forwarder.
	DatabaseMetaDataAccess.install(new DatabaseMetaDataAccess());
	ResultSetAccess.install(new ResultSetAccess());
	SQLExceptionAccess.install(new SQLExceptionAccess());
	DNSNameServiceAccess.install(new DNSNameServiceAccess());
	DataSourceAccess.install(new DataSourceAccess());
	ConnectionAccess.install(new ConnectionAccess());
	NClobAccess.install(new NClobAccess());
	PreparedStatementAccess.install(new PreparedStatementAccess());
	CallableStatementAccess.install(new CallableStatementAccess());
	StatementAccess.install(new StatementAccess());
	ClobAccess.install(new ClobAccess());
	SQLXMLAccess.install(new SQLXMLAccess());

	ByteWriterAccess.install(new ByteWriterAccess());
	JspCommonExtraWriterAccess.install(new JspCommonExtraWriterAccess());
	JspWriterAccess.install(new JspWriterAccess());
	BodyContentAccess.install(new BodyContentAccess());
	CookieAccess.install(new CookieAccess());
	FilterAccess.install(new FilterAccess());
	HttpSessionAccess.install(new HttpSessionAccess());
	JspContextAccess.install(new JspContextAccess());
	ServletAccess.install(new ServletAccess());
	ServletRequestAccess.install(new ServletRequestAccess());
	ServletResponseAccess.install(new ServletResponseAccess());

	// Must stay after every install line, because the check ensures each Access object was set; a
	// new access type with no install line above is reported here.
	Access.checkAllInstalled();
}
}
