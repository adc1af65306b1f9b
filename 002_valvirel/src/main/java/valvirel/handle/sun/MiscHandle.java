/*
 * Defines replacements for selected JRE internals (GC, VM, hashing, message output, sound, NIO,
 * CORBA and class-path methods), each tied by a MethodHookFor annotation to one JRE method
 * descriptor and to the JRE and OS sets it applies to. Every replacement takes a Tag first, then
 * the caller class or the receiver, then the hooked method's own arguments. A few methods delegate
 * to SystemBackend, ClassBackend or VMStack, and one walks the call stack. Most return fixed
 * values or have empty bodies, so the hooked native or initialization work does not take place.
 * The class keeps no state, so the methods can run in any order.
 */
package valvirel.handle.sun;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;
import javax.sound.sampled.LineUnavailableException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.handle.harmony.vm.VMStack;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.SystemBackend;

/**
 * Backend interfaces for various portions of Java System Classes everyone should know about
 */
@Inaccessible
public final class MiscHandle {

	// sun.misc.GC


	@MethodHookFor(override = false, method = "sun/misc/GC.maxObjectInspectionAge()J",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static long maxObjectInspectionAge(Tag tag, Class<?> caller) {
		// A fixed constant is returned; no inspection age is measured or configured.
		return 10000L; // 10 sek
	}

	// sun.misc.VM


	@MethodHookFor(override = false, method = "sun/misc/VM.latestUserDefinedLoader()Ljava/lang/ClassLoader;",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static ClassLoader latestUserDefinedLoader(Tag tag, Class<?> caller) {
		// first class on the stack that has a non-null loader
		final Class<?>[] stack = VMStack.getClasses(-1, false);
		// When VMStack yields no array at all, there is no loader to report, so null is returned
		// without walking anything.
		if (stack == null) return null;

		// The array is walked in index order, so the loader returned belongs to the lowest-index
		// class that has one. For example, with stack entries [A (null loader), null, B (loader
		// L1), C (loader L2)], A is passed over, the null entry is skipped, and L1 is returned.
		for (Class<?> stackfrm : stack) {
			// Null entries are skipped so that getClassLoader is never called on a null reference.
			if (stackfrm == null) continue;

			// Classes whose getClassLoader returns null fall through to the next entry.
			final ClassLoader classloader = stackfrm.getClassLoader();
			if (classloader != null) return classloader;
		}
		// Reached when the array is empty or no entry has a non-null loader.
		return null;
	}


	/**
	 * The body is empty, so the hooked VM initialization does nothing here.
	 */
	@MethodHookFor(override = false, method = "sun/misc/VM.initialize()V",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void initialize(Tag tag, Class<?> caller) {}

	// sun.misc.Hashing


	@MethodHookFor(override = false, method = "sun/misc/Hashing.randomHashSeed(Ljava/lang/Object;)I",
			jre = {JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static int randomHashSeed(Tag tag, Class<?> caller, Object instance) {
		// The hash seed comes from SystemBackend, with the instance passed through unchanged.
		return SystemBackend.randomHashSeed(instance);
	}

	// sun.misc.MessageUtils


	@MethodHookFor(override = false, method = "sun/misc/MessageUtils.toStderr(Ljava/lang/String;)V",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void toStderr(Tag tag, Class<?> caller, String message) {
		// Uses print rather than println, so no line separator is added; the caller must include
		// any newline in message.
		System.err.print(message);
	}


	/**
	 * Like toStderr, this writes the message as given to standard output without adding a newline.
	 */
	@MethodHookFor(override = false, method = "sun/misc/MessageUtils.toStdout(Ljava/lang/String;)V",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void toStdout(Tag tag, Class<?> caller, String message) {
		// A null message is printed as the text "null", following PrintStream.print(String).
		System.out.print(message);
	}


	// com.sun.media.sound.MixerSynthProvider

	@MethodHookFor(override = false, method = "com/sun/media/sound/MixerSynthProvider.getDeviceInfo()[Ljavax/sound/midi/MidiDevice$Info;",
			jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
			os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static MidiDevice.Info[] MixerSynthProvider_getDeviceInfo(Tag tag, MidiDeviceProvider $this) {
		// A zero-length array, not null, is returned, so callers that iterate over the result see
		// no MIDI devices and still do not fail.
		return new MidiDevice.Info[0];
	}

	// sun.nio.ch.Net


	@MethodHookFor(override = false, method = "sun/nio/ch/Net.<clinit>()V",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6})
	public static void Net_clinit(Tag tag, Class<?> caller) {}


	/**
	 * This hook and Net_clinit list JRE versions only and no os attribute. Both bodies are empty,
	 * so neither the class initializer nor the ID setup of sun.nio.ch.Net runs its original work.
	 */
	@MethodHookFor(override = false, method = "sun/nio/ch/Net.initIDs()V",
			jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6})
	public static void Net_initIDs(Tag tag, Class<?> caller) {}

	// com.sun.media.sound.Platform


	@MethodHookFor(override = false, method = "com/sun/media/sound/Platform.loadLibraries()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void Platform_loadLibraries(Tag tag, Class<?> caller) {}


	/**
	 * Platform.readProperties, like loadLibraries, has an empty body here, so no sound platform
	 * properties or libraries are set up.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/Platform.readProperties()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void Platform_readProperties(Tag tag, Class<?> caller) {}

	// com.sun.media.sound.HeadspaceMixer


	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.init()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void HeadspaceMixer_init(Tag tag, Object $this) {}

	// com.sun.corba.se.internal.io.ObjectStreamClass.hasStaticInitializer


	@MethodHookFor(override = false, method = "com/sun/corba/se/internal/io/ObjectStreamClass.hasStaticInitializer(Ljava/lang/Class;)Z",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static boolean hasStaticInitializer(Tag tag, Class<?> caller, Class clazz) {
		// The answer comes from ClassBackend; the caller argument is not used.
		return ClassBackend.hasStaticInitializer(clazz);
	}


	/**
	 * Hooks IIOPOutputStream.simpleWriteObject, though the Java method is named
	 * IIOPOutputStream_writeObject. The body is empty, so nothing is written for obj.
	 */
	@MethodHookFor(override = false, method = "com/sun/corba/se/internal/io/IIOPOutputStream.simpleWriteObject(Ljava/lang/Object;)V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void IIOPOutputStream_writeObject(Tag tag, Object $this, Object obj) {}

	// native functions

	// com.sun.media.sound

	// HeadspaceMixer

	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nCloseMixer()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void nCloseMixer(Tag tag, Object $this) {}


	/**
	 * This hook and the HeadspaceMixer hooks after it up to nResume have empty bodies, so
	 * draining, flushing, pausing and resuming the mixer have no effect.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nDrain()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void nDrain(Tag tag, Object $this) {}


	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nFlush()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void nFlush(Tag tag, Object $this) {}


	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nPause()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void nPause(Tag tag, Object $this) {}


	/**
	 * LineUnavailableException is declared to match the hooked method but is never thrown here.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nResume()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void nResume(Tag tag, Object $this)
			throws LineUnavailableException {}


	/**
	 * This hook and nSetMixLevel, nAllocateVoices and nSetMixerFormat below all return false
	 * whatever their arguments are.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nSetInterpolation(I)Z",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean nSetInterpolation(Tag tag, Object $this, int m) {
		return false;
	}


	/**
	 * Returns false for any level.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nSetMixLevel(I)Z",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean nSetMixLevel(Tag tag, Object $this, int level) {
		return false;
	}


	/**
	 * Returns false for any voices and priority.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nAllocateVoices(II)Z",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean nAllocateVoices(Tag tag, Object $this, int voices,
			int priority) {
		return false;
	}


	/**
	 * Returns false for any format arguments.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nSetMixerFormat(III)Z",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean nSetMixerFormat(Tag tag, Object $this,
			int sampleRate, int sampleSizeInBits, int channels) {
		return false;
	}


	/**
	 * The body is empty, so no mixer is opened. LineUnavailableException is declared but never
	 * thrown.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nOpenMixer(IIIIIII)V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void nOpenMixer(Tag tag, Object $this, int deviceId,
			int sampleRate, int sampleSizeInBits, int frameSizeInBytes,
			int bufferSize, int voices, int reverb)
			throws LineUnavailableException {}


	/**
	 * Stopping linked streams does nothing for any id.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nStopLinkedStreams(J)V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void nStopLinkedStreams(Tag tag, Object $this, long id) {}


	/**
	 * Returns false for any id.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nStartLinkedStreams(J)Z",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static boolean nStartLinkedStreams(Tag tag, Object $this, long id) {
		return false;
	}


	/**
	 * Returns -1L whatever the ids array holds, including null or empty.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nCreateLinkedStreams([J)J",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static long nCreateLinkedStreams(Tag tag, Object $this, long[] ids) {
		return -1L;
	}


	/**
	 * Returns the constant -1F instead of a measured load.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nGetCpuLoad()F",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static float nGetCpuLoad(Tag tag, Object $this) {
		return -1F;
	}


	/**
	 * Returns the constant -1F instead of a measured level.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nGetLevel()F",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static float nGetLevel(Tag tag, Object $this) {
		return -1F;
	}


	/**
	 * Returns the constant -1L instead of a position.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nGetPosition()J",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static long nGetPosition(Tag tag, Object $this) {
		return -1L;
	}


	/**
	 * This hook and the two after it take a Class<?> in the second slot rather than an Object
	 * receiver, and each returns the constant -1.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nSetReverb(I)I",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static int nSetReverb(Tag tag, Class<?> $this, int r) {
		return -1;
	}


	/**
	 * Returns the constant -1 in place of a buffer size.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nGetDefaultBufferSize()I",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static int nGetDefaultBufferSize(Tag tag, Class<?> $this) {
		return -1;
	}


	/**
	 * Returns the constant -1 in place of a voice count.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceMixer.nGetTotalVoices()I",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static int nGetTotalVoices(Tag tag, Class<?> $this) {
		return -1;
	}

	// HeadspaceSoundbank

	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceSoundbank.initialize(Ljava/io/InputStream;)V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void initialize(Tag tag, Object $this, InputStream is)
			throws IOException {}


	/**
	 * This is one of two HeadspaceSoundbank.initialize overloads, one for an InputStream and one
	 * for a path. Neither body does anything, and neither reads the stream or path. Java tells
	 * these apart from the VM initialize hook by their parameter lists.
	 */
	@MethodHookFor(override = false, method = "com/sun/media/sound/HeadspaceSoundbank.initialize(Ljava/lang/String;)V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void initialize(Tag tag, Object $this, String path) {}

	// MixerSequencer


	@MethodHookFor(override = false, method = "com/sun/media/sound/MixerSequencer.implClose()V",
			jre = JREInfo.ANY_4, os = {OSInfo.LINUX, OSInfo.SOLARIS})
	public static void MixerSequencer_implClose(Tag tag, Object $this) {}

	// sun.misc.URLClassPath


	@MethodHookFor(override = false, method = "sun/misc/URLClassPath.getLookupCacheURLs(Ljava/lang/ClassLoader;)[Ljava/net/URL;",
			jre = JREInfo.ORACLE_8,
			os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static URL[] getLookupCacheURLs(Tag tag, Class<?> caller, ClassLoader loader) {
		// Only the JRE set listed as ORACLE_8 is covered. The method returns null for any loader,
		// so callers receive no cached URL array.
		return null;
	}
}
