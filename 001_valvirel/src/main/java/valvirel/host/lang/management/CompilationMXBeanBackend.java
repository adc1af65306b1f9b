/*
 * Exposes the running JVM's just-in-time compiler bean through plain delegating getters for its
 * name, its total compilation time, and whether that time is monitored at all.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;

@Inaccessible
public class CompilationMXBeanBackend{

	/**
	 * Looked up once, when each instance is constructed.
	 */
	private final CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();

	public String getName(){
		return compilationMXBean.getName();
	}

	public long getTotalCompilationTime(){
		return compilationMXBean.getTotalCompilationTime();
	}

	public boolean isCompilationTimeMonitoringSupported(){
		return compilationMXBean.isCompilationTimeMonitoringSupported();
	}
}
