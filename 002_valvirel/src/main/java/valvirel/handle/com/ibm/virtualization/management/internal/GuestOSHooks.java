/*
 * Routes the constructor and the four retrieve methods of the internal GuestOS class in the target
 * JRE to a host GuestOSBackend. It mirrors the hooks for the public GuestOS class but lists one
 * fewer JREInfo entry. The constructor hook saves a new backend in the Tag, and each retrieve hook
 * reads it back through getBackend, so construction must come first. Usage objects cross over as
 * host structs: the internal usage hook classes convert them in with toStruct and back out with
 * fromStruct. The backend therefore receives only struct values or no argument.
 */
package valvirel.handle.com.ibm.virtualization.management.internal;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.virtualization.management.GuestOSBackend;
import valvirel.host.com.ibm.virtualization.management.GuestOSMemoryUsageStruct;
import valvirel.host.com.ibm.virtualization.management.GuestOSProcessorUsageStruct;

@Inaccessible public class GuestOSHooks {
	/**
	 * If the constructor hook has not stored a backend, this returns null, and the hook that calls
	 * it throws a NullPointerException.
	 */
	private static GuestOSBackend getBackend(Tag tag) {
		return (GuestOSBackend) tag.reference;
	}

	// Internal GuestOS class
	@MethodHookFor(method = "com/ibm/virtualization/management/internal/GuestOS.<init>()V", jre = {
			        JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static void init(Tag tag, Object instance) {
		// Each constructor call overwrites the Tag's reference with a new backend, and the
		// instance argument is ignored.
		tag.reference = new GuestOSBackend();
	}

	@MethodHookFor(method = "com/ibm/virtualization/management/internal/GuestOS.retrieveProcessorUsage()Lcom/ibm/virtualization/management/internal/GuestOSProcessorUsage;", jre = {
			JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Object retrieveProcessorUsage(Tag tag, Object instance)
			throws Exception {
		return GuestOSProcessorUsageHooks.fromStruct(getBackend(tag).retrieveProcessorUsage());
	}

	@MethodHookFor(method = "com/ibm/virtualization/management/internal/GuestOS.retrieveProcessorUsage(Lcom/ibm/virtualization/management/internal/GuestOSProcessorUsage;)Lcom/ibm/virtualization/management/internal/GuestOSProcessorUsage;", jre = {
			JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Object retrieveProcessorUsage(Tag tag, Object instance,
			Object usage) throws NullPointerException, Exception {
		// A null usage becomes a null struct, which is handed to the backend as it is.
		GuestOSProcessorUsageStruct struct = GuestOSProcessorUsageHooks.toStruct(usage);

		return GuestOSProcessorUsageHooks.fromStruct(getBackend(tag).retrieveProcessorUsage(struct));
	}

	@MethodHookFor(method = "com/ibm/virtualization/management/internal/GuestOS.retrieveMemoryUsage()Lcom/ibm/virtualization/management/internal/GuestOSMemoryUsage;", jre = {
			JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Object retrieveMemoryUsage(Tag tag, Object instance)
			throws Exception {
		// A null struct from the backend yields a null result.
		return GuestOSMemoryUsageHooks.fromStruct(getBackend(tag).retrieveMemoryUsage());
	}

	@MethodHookFor(method = "com/ibm/virtualization/management/internal/GuestOS.retrieveMemoryUsage(Lcom/ibm/virtualization/management/internal/GuestOSMemoryUsage;)Lcom/ibm/virtualization/management/internal/GuestOSMemoryUsage;", jre = {
			JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8 })
	public static Object retrieveMemoryUsage(Tag tag, Object instance,
			Object usage) throws NullPointerException, Exception {
		GuestOSMemoryUsageStruct struct = GuestOSMemoryUsageHooks.toStruct(usage);

		return GuestOSMemoryUsageHooks.fromStruct(getBackend(tag).retrieveMemoryUsage(struct));
	}
}
