package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

@Inaccessible
public class ClassLoadingMXBeanBackend{

	/**
	 * The host's class loading bean; every call is answered by the host VM.
	 */
	private final ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();

	public void setVerbose(boolean value){
		classLoadingMXBean.setVerbose(value);
	}

	public int getLoadedClassCount(){
		return classLoadingMXBean.getLoadedClassCount();
	}

	public long getTotalLoadedClassCount(){
		return classLoadingMXBean.getTotalLoadedClassCount();
	}

	public long getUnloadedClassCount(){
		return classLoadingMXBean.getUnloadedClassCount();
	}

	public boolean isVerbose(){
		return classLoadingMXBean.isVerbose();
	}
}
