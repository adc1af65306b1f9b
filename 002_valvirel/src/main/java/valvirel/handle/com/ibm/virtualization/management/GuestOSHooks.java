/*
 * Redirects the GuestOS constructor and its four retrieve methods in the target JRE to a host-side
 * GuestOSBackend. The constructor hook stores a fresh backend in the Tag, and every retrieve hook
 * reads it back through getBackend, so the constructor hook must run before any of them. For each
 * usage object passed in, the usage hook classes in this package turn it into a host struct with
 * toStruct, and the backend works on that struct. The struct the backend returns is rebuilt with
 * fromStruct into a target usage object for the caller.
 */
package valvirel.handle.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.virtualization.management.GuestOSBackend;
import valvirel.host.com.ibm.virtualization.management.GuestOSMemoryUsageStruct;
import valvirel.host.com.ibm.virtualization.management.GuestOSProcessorUsageStruct;

@Inaccessible public class GuestOSHooks {
	/**
	 * Casts the Tag's reference back to the backend set by init. If init has not run, this returns
	 * null, and the calling hook throws a NullPointerException when it calls the backend.
	 */
	private static GuestOSBackend getBackend(Tag tag) {
		return (GuestOSBackend) tag.reference;
	}

	// GuestOS class
	@MethodHookFor(method = "com/ibm/virtualization/management/GuestOS.<init>()V", jre = {
			JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static void init(Tag tag, Object instance) {
		// The new backend replaces whatever the Tag held before, and the instance argument is not
		// used.
		tag.reference = new GuestOSBackend();
	}

	@MethodHookFor(method = "com/ibm/virtualization/management/GuestOS.retrieveProcessorUsage()Lcom/ibm/virtualization/management/GuestOSProcessorUsage;", jre = {
			JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Object retrieveProcessorUsage(Tag tag, Object instance)
			throws Exception {
		return GuestOSProcessorUsageHooks.fromStruct(getBackend(tag).retrieveProcessorUsage());
	}

	@MethodHookFor(method = "com/ibm/virtualization/management/GuestOS.retrieveProcessorUsage(Lcom/ibm/virtualization/management/GuestOSProcessorUsage;)Lcom/ibm/virtualization/management/GuestOSProcessorUsage;", jre = {
			JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Object retrieveProcessorUsage(Tag tag, Object instance,
			Object usage) throws NullPointerException, Exception {
		// A null usage gives a null struct, which is passed to the backend unchanged.
		GuestOSProcessorUsageStruct struct = GuestOSProcessorUsageHooks.toStruct(usage);

		return GuestOSProcessorUsageHooks.fromStruct(getBackend(tag).retrieveProcessorUsage(struct));
	}

	@MethodHookFor(method = "com/ibm/virtualization/management/GuestOS.retrieveMemoryUsage()Lcom/ibm/virtualization/management/GuestOSMemoryUsage;", jre = {
			JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Object retrieveMemoryUsage(Tag tag, Object instance)
			throws Exception {
		// A null struct from the backend comes back to the caller as null.
		return GuestOSMemoryUsageHooks.fromStruct(getBackend(tag).retrieveMemoryUsage());
	}

	@MethodHookFor(method = "com/ibm/virtualization/management/GuestOS.retrieveMemoryUsage(Lcom/ibm/virtualization/management/GuestOSMemoryUsage;)Lcom/ibm/virtualization/management/GuestOSMemoryUsage;", jre = {
			JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Object retrieveMemoryUsage(Tag tag, Object instance,
			Object usage) throws NullPointerException, Exception {
		GuestOSMemoryUsageStruct struct = GuestOSMemoryUsageHooks.toStruct(usage);

		return GuestOSMemoryUsageHooks.fromStruct(getBackend(tag).retrieveMemoryUsage(struct));
	}
}
