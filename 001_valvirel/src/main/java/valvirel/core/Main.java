/*
 * Agent startup: startAgent checks permissions, then initializes the built-in profiler and the
 * agent environment, in that order, with the same Instrumentation.
 */
package valvirel.core;

import sylara.unsafe.Inaccessible;

import java.lang.instrument.Instrumentation;
import java.security.AccessController;
import java.security.AllPermission;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@Inaccessible
@KeepClass
public class Main {
	@KeepClassMember
	private static void startAgent(Instrumentation instrumentation, String agentArgs) throws Exception {
		// A denied AllPermission throws here, so neither the profiler nor the environment is
		// started.
		checkAllPermissions();
		BuiltInProfiler.initialize(instrumentation);
		AgentEnvironment.start(instrumentation, agentArgs);
	}

	private static void checkAllPermissions() throws Exception {
		if (System.getSecurityManager() != null) {
			AccessController.checkPermission(new AllPermission());
		}
	}
}
