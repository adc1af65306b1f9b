/*
 * Provides static access to the platform HotSpot diagnostic bean for heap dumps and VM option
 * get/set, and wraps each returned VMOption in an instance of this class. Everything goes through
 * reflective MethodAccess handles described by internal class name and JVM descriptor. The bean is
 * resolved once in the static initializer and stays null if that lookup fails. Results that may be
 * null are checked before wrapping, so absent options or lists come back as null rather than as
 * empty wrappers.
 */
package valvirel.host.lang.management;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

public class HotSpotDiagnosticMXBeanBackend{

	//com.sun.management.HotSpotDiagnosticMXBean
	private static final String HOTSPOT_DIAGNOSTIC_MXBEAN_CLASS_NAME = "com.sun.management.HotSpotDiagnosticMXBean";

	private static final PlatformManagedObject JVM_BEAN;
	private static final ObjectAccess VM_OPTION;

	static{
		// A lookup failure is swallowed, leaving JVM_BEAN null for all later calls.
		PlatformManagedObject result = null;
		try{
			// The interface is loaded by the bootstrap loader without initialization, then
			// narrowed with asSubclass so getPlatformMXBean accepts it.
			result = ManagementFactory.getPlatformMXBean(Class.forName(HOTSPOT_DIAGNOSTIC_MXBEAN_CLASS_NAME, false, null).asSubclass(PlatformManagedObject.class));
		}catch (Exception ignore){
		}
		JVM_BEAN = result;
		// The constructor uses this to cast each host VMOption it wraps.
		VM_OPTION = new ObjectAccess(BuiltInSelfTest.JMX,"com/sun/management/VMOption");
	}

	//com.sun.management.HotSpotDiagnosticMXBean
	private static final MethodAccess DUMP_HEAP = new MethodAccess(BuiltInSelfTest.JMX,"com/sun/management/HotSpotDiagnosticMXBean.dumpHeap(Ljava/lang/String;Z)V");
	private static final MethodAccess<String> GET_NAME = new MethodAccess<>(BuiltInSelfTest.JMX,"com/sun/management/VMOption.getName()Ljava/lang/String;");
	private static final MethodAccess<String> GET_VALUE = new MethodAccess<>(BuiltInSelfTest.JMX,"com/sun/management/VMOption.getValue()Ljava/lang/String;");
	private static final MethodAccess IS_WRITEABLE = new MethodAccess(BuiltInSelfTest.JMX,"com/sun/management/VMOption.isWriteable()Z");
	private static final MethodAccess GET_ORIGIN = new MethodAccess(BuiltInSelfTest.JMX,"com/sun/management/VMOption.getOrigin()Lcom/sun/management/VMOption$Origin;");
	private static final MethodAccess SET_VM_OPTION = new MethodAccess(BuiltInSelfTest.JMX,"com/sun/management/HotSpotDiagnosticMXBean.setVMOption(Ljava/lang/String;Ljava/lang/String;)V");
	private static final MethodAccess GET_VM_OPTION = new MethodAccess(BuiltInSelfTest.JMX,"com/sun/management/HotSpotDiagnosticMXBean.getVMOption(Ljava/lang/String;)Lcom/sun/management/VMOption;");
	private static final MethodAccess GET_DIAGNOSTIC_OPTIONS = new MethodAccess(BuiltInSelfTest.JMX,"com/sun/management/HotSpotDiagnosticMXBean.getDiagnosticOptions()Ljava/util/List;");

	/**
	 * Only this method checks isSupported first, and it throws UnsupportedOperationException
	 * instead of silently doing nothing.
	 */
	public static void dumpHeap(String outputFile,boolean live) throws IOException{
		if (DUMP_HEAP.isSupported()){
			DUMP_HEAP.invokeOrReturn(JVM_BEAN, outputFile, live);
		}else{
			throw new UnsupportedOperationException();
		}
	}

	//com.sun.management.VMOption

	private final Object hostVMOption;

	private HotSpotDiagnosticMXBeanBackend(Object vmOption){
		// Each instance wraps exactly one host VMOption.
		this.hostVMOption = VM_OPTION.cast(vmOption);
	}

	public String getName(){
		return GET_NAME.invokeOrNull(hostVMOption);
	}

	public String getValue(){
		return GET_VALUE.invokeOrNull(hostVMOption);
	}

	public boolean isWriteable(){
		return IS_WRITEABLE.invokeOrFalse(hostVMOption);
	}

	public String getOrigin(){
		Object origin = GET_ORIGIN.invokeOrNull(hostVMOption);
		// The origin enum constant is returned as its string form so callers never touch the host
		// type, and null passes through unchanged.
		return origin == null ? null : origin.toString();
	}

	public static void setVMOption(String name,String value){
		SET_VM_OPTION.invokeOrReturn(JVM_BEAN, name, value);
	}

	public static HotSpotDiagnosticMXBeanBackend getVMOption(String name){
		Object vmOption = GET_VM_OPTION.invokeOrNull(JVM_BEAN, name);
		// A null lookup result yields null rather than a wrapper around null.
		if (vmOption == null){
			return null;
		}
		return new HotSpotDiagnosticMXBeanBackend(vmOption);
	}

	public static HotSpotDiagnosticMXBeanBackend[] getDiagnosticOptions(){
		List hostResult = (List)GET_DIAGNOSTIC_OPTIONS.invokeOrNull(JVM_BEAN);
		if (hostResult == null){
			return null;
		}
		// One wrapper per list element, kept in list order.
		HotSpotDiagnosticMXBeanBackend[] result = new HotSpotDiagnosticMXBeanBackend[hostResult.size()];
		for(int i = 0; i < hostResult.size(); i++){
			result[i] = new HotSpotDiagnosticMXBeanBackend(hostResult.get(i));
		}
		return result;
	}
}
