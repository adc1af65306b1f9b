/*
 * Exposes runtime details of the host JVM through the platform RuntimeMXBean. Input arguments are
 * the exception: they come from HostInit's container arguments. The process name is cached after
 * its first read, and the IBM-only process id is reached through a MethodAccess handle.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.host.HostInit;

@Inaccessible
public class RuntimeMXBeanBackend
{
	private final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

	private String name;

	public String[] getInputArguments()
	{
		// The host bean's own input arguments are never consulted.
		return HostInit.getContainerInputArguments();
	}

	public String getManagementSpecVersion()
	{
		return runtimeMXBean.getManagementSpecVersion();
	}

	public String getName()
	{
		// Null until the first call; after that the bean is not queried again for the name.
		if (name == null)
			name = runtimeMXBean.getName();

		return name;
	}

	public long getStartTime()
	{
		return runtimeMXBean.getStartTime();
	}

	public long getUptime()
	{
		return runtimeMXBean.getUptime();
	}

	public String getVmName()
	{
		return runtimeMXBean.getVmName();
	}

	public String getVmVendor()
	{
		return runtimeMXBean.getVmVendor();
	}

	public String getVmVersion()
	{
		return runtimeMXBean.getVmVersion();
	}

	// IBM only
	private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

	/**
	 * Descriptor "()J" returns long, looked up on either of the two IBM RuntimeMXBeanImpl class
	 * names.
	 */
	private static final MethodAccess GET_PROCESS_ID = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY
			, "getProcessID()J"
			, "com/ibm/lang/management/RuntimeMXBeanImpl"
			, "com/ibm/java/lang/management/internal/RuntimeMXBeanImpl");

	/**
	 * For IBM only
	 */
	public long getProcessID()
	{
		return GET_PROCESS_ID.invokeLong(runtimeMXBean);
	}
}
