/*
 * Builds and commits a CEF log event on behalf of the rule whose code is currently running. Each
 * load overload differs only in how severity is given, and all of them end in makeEvent. makeEvent
 * maps the name to an event type and takes the app and rule name from the current code
 * implementation. Callers add extensions and then call commit.
 */
package renlera.core;

import renlera.api.core.ArmrApp;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

public class ArmrEvent
{
	private CefEvent event;

	/**
	 * With no severity given, the event defaults to LOW.
	 */
	public static ArmrEvent load(String name)
	{
		return makeEvent(name, CefSeverity.LOW);
	}

	public static ArmrEvent load(String name, int severity)
	{
		return makeEvent(name, CefSeverity.fromInt(severity));
	}

	public static ArmrEvent load(String name, String severity)
	{
		return makeEvent( name, CefSeverity.fromString( severity ) );
	}

	private static ArmrEvent makeEvent(String name, CefSeverity severity)
	{
		// A null name is mapped to "Unknown Event" before the type lookup, so the lookup never
		// receives null.
		final CefEventType type = CefEventType.fromString(name == null ? "Unknown Event" : name);
		final CodeImpl impl = CodeBlockTrampoline.currentCodeImpl();
		// Outside running rule code there is no current implementation, so every load overload
		// returns null and callers must check for it.
		if (impl == null) {
			return null;
		}
		return new ArmrEvent(CodeBlockTrampoline.getApp(impl), CodeBlockTrampoline.getRuleName(impl), type, severity);
	}

	private ArmrEvent(ArmrApp app, String ruleName, CefEventType type, CefSeverity severity )
	{
		this.event = ArmrLogger.makeCefEvent( null, app, ruleName, false, type, severity );
	}
	

	public void addExtension( String key, String value )
	{
		this.event.addExtension( key, value );
	}
	
	public void commit()
	{
		this.event.commit();
	}
}
