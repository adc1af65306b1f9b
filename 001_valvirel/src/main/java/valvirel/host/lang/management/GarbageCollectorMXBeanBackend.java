/*
 * Wraps one platform garbage collector bean, adding the bean's extra counters and last-collection
 * details. It builds on the memory manager backend: the same bean is handed to the superclass, and
 * a typed reference is kept here. Standard getters delegate directly. Getters that are not on the
 * standard interface go through shared reflective MethodAccess handles. GC attribute queries go
 * through a GcInfoBuilder that is built lazily for each instance. The pool name array is cached
 * statically and also used by GcInfoBackend.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class GarbageCollectorMXBeanBackend extends MemoryManagerMXBeanBackend{

	private final GarbageCollectorMXBean garbageCollectorMXBean;

	/**
	 * Package-private, so instances are created only from within this package.
	 */
	GarbageCollectorMXBeanBackend(GarbageCollectorMXBean garbageCollectorMXBean){
		super(garbageCollectorMXBean);
		this.garbageCollectorMXBean = garbageCollectorMXBean;
	}

	public long getCollectionCount(){
		return garbageCollectorMXBean.getCollectionCount();
	}

	public long getCollectionTime(){
		return garbageCollectorMXBean.getCollectionTime();
	}

	//JMX
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;
	/**
	 * Two candidate implementation class names; every handle below is given both.
	 */
	private static final String GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR = "com/ibm/lang/management/GarbageCollectorMXBeanImpl";
	private static final String GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 = "com/ibm/java/lang/management/internalGarbageCollectorMXBeanImpl";

	/**
	 * These handles are resolved once at class load and shared by all instances. Each call passes
	 * the wrapped bean as the receiver and reads a long result.
	 */
	private static final MethodAccess GET_LAST_COLLECTION_END_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,"getLastCollectionEndTime()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR,GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
	private static final MethodAccess GET_LAST_COLLECTION_START_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,"getLastCollectionStartTime()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR,GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
	private static final MethodAccess GET_MEMORY_USED = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,"getMemoryUsed()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR,GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
	private static final MethodAccess GET_TOTAL_COMPACTS = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,"getTotalCompacts()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR,GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);
	private static final MethodAccess GET_TOTAL_MEMORY_FREED = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY,"getTotalMemoryFreed()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR,GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);


	public long getLastCollectionEndTime(){
		return GET_LAST_COLLECTION_END_TIME.invokeLong(garbageCollectorMXBean);
	}
	public long getLastCollectionStartTime(){
		return GET_LAST_COLLECTION_START_TIME.invokeLong(garbageCollectorMXBean);
	}
	public long getMemoryUsed(){
		return GET_MEMORY_USED.invokeLong(garbageCollectorMXBean);
	}
	public long getTotalCompacts(){
		return GET_TOTAL_COMPACTS.invokeLong(garbageCollectorMXBean);
	}
	public long getTotalMemoryFreed(){
		return GET_TOTAL_MEMORY_FREED.invokeLong(garbageCollectorMXBean);
	}

	/**
	 * Null until getGcInfoBuilder first runs, then reused for the life of this instance.
	 */
	private Object getGcInfoBuilder;

	private Object getGcInfoBuilder(){
		if (getGcInfoBuilder == null){
			// The builder is given this bean and the full pool name array, whose order matches the
			// order GcInfoBackend uses to map memory usage entries.
			getGcInfoBuilder = new ConstructorAccess<>(SELF_TEST_CATEGORY,"sun/management/GcInfoBuilder.<init>(Ljava/lang/management/GarbageCollectorMXBean;[Ljava/lang/String;)V").newInstance(garbageCollectorMXBean,getAllPoolNames());
		}
		return getGcInfoBuilder;
	}

	private static final String GC_INFO_BUILDER_CLASS_STR = "sun/management/GcInfoBuilder";

	private static final MethodAccess GET_NUM_GC_EXT_ATTRIBUTES = new MethodAccess(SELF_TEST_CATEGORY,GC_INFO_BUILDER_CLASS_STR+".getNumGcExtAttributes(Ljava/lang/management/GarbageCollectorMXBean;)I");
	private static final MethodAccess FILL_GC_ATTRIBUTE_INFO = new MethodAccess(SELF_TEST_CATEGORY,GC_INFO_BUILDER_CLASS_STR+".fillGcAttributeInfo(Ljava/lang/management/GarbageCollectorMXBean;I[Ljava/lang/String;[C[Ljava/lang/String;)V");

	/**
	 * Static cache shared by every instance and by GcInfoBackend; filled on the first call and
	 * never refreshed.
	 */
	private static String[] poolNames = null;

	static String[] getAllPoolNames(){
		if (poolNames == null){
			List<MemoryPoolMXBean> memoryPoolMXBeans =  ManagementFactory.getMemoryPoolMXBeans();
			// The array has one slot per pool, in the order getMemoryPoolMXBeans returns them. For
			// example, three pools give a three-element array where slot i holds the name of the
			// i-th bean.
			poolNames = new String[memoryPoolMXBeans.size()];
			int i = 0;
			for (MemoryPoolMXBean bean : memoryPoolMXBeans){
				poolNames[i++] = bean.getName();
			}
		}
		return poolNames;
	}

	public int getNumGcExtAttributes(){
		// The handle is invoked on the lazily built builder, with the wrapped bean as its
		// argument.
		return GET_NUM_GC_EXT_ATTRIBUTES.invokeInt(getGcInfoBuilder(),garbageCollectorMXBean);
	}
	public void fillGcAttributeInfo(int index, String[] attributeNames, char[] types, String[] descriptions){
		// Fills the caller's arrays in place through the builder; index selects the attribute.
		FILL_GC_ATTRIBUTE_INFO.invoke(getGcInfoBuilder(),garbageCollectorMXBean,index,attributeNames,types,descriptions);
	}
	public Object getLastGcInfo(){
		// Returned untyped; GcInfoBackend's static readers take this object as their info
		// argument.
		return GcInfoBackend.getLastGcInfo(garbageCollectorMXBean);
	}
}
