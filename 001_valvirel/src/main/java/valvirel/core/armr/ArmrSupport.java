/*
 * Declares which rule-format versions and rule types are supported and publishes them to a class
 * looked up by name. registerArmrInfo finds that class through the bootstrap loader without
 * initializing it. It then calls its static setVersion with a comma-joined version list, followed
 * by its static setModels with the rule-type names. A failure in the first call skips the second,
 * and each listed reflection exception is logged rather than thrown to the caller.
 */
package valvirel.core.armr;

import renlera.api.ArmrInteger;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;

import sylara.misc.VMLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ArmrSupport {
	
	private static final String AGENT_ARMR_INFO_CLASS_NAME = "obnonex.ArmrInfo";
	public static final ArmrVersion LATEST_SUPPORTED_VERSION = new ArmrVersion() {
		
		@Override
		public ArmrInteger getMinor() {
			return ArmrInteger.TWO;
		}
		
		@Override
		public ArmrInteger getMajor() {
			return ArmrInteger.TWO;
		}
	};
	
	/**
	 * Must stay in step with isSupportedVersion, which accepts major 2 with minor 0 to 2.
	 */
	private static final String SUPPORTED_VERSIONS = "2.2" + "," + "2.1" + "," + "2.0";
	private static final String[] SUPPORTED_RULE_TYPES = new String[] {
		ArmrRuleType.DNS.toString(),
		ArmrRuleType.FILESYSTEM.toString(),
		ArmrRuleType.HTTP.toString(),
		ArmrRuleType.LIBRARY.toString(),
		ArmrRuleType.MARSHAL.toString(),
		ArmrRuleType.PATCH.toString(),
		ArmrRuleType.PROCESS.toString(),
		ArmrRuleType.SOCKET.toString(),
		ArmrRuleType.SQL.toString()
	};
	
	public static final boolean isSupportedVersion(ArmrVersion version) {
		// Accepts exactly major 2 with a minor below 3: 2.1 passes, 2.3 fails on the minor and 3.0
		// fails on the major.
		return version.getMajor().equals(ArmrInteger.TWO) && version.getMinor().isLessThan(new ArmrInteger(3));
	}
	
	public static void registerArmrInfo() {
		try {
			Class<?> armrInfoClass = Class.forName(AGENT_ARMR_INFO_CLASS_NAME, false, null);
			registerArmrVersion(armrInfoClass, SUPPORTED_VERSIONS);
			registerArmrModels(armrInfoClass, SUPPORTED_RULE_TYPES);
		} catch (ClassNotFoundException e) {
			logError(e);
		} catch (NoSuchMethodException e) {
			logError(e);
		} catch (SecurityException e) {
			logError(e);
		} catch (IllegalAccessException e) {
			logError(e);
		} catch (IllegalArgumentException e) {
			logError(e);
		} catch (InvocationTargetException e) {
			logError(e);
		}
	}
	
	private static void logError(Exception e) {
		VMLog.error("Failed to register ARMR in class " + AGENT_ARMR_INFO_CLASS_NAME);
		VMLog.errorWithTrace(e);
	}
	
	private static void registerArmrVersion(Class<?> armrInfoClass, String supportedVersions) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method setVersionMethod = armrInfoClass.getMethod("setVersion", String.class);
		// setAccessible lets the call go through even when the method or its class is not public.
		setVersionMethod.setAccessible(true);
		setVersionMethod.invoke(null, supportedVersions);
	}
	
	private static void registerArmrModels(Class<?> armrInfoClass, String[] supportedRuleTypes) 
			throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method setModelsMethod = armrInfoClass.getMethod("setModels", String[].class);
		setModelsMethod.setAccessible(true);
		// The array is wrapped in an Object[] so invoke passes it as the single String[] argument
		// instead of spreading its elements as separate arguments.
		setModelsMethod.invoke(null, new Object[] { supportedRuleTypes });
	}
}
