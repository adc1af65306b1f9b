/*
 * Static host setup helpers. init drops entries ending in ".bin" from the class path property,
 * choosing the boot class path on Java 8 or earlier and the ordinary class path otherwise. The
 * other methods return class-name lists: a fixed preload list of kernel classes, a one-entry
 * callback interface list, and a kernel class list fetched from FTHelper and cached.
 */
package valvirel.host;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.io.File;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.ReentrantClass;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.host.io.FileBackend;
import valvirel.host.io.RandomAccessFileBackend;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerThreadGroup;
import valvirel.host.lang.RuntimeBackend;
import valvirel.host.lang.SystemBackend;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.SocketBackend;
import valvirel.host.util.concurrent.UnsafeBackend;
import valvirel.unsafe.FTHelper;

@Inaccessible
public final class HostProperties {

	private HostProperties() { throw new AssertionError(); }
	
	static void init() {
		// Remove entries ending in ".bin" from the class path.
		final String cp = 
				JREInfo.getHostInfo().isJava8Minus() ? 
						"sun.boot.class.path" : 
						"java.class.path";
		final String[] paths = System.getProperty(cp).split(File.pathSeparator);
		// Example with ":" as separator: "a.jar:b.bin:c.jar" becomes "a.jar:c.jar"; the separator
		// is added only once newCP is non-empty, so no leading separator appears.
		String newCP = "";
		for (int i = 0; i < paths.length; i++) { 
			if (!paths[i].endsWith(".bin")) {
				newCP += (newCP.length() > 0 ? File.pathSeparator : "") + paths[i];
			}
		}
		System.setProperty(cp, newCP);
	}
		
	static String[] getPreloadKernelClassList() {
		// A new array is built on each call, so a caller changing it affects no other caller.
		return new String[] {
				Container.ContainerExitStatus.class.getName(),
				
				// Core reentrancy things
				ReentrantClass.class.getName(),
				ReentrantQueue.class.getName(),
				
				// Defining and loading classes
				ClassLoaderBackend.class.getName(),
				
				// Reflection and threading
				HostThread.class.getName(),
				
				// valvirel.host.lang entries
				RuntimeBackend.class.getName(),
				SystemBackend.class.getName(),
				ThreadBackend.class.getName(),
				ContainerThreadGroup.class.getName(),
				
				FileBackend.class.getName(),
				RandomAccessFileBackend.class.getName(),
				
				// Net backend entries
				SocketBackend.class.getName(),
				ServerSocketBackend.class.getName(),
				NetworkInterfaceBackend.class.getName(),
				
				// UnsafeBackend ...
				UnsafeBackend.class.getName(),
				
				// logging
				VMLog.class.getName(),
				
				Interrupt.class.getName()
		};
	}
	
	static String[] getCallbackInterfaceList() {
		return new String[] {
				ClassLoaderProxy.class.getName()
		};
	}
	
	private static String[] lunicoreClassList;	
	/**
	 * The result is cached in a static field on first use; a null result is not cached, so the
	 * next call fetches again.
	 */
	public static String[] getKernelClassList() {						
		return lunicoreClassList != null ? lunicoreClassList :
			(lunicoreClassList = FTHelper.__get_LUNI_core_list());
	}
}
