/*
 * Wraps platform LockInfo and MonitorInfo objects, dropping any whose lock class, or locked frame
 * class, BootstrapClassLoader flags through isObnonexClass. getBackend does the filtering and
 * picks the MonitorInfoBackend subtype for monitors. getBackends applies it to arrays and compacts
 * out the dropped entries. Class names are passed through NSLRManager.decodeName before they are
 * exposed.
 */
package valvirel.host.lang.management;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.reflect.Array;
import java.util.Arrays;

import valvirel.host.BootstrapClassLoader;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public class LockInfoBackend{

	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	private final LockInfo hostInfo;

	LockInfoBackend(LockInfo hostInfo){
		this.hostInfo = hostInfo;
		// In debug builds only, the constructor rejects input that getBackend would already have
		// filtered out.
		if (DEBUG_BUILD && isForObnonexClass(hostInfo)){
			VMLog.__assert(false,"should not happen");
			throw new InternalError("LockInfo error");
		}
	}

	static boolean isForObnonexClass(LockInfo info){
		// A MonitorInfo can match either by its lock class or by the class of its locked frame. A
		// null frame falls through to false.
		if (BootstrapClassLoader.isObnonexClass(info.getClassName())){
			return true;
		}
		if (info instanceof MonitorInfo){
			StackTraceElement frame = ((MonitorInfo)info).getLockedStackFrame();
			if (frame != null){
				return BootstrapClassLoader.isObnonexClass(frame.getClassName());
			}
		}
		return false;
	}

	static LockInfoBackend getBackend(ThreadInfoBackend owner, LockInfo info){
		if (info == null || isForObnonexClass(info)){
			return null;
		}
		if (info instanceof MonitorInfo){
			return new MonitorInfoBackend(owner,(MonitorInfo)info);
		}
		return new LockInfoBackend(info);
	}

	static LockInfoBackend[] getBackends(ThreadInfoBackend owner, LockInfo[] info){
		return getBackends(owner,info,LockInfoBackend.class);
	}

	/**
	 * The type argument sets the runtime component type, so callers can cast the result to a
	 * subtype array. For example, with three entries where the middle one is filtered, validCount
	 * ends at 2 and copyOf shrinks the array to length 2, keeping that type.
	 */
	static LockInfoBackend[] getBackends(ThreadInfoBackend owner, LockInfo[] info, Class type){
		if (info == null){
			return null;
		}
		LockInfoBackend[] result = (LockInfoBackend[])Array.newInstance(type, info.length);
		int validCount = 0;
		for (int i = 0; i < info.length; i++){
			LockInfoBackend backend = getBackend(owner,info[i]);
			if (backend != null){
				Array.set(result,validCount++,backend);
			}
		}
		if (validCount < result.length){
			result = Arrays.copyOf(result,validCount);
		}
		return result;
	}

	public String getClassName(){
		return NSLRManager.decodeName(hostInfo.getClassName());
	}

	public int getIdentityHashCode(){
		return hostInfo.getIdentityHashCode();
	}

	@Override
	public String toString(){
		// Formats as the decoded class name, '@', then the hash in hex; for example, hash 255
		// gives "…@ff".
		return getClassName() + '@' + Integer.toHexString(getIdentityHashCode());
	}
}
