/*
 * Reads a GcInfo object reflectively and returns its values as plain types and MemoryUsageBackend
 * arrays. Every accessor is a static handle that the method needing it creates on first use. The
 * before-GC and after-GC usage maps are flattened into arrays ordered by the shared pool name list
 * from GarbageCollectorMXBeanBackend. When the JMX self-test category is enabled, extension
 * attribute types and map contents are checked, and mismatches are reported through failIfEnabled.
 */
package valvirel.host.lang.management;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryUsage;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.zones.KernelClassVerifier;

public final class GcInfoBackend{

	/**
	 * Each handle stays null until its reader first runs, then is reused.
	 */
	private static MethodAccess getId;
	private static MethodAccess getStartTime;
	private static MethodAccess getEndTime;

	private static MethodAccess<Map> getMemoryUsageBeforeGc;
	private static MethodAccess<Map> getMemoryUsageAfterGc;
	private static MethodAccess<Map> getLastGcInfo;

	private static FieldAccess extAttributes;

	public static Object[] extAttributes(Object info){
		if (extAttributes == null){
			extAttributes = new FieldAccess(BuiltInSelfTest.JMX,"com/sun/management/GcInfo.extAttributes");
		}
		// The field is read reflectively, and a null array is returned as is.
		Object[] result = (Object[])extAttributes.getObject(info);
		// The check runs only while the JMX self test is enabled. Any non-null element whose class
		// fails isKernelClass is reported, but the loop keeps going and the array is still
		// returned.
		if (result != null && BuiltInSelfTest.JMX.isEnabled()){
			for (Object a : result){
				if (a != null && !KernelClassVerifier.isKernelClass(a.getClass())){
					BuiltInSelfTest.JMX.failIfEnabled("Invalid object type '" + a.getClass() + "' for ext attribute");
				}
			}
		}
		return result;
	}

	static Object getLastGcInfo(GarbageCollectorMXBean bean){
		if (getLastGcInfo == null){
			getLastGcInfo = new MethodAccess<>(BuiltInSelfTest.JMX,"com/sun/management/GarbageCollectorMXBean.getLastGcInfo()Lcom/sun/management/GcInfo;");
		}
		return getLastGcInfo.invoke(bean);
	}

	public static long getId(Object info){
		if (getId == null){
			getId = new MethodAccess<>(BuiltInSelfTest.JMX,"com/sun/management/GcInfo.getId()J");
		}
		return getId.invokeLong(info);
	}

	public static long getStartTime(Object info){
		if (getStartTime == null){
			getStartTime= new MethodAccess<>(BuiltInSelfTest.JMX,"com/sun/management/GcInfo.getStartTime()J");
		}
		return getStartTime.invokeLong(info);
	}

	public static long getEndTime(Object info){
		if (getEndTime == null){
			getEndTime= new MethodAccess<>(BuiltInSelfTest.JMX,"com/sun/management/GcInfo.getEndTime()J");
		}
		return getEndTime.invokeLong(info);
	}

	public static MemoryUsageBackend[] getMemoryUsageBeforeGc(Object info){
		if (getMemoryUsageBeforeGc == null){
			getMemoryUsageBeforeGc= new MethodAccess<>(BuiltInSelfTest.JMX,"com/sun/management/GcInfo.getMemoryUsageBeforeGc()Ljava/util/Map;");
		}
		// The raw map is converted into backends ordered by pool name.
		return getMemoryUsageBackends(getMemoryUsageBeforeGc.invoke(info));
	}

	public static MemoryUsageBackend[] getMemoryUsageAfterGc(Object info){
		if (getMemoryUsageAfterGc == null){
			getMemoryUsageAfterGc= new MethodAccess<>(BuiltInSelfTest.JMX,"com/sun/management/GcInfo.getMemoryUsageAfterGc()Ljava/util/Map;");
		}
		return getMemoryUsageBackends(getMemoryUsageAfterGc.invoke(info));
	}

	/**
	 * A null map yields null instead of an empty array.
	 */
	private static MemoryUsageBackend[] getMemoryUsageBackends(Map<String, MemoryUsage> memoryUsage){
		if (memoryUsage == null){
			return null;
		}
		// Index i of the result matches poolNames[i], not the map's own iteration order. For
		// example, with pools A and B and a two-entry map, the result is {usage(A), usage(B)}.
		String[] poolNames = GarbageCollectorMXBeanBackend.getAllPoolNames();
		MemoryUsageBackend[] result = new MemoryUsageBackend[memoryUsage.size()];
		// A size mismatch between the map and the cached pool list is reported through the self
		// test.
		if (result.length != poolNames.length){
			BuiltInSelfTest.JMX.failIfEnabled("GcInfo data does not match");
		}
		for (int i =0; i < poolNames.length;i++){
			MemoryUsage usage = memoryUsage.get(poolNames[i]);
			// A pool missing from the map is reported through failIfEnabled.
			if (usage == null){
				BuiltInSelfTest.JMX.failIfEnabled("MemoryUsage not found");
			}
			result[i] = MemoryUsageBackend.getBackend(usage);
		}
		return result;
	}
}
