/*
 * Wraps XMLDecoder.readObject calls so that each object read is marked as tainted from an XML
 * deserialization source. When deserial hooks are compiled and the backend rule is enabled, the
 * read also runs inside a backend boundary with a filtering exception listener. Both hook entry
 * points go through readObject, which wraps readObjectImpl in a per-thread event that records the
 * caller's class loader when one is known. The event is ended in a finally block, so it closes
 * even when the read throws.
 */
package valvirel.handle.beans;

import sylara.unsafe.Inaccessible;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.cache.ThreadEvent2;
import valvirel.core.cache.ThreadEventStack;
import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.Tainter;
import valvirel.handle.lang.ClassHandle;

@Inaccessible
public final class XMLDecoderHandle {
	
	/**
	 * Computed once at class initialization, so a later change to the environment does not switch
	 * the boundary handling on or off.
	 */
	@KeepClassMember
	private static final boolean ACTIVE = Environment.getEnvironment()
		.shouldCompileHooks(new Category[]{Category.DESERIAL});

	private static final Tainter deserializationTainter = new Tainter(
		TaintData.Source.XML_DESERIALIZATION, true);
	private static final ThreadEventStack DESERIAL_EVENTS = new ThreadEventStack();
	
	static DeserialBackend getDeserialBackend() {
		return DeserialBackend.getBackend();
	}
	
	/**
	 * Used when no caller class is available; passing null leaves the event without a class
	 * loader.
	 */
	@InvokeHookFor(method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
	public static Object readObjectCallerless(XMLDecoder decoder) {
		return readObject(decoder, null);
	}
	
	@CallerHookFor(method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
	public static Object readObject(XMLDecoder decoder, Class<?> callerClass) {
		ThreadEvent2 event = startDeserialEvent(callerClass);
		try {
			return readObjectImpl(decoder);
		} finally {
			endDeserialEvent(event);
		}
	}
	
	public static Object readObjectImpl(XMLDecoder decoder) {
		if (!ACTIVE) {
			return deserializationTainter.setTainted(decoder.readObject());
		}
		if (!getDeserialBackend().isRuleEnabled()) {
			return deserializationTainter.setTainted(decoder.readObject());
		}
		
		// If reading the current listener throws, listenerFailed keeps the decoder's listener from
		// being replaced or restored, so a listener that could not be read back is never
		// overwritten.
		ExceptionListener listener = null;
		boolean listenerFailed = false;
		try {
			listener = decoder.getExceptionListener();
		} catch (Throwable t) {
			listenerFailed = true;
		}
		
		// the original listener is swapped out only while reading and restored afterwards
		try {
			// boundaryExited and the listener restore sit in the finally block, so both run even
			// when readObject throws; the original listener, possibly null, is what gets put back.
			getDeserialBackend().boundaryEntered();
			if (!listenerFailed) setCustomExceptionListener(decoder, listener);
			return deserializationTainter.setTainted(decoder.readObject());
		} finally {
			getDeserialBackend().boundaryExited();
			if (!listenerFailed) setExceptionListener(decoder, listener);
		}
	}
	
	static ThreadEvent2 startDeserialEvent(Class<?> callerClass) {
		ThreadEvent2 event = DESERIAL_EVENTS.startEvent();
		// A null caller, or a caller whose class loader lookup yields null, leaves event.value
		// unset.
		if (callerClass != null) {
			ClassLoader cl = ClassHandle.getClassLoaderSafe(callerClass);
			if (cl != null) {
				event.value = cl;
			}
		}
		return event;
	}
	
	static void endDeserialEvent(ThreadEvent2 event) {
		if (event != null) event.endEvent();
	}
	
	/**
	 * Failures are swallowed so that listener handling never changes the outcome of the read
	 * itself.
	 */
	private static void setExceptionListener(XMLDecoder decoder, ExceptionListener value) {
		try {
			decoder.setExceptionListener(value);
		} catch (Throwable t) {}
	}
	
	private static void setCustomExceptionListener(XMLDecoder decoder, ExceptionListener listener) {
		try {
			decoder.setExceptionListener(getDeserialExceptionListener(listener));
		} catch (Throwable t) {}
	}
	
	/**
	 * Exceptions reach the original listener only while the backend reports no finding; without an
	 * original listener they are printed instead, and after a finding they are dropped in both
	 * cases.
	 */
	private static ExceptionListener getDeserialExceptionListener(final ExceptionListener originalListener) {
		if (originalListener != null) {
			return new ExceptionListener() {
				@Override
				public void exceptionThrown(Exception e) {
					if (!getDeserialBackend().hasAttackBeenFound()) {
						originalListener.exceptionThrown(e);
					}
				}	
			};
		}
		return new ExceptionListener() {
			@Override
			public void exceptionThrown(Exception e) {
				if (!getDeserialBackend().hasAttackBeenFound()) {
					logAsRI(e);
				}
			}	
		};
	}
	
	/**
	 * Prints the exception and then a "Continuing ..." line to standard error; nothing here stops
	 * the decoding.
	 */
	private static void logAsRI(Exception e) {
		System.err.println(e);
		System.err.println("Continuing ...");
	}
	
}
