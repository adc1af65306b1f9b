/*
 * Bridges Java agent support between the host and one container. The single concrete subclass
 * instance registers itself as the process-wide singleton in its constructor, and enableJavaAgents
 * hands it to its container. Static helpers pass object sizing and modifiability queries to the
 * host instrumentation API. RedefineClasses recompiles class bytes and redefines the results in
 * one batch.
 */
package valvirel.host.lang;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.HostInit;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.zones.recompiler.GuestRecompiler;

@Inaccessible
public abstract class AgentGuestAccessor {
	/**
	 * Set by the first constructor; any second construction throws InternalError, so there is at
	 * most one instance.
	 */
	private static AgentGuestAccessor SINGLETON; 
	
	private Container container;
	
	protected AgentGuestAccessor(ContainerReference containerRef) {
		this.container = containerRef.dereference();
		if (SINGLETON != null) {
			VMLog.__assert(false, "attempting to initialize duplicate agent handler class");
			throw new InternalError("Agent error");
		}
		SINGLETON = this;

	}
	
	public static AgentGuestAccessor getSingleton() {
		return SINGLETON;
	}

	public void enableJavaAgents() {
		this.container.setAgentGuestAccessor(this);
	}

	public abstract byte[] transformClassFromHost(String name, byte[] classfileBuffer, int offset, int length, ClassLoaderProxy gcl);

	public abstract ClassFileInfo getBytecodeForClass(Class clazz);

	public void addToBootstrapClassPath(String jarfile) throws MalformedURLException {
		// The jar is appended to this container's bootstrap class loader, not the host's.
		this.container.getBootstrapClassLoader().addURL(new File(jarfile).toURL());
	}

	public static long getObjectSize(Object objectToSizeOf) {
		return HostInit.getInstrumentationAPI().getObjectSize(objectToSizeOf);
	}
	
	/**
	 * Classes recognised by BootstrapClassLoader.isObnonexClass are refused before the
	 * instrumentation API is consulted.
	 */
	public static boolean isModifiableClass(Class<?> theClass) {
		// The name check comes first, so these classes are refused whatever the instrumentation
		// API would say.
		if (BootstrapClassLoader.isObnonexClass(theClass.getName())) {
			return false; // Obnonex classes are not modifiable
		}
		return HostInit.getInstrumentationAPI().isModifiableClass(theClass);
	}

	/**
	 * Use addClass once per class, then call redefine once; the classes that recompileClass
	 * rejects contribute nothing.
	 */
	public static final class RedefineClasses {
		private ArrayList<ClassDefinition> newDefs;
		
		public RedefineClasses() {
		}
		
		public void addClass(Class<?> clazz, byte[] orignialClassfile) {
			byte[] newClassfile = this.recompileClass(clazz, orignialClassfile); 
			if (newClassfile == null) {
				return;
			}
			// The list is created lazily, so redefine treats a null list as empty.
			if (newDefs == null) {
				newDefs = new ArrayList<ClassDefinition>();
			}
			newDefs.add(new ClassDefinition(clazz, newClassfile));
		}

		private byte[] recompileClass(Class<?> clazz, byte[] orignialClassfile) {
			ClassLoader cl = clazz.getClassLoader();
			// Only classes loaded through a ClassLoaderBackend are recompiled. A bootstrap class,
			// whose loader is null, also fails this check.
			if (!(cl instanceof ClassLoaderBackend)) {
				return null;
			}
			GuestRecompiler gr = BootstrapClassLoader.getBootstrapClassLoader().getRecompiler();
			byte[] recompiledClassfile;
			try {
				recompiledClassfile = gr.recompileClass(clazz, orignialClassfile, 0, orignialClassfile.length);
			} catch (Exception e) {
				// a class that cannot be recompiled is simply not redefined
				return null;
			}
			return recompiledClassfile;
		}

		public void redefine() throws ClassNotFoundException, UnmodifiableClassException {
			// Does nothing when no class was accepted; otherwise all definitions go to the API in
			// a single redefineClasses call.
			if (newDefs != null && newDefs.size() > 0) {
				HostInit.getInstrumentationAPI().redefineClasses(
						newDefs.toArray(new ClassDefinition[newDefs.size()]));
			}
		}
		
	}

}
