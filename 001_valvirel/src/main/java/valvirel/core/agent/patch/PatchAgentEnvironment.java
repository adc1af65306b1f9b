/*
 * Configures the patch agent. It keeps the base initialisation and supplies a rule factory that
 * builds no usable rule sets. It installs only three method consumers, all taken from the base
 * class, and accepts only rules of type PATCH.
 */
package valvirel.core.agent.patch;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

import java.lang.instrument.Instrumentation;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.MethodConsumer;

public final class PatchAgentEnvironment extends AgentEnvironment {

    public PatchAgentEnvironment(final Instrumentation instrumentation) {
        super(instrumentation);
    }

    @Override
    protected void init() throws Exception {
        // Adds nothing to the base initialisation.
        super.init();
    }

    @Override
    protected RuleFactory createRuleFactory() {
        return new PatchAgentRuleFactory();
    }

    @Override
    protected ClassConsumer[] getClassConsumers() {
        // No class or field consumers are installed; both getters return empty arrays, not null.
        return new ClassConsumer[0];
    }

    @Override
    protected FieldConsumer[] getFieldConsumers() {
        return new FieldConsumer[0];
    }

    @Override
    protected MethodConsumer[] getMethodConsumers() {
        // The load-class, latest-user-defined-loader and patch-rule consumers come from the base
        // class and are listed in this order.
        return new MethodConsumer[]{
            getLoadClassConsumer(),
            getLatestUserDefinedLoaderConsumer(),
            getPatchRuleConsumer()
        };
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule) {
        // Any rule whose type is not PATCH is reported as unsupported.
        return rule.getRuleType() == ArmrRuleType.PATCH;
    }

    @Override
    public String getAgentLabel() {
        // This label is returned by getAgentLabel and differs from the toString text below.
        return "Patch Agent";
    }

    @Override
    public String toString() {
        return "Acme Patch Agent";
    }
}
