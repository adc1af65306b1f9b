/*
 * Configures the secure agent, whose protections are switched on module by module through
 * SecureModules. init starts the tainting engine first when TAINT is on and then runs the base
 * initialisation. addTrampolines registers the base trampolines followed by one group per enabled
 * module. getMethodConsumers fills a fixed list of slots and leaves null in the slot of each
 * disabled module. The taint trampoline created in init is kept in a field and read later, both to
 * register it and to widen the two isObnonexClass checks.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocket;

import java.lang.instrument.Instrumentation;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.agent.ReflectConsumer;
import valvirel.core.agent.ReflectTrampolineImpl;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.deserial.DeserialConsumer;
import valvirel.core.deserial.DeserialTrampolineImpl;
import valvirel.core.deserial.XmlDecoderTrampolineImpl;
import valvirel.core.dns.CommonDNSLookupTrampolineImpl;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.file.FileConstructorConsumer;
import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.network.NetworkTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.InvokeHookConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodHookConsumer;
import valvirel.core.recompiler.StringConcatFactoryConsumer;
import valvirel.core.servlet.CommonServletTrampolineImpl;
import valvirel.core.servlet.SpringbootTrampolineImpl;
import valvirel.core.sql.CommonSQLTrampolineImpl;
import valvirel.core.tainting.CommonStringBufferTrampolineImpl;
import valvirel.core.tainting.CommonStringBuilderTrampolineImpl;
import valvirel.core.tainting.CommonStringConcatFactoryTrampoline;
import valvirel.core.tainting.CommonStringConstructorTrampolineImpl;
import valvirel.core.tainting.CommonStringTrampolineImpl;
import valvirel.core.tainting.CommonURLCoderTrampolineImpl;
import valvirel.core.tainting.JDKTaintPropagationTrampolineImpl;
import valvirel.core.tainting.StringConstructorConsumer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.TestStringBufferTrampolineImpl;
import valvirel.core.tainting.TestStringBuilderTrampolineImpl;
import valvirel.core.tainting.TestStringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.TestStringTrampolineImpl;

public final class SecureAgentEnvironment extends AgentEnvironment {

    /**
     * Set only by initTaintingEngine, so it stays null while TAINT is disabled. Each reader either
     * checks for null or sits behind the same TAINT check.
     */
    private TaintTrampolineImpl taintTrampolineImpl;

    public SecureAgentEnvironment(final Instrumentation instrumentation) {
        super(instrumentation);
        // ARMR information is registered once the base constructor has returned.
        ArmrSupport.registerArmrInfo();
    }

    @Override
    protected void init() throws Exception {
        // The tainting engine is started before super.init(), so taintTrampolineImpl is already
        // assigned by the time the base initialisation runs.
        if (SecureModules.TAINT.isEnabled()) {
            initTaintingEngine();
        }
        super.init();
    }

    private void initTaintingEngine() throws Exception {
        // The returned instance is kept for trampoline registration and for the tainted-class
        // checks.
        taintTrampolineImpl = TaintTrampolineImpl.initialize(getInstrumentation());
        if (!TaintBackend.isTaintingSupported()) {
            // When memory tracing is unsupported, the value built by failIfEnabled is thrown, so
            // init stops before super.init().
            throw BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Memory tracing is not supported");
        }
        // In test-tainting mode the test trampolines are constructed but not kept here. The
        // string-concat-factory one is created only on Java 9 or later.
        if (TaintDebugger.TEST_TAINTING) {
            new TestStringTrampolineImpl();
            new TestStringBufferTrampolineImpl();
            new TestStringBuilderTrampolineImpl();
            if (JREInfo.getHostInfo().isJava9Plus()) {
                new TestStringConcatFactoryTrampolineImpl();
            }
        }
    }

    @Override
    protected ClassConsumer[] getClassConsumers() {
        // Neither class nor field consumers are used; both getters return empty arrays.
        return new ClassConsumer[0];
    }

    @Override
    protected FieldConsumer[] getFieldConsumers() {
        return new FieldConsumer[0];
    }

    @Override
    protected MethodConsumer[] getMethodConsumers() {
        // The slot order is fixed, and the array always has ten entries. The module-specific
        // getters return null when their module is off, so some entries may be null.
        return new MethodConsumer[]{
            getStringConcatFactoryConsumer(),
            getLoadClassConsumer(),
            getLatestUserDefinedLoaderConsumer(),
            getPatchRuleConsumer(),
            getMethodHookConsumer(),
            getInvokeHookConsumer(),
            getStringConstructorConsumer(),
            getFileConstructorConsumer(),
            getDeserialConsumer(),
            getReflectConsumer()
        };
    }

    private MethodConsumer getStringConcatFactoryConsumer() {
        // This consumer needs both TAINT and a Java 9 or later host; if either is missing, the
        // slot is null.
        if (SecureModules.TAINT.isEnabled() && JREInfo.getHostInfo().isJava9Plus()) {
            return (MethodConsumer) Consumer.load(StringConcatFactoryConsumer.class);
        } else {
            return null;
        }
    }

    /**
     * This and each getter below load their consumer through Consumer.load only when their own
     * module is enabled, and return null otherwise.
     */
    private MethodConsumer getMethodHookConsumer() {
        if (SecureModules.METHOD_HOOKS.isEnabled()) {
            return (MethodConsumer) Consumer.load(MethodHookConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getInvokeHookConsumer() {
        if (SecureModules.INVOKE_HOOKS.isEnabled()) {
            return (MethodConsumer) Consumer.load(InvokeHookConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getStringConstructorConsumer() {
        // The string-constructor consumer shares the TAINT switch with the tainting engine and its
        // trampolines.
        if (SecureModules.TAINT.isEnabled()) {
            return (MethodConsumer) Consumer.load(StringConstructorConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getFileConstructorConsumer() {
        if (SecureModules.FILE.isEnabled()) {
            return (MethodConsumer) Consumer.load(FileConstructorConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getDeserialConsumer() {
        if (SecureModules.DESERIAL.isEnabled()) {
            return (MethodConsumer) Consumer.load(DeserialConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getReflectConsumer() {
        if (SecureModules.REFLECT.isEnabled()) {
            return (MethodConsumer) Consumer.load(ReflectConsumer.class);
        } else {
            return null;
        }
    }

    @Override
    public boolean isObnonexClass(final ClassLoader loader, final String classname) {
        // A class counts when the base check accepts it or when the taint trampoline marks it as
        // tainted. Without a taint engine, only the base check applies.
        return super.isObnonexClass(loader, classname) || isTrampolineClass(loader, classname);
    }

    private boolean isTrampolineClass(final ClassLoader loader, final String classname) {
        if (taintTrampolineImpl != null) {
            return taintTrampolineImpl.isTaintedClass(loader, classname);
        } else {
            return false;
        }
    }

    @Override
    public boolean isObnonexClass(final Class klass) {
        // Applies the same rule as the loader-and-name overload, but to an already loaded class.
        return super.isObnonexClass(klass) || isTrampolineClass(klass);
    }

    private boolean isTrampolineClass(final Class klass) {
        if (taintTrampolineImpl != null) {
            return taintTrampolineImpl.isTaintedClass(klass);
        } else {
            return false;
        }
    }

    @Override
    protected void addTrampolines() {
        // The base trampolines are registered first, then each enabled module's group in the order
        // written. A disabled module registers nothing.
        super.addTrampolines();
        if (SecureModules.TAINT.isEnabled()) {
            addTaintingTrampolines();
        }
        if (SecureModules.REFLECT.isEnabled()) {
            addReflectTrampolines();
        }
        if (SecureModules.SERVLET.isEnabled()) {
            addServletTrampolines();
        }
        if (SecureModules.SQL.isEnabled()) {
            addSQLTrampolines();
        }
        if (SecureModules.FILE.isEnabled()) {
            addFileTrampolines();
        }
        if (SecureModules.DESERIAL.isEnabled()) {
            addDeserialTrampolines();
        }
        if (SecureModules.NETWORK.isEnabled()) {
            addNetworkTrampolines();
        }
        if (SecureModules.DNS.isEnabled()) {
            addDNSTrampolines();
        }
    }

    private void addReflectTrampolines() {
        TrampolineLoader.addRecompilerHooks(new ReflectTrampolineImpl());
    }

    private void addNetworkTrampolines() {
        TrampolineLoader.addRecompilerHooks(new NetworkTrampolineImpl());
    }

    private void addDeserialTrampolines() {
        // DESERIAL registers two trampolines, one for deserialisation and one for XML decoding.
        TrampolineLoader.addRecompilerHooks(new DeserialTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new XmlDecoderTrampolineImpl());
    }

    private void addFileTrampolines() {
        TrampolineLoader.addRecompilerHooks(new FileTrampolineImpl());
    }

    private void addSQLTrampolines() {
        TrampolineLoader.addRecompilerHooks(new CommonSQLTrampolineImpl());
    }

    private void addServletTrampolines() {
        // SERVLET also registers two trampolines.
        TrampolineLoader.addRecompilerHooks(new CommonServletTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new SpringbootTrampolineImpl());
    }

    private void addDNSTrampolines() {
        TrampolineLoader.addRecompilerHooks(new CommonDNSLookupTrampolineImpl());
    }

    private void addTaintingTrampolines() {
        // The engine's own trampoline is registered first. It is the field set in
        // initTaintingEngine, which ran under the same TAINT check.
        TrampolineLoader.addRecompilerHooks(taintTrampolineImpl);
        TrampolineLoader.addRecompilerHooks(new CommonStringTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringBufferTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringBuilderTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringConstructorTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new JDKTaintPropagationTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonURLCoderTrampolineImpl());
        // The string-concat-factory trampoline is added only on Java 9 or later hosts, matching
        // the test trampoline and the consumer.
        if (JREInfo.getHostInfo().isJava9Plus()) {
            TrampolineLoader.addRecompilerHooks(new CommonStringConcatFactoryTrampoline());
        }
    }

    @Override
    protected RuleFactory createRuleFactory() {
        return new SecureAgentRuleFactory();
    }

    @Override
    public boolean isTaintingSupported() {
        // Reports support even when TAINT is disabled; setTaintingEnabled is where the module
        // switch is applied.
        return true;
    }

    @Override
    public boolean setTaintingEnabled(final boolean enabled) {
        // With TAINT disabled the request is refused with false and the backend is not touched.
        // Otherwise the backend's own result is returned.
        if (SecureModules.TAINT.isEnabled()) {
            return TaintBackend.setTaintingEnabled(enabled);
        } else {
            return false;
        }
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule) {
        // Only socket rules whose action carries an attribute are checked. An attribute of
        // UPGRADE_TLS or SECURE makes the rule unsupported and any other attribute is accepted.
        // Every rule that is not such a socket rule returns true.
        if (rule instanceof ArmrSocket && ((ArmrSocket) rule).getAction() instanceof ArmrActionWithAttribute) {
            ArmrActionWithAttribute action = (ArmrActionWithAttribute) ((ArmrSocket) rule).getAction();
            return action.getAttribute() != ArmrActionAttribute.UPGRADE_TLS && action.getAttribute() != ArmrActionAttribute.SECURE;
        }
        return true;
    }

    @Override
    public String getAgentLabel() {
        return "Secure Agent";
    }

    @Override
    public String toString() {
        return "Acme Secure Agent";
    }
}
