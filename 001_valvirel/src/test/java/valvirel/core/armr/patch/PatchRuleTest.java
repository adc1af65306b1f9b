package valvirel.core.armr.patch;

import static org.junit.Assert.*;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.lang.reflect.*;
import java.util.*;

import org.junit.*;
import org.objectweb.asm.*;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.patch.*;
import renlera.impl.interpreter.*;
import renlera.java.JavaFrame;
import valvirel.core.agent.AgentClassLoaderBackend;
import valvirel.core.armr.*;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.recompiler.*;
import valvirel.core.trampolines.PatchTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * A patch rule read by ArmrAppReader is woven by PatchRuleConsumer into app/Price.get(I)I (return
 * Math.abs(x) + 1); the woven calls run through PatchTrampoline, PatchTrampolineImpl, FrameImpl
 * and CodeBlockTrampoline. Steps that need Environment (its static init runs the trial check) are
 * stood in for: PatchInfo (its CodeBlock asks Environment for the JRE) by a Patch answering from
 * the parsed rule, and the javac-built CodeImpl (defined through Environment) by a CodeImpl doing
 * what the rule says. PatchTrampoline must come from the boot loader, so its impl is allocated
 * without its constructor.
 */
public class PatchRuleTest implements Opcodes {

    /** The agent's recompiler minus the instrumentation: only the patch rule consumer. */
    static class PatchRecompiler extends Recompiler {
        PatchRecompiler() { super(null); }
        protected MethodConsumer[] getMethodConsumers() {
            return new MethodConsumer[] { (MethodConsumer) Consumer.load(PatchRuleConsumer.class) };
        }
        protected ClassWriterVisitor makeClassWriter(ReentrantClassVisitor cv) { return new ClassWriterVisitor(cv); }
        protected void init() { }
        public void reloadAll(Set<Class> c) { }
        protected ClassConsumer[] getClassConsumers() { return null; }
        protected FieldConsumer[] getFieldConsumers() { return null; }
        public Class[] getAllLoadedClasses() { return null; }
        public ClassFileInfo getBytecodeForClass(Class c) { return null; }
        public Class recompileAndDefineClass(ClassLoader l, String n, ClassFileInfo i, boolean d) { return null; }
        public byte[] recompileClass(ClassLoader l, String n, Class a, ClassFileInfo i) { return null; }
        public boolean useTypedHookSignatures() { return false; }
        public boolean useInjectedMembers(String n) { return false; }
        public boolean isInjectedField(Field f) { return false; }
        public boolean isInjectedMethod(Method m) { return false; }
        public int getModifiers(Method m) { return 0; }
    }

    private final List<String> skipped = new ArrayList<String>();
    private final ArmrLogger logger = new ArmrLogger() {
        public void logRuleLinkSkipped(ArmrRule rule, String msg) { skipped.add(msg); }
    };
    private final PatchRuleStorage storage = new PatchRuleStorage(logger, null);
    private List<Object> active;
    private Object previous;

    @Before
    @SuppressWarnings("unchecked")
    public void activate() throws Exception {
        Field impl = field(PatchTrampoline.class, "impl");
        if (impl.get(null) == null)
            impl.set(null, UnsafeUtils.allocateInstance(PatchTrampolineImpl.class));
        active = (List<Object>) field(ArmrRules.class, "activeRuleStorages").get(null);
        previous = active.set(ArmrRuleType.PATCH.ordinal(), storage);
    }

    @After
    public void deactivate() {
        active.set(ArmrRuleType.PATCH.ordinal(), previous);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a rule at the location, files it (one patch per code) under its function app/Price.get(I)I, weaves app/Price. */
    @SuppressWarnings("unchecked")
    private Method weave(String location, final CodeImpl... codes) throws Exception {
        String text = "app(\"t\"):\n requires(version: ARMR/2.2)\n patch(\"p\"):\n  function(\"app/Price.get(I)I\")\n  "
                + location + "\n  code(language: java):\n   public void patch(JavaFrame f) { }\n  endcode\n endpatch\nendapp\n";
        final ArmrPatch rule = (ArmrPatch) new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length())
                .readApp().getRuleIterator().next();
        final String target = String.valueOf(ArmrInterpreterUtils.findFirstArmrString(rule.getLocation().getTarget()));
        ClassPatchAccessor accessor = new ClassPatchAccessor("app/Price");
        for (final CodeImpl code : codes) {
            code.patchRule = rule;
            code.logger = logger;
            Patch patch = (Patch) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Patch.class },
                    new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            ArmrPatchType type = rule.getLocation().getType();
                            String name = m.getName();
                            if (name.equals("compile")) {
                                long key = CodeBlockTrampoline.nextPatchKey();
                                assertNull(CodeBlockTrampoline.installTrampoline(key, code));
                                return new CompileResult(key);
                            }
                            return name.equals("matches") ? a[0] == type && (a.length == 1 || target.equals(a[1] + "." + a[2] + a[3]))
                                    : name.equals("getType") ? type : name.equals("getArmrPatchRef") ? rule
                                    : name.equals("getChecksums") ? Collections.emptyList() : name.equals("getOccurrences")
                                    ? new int[0] : name.equals("hashCode") ? 1 : name.equals("equals") ? p == a[0] : null;
                        }
                    });
            accessor.putPatch(new MemberInfo("get", "(I)I"), patch);
        }
        ((Map<String, ClassPatchAccessor>) field(PatchRuleStorage.class, "patches").get(storage)).put("app/Price", accessor);

        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, ACC_PUBLIC, "app/Price", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "get", "(I)I", null, null);
        mv.visitVarInsn(ILOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Math", "abs", "(I)I", false);
        for (int opcode : new int[] { ICONST_1, IADD, IRETURN })
            mv.visitInsn(opcode);
        mv.visitMaxs(0, 0);
        byte[] b = cw.toByteArray();
        ReentrantClass rc = (ReentrantClass) UnsafeUtils.allocateInstance(ReentrantClass.class);
        Method recompile = ReentrantClassVisitor.class.getDeclaredMethod("recompile");
        recompile.setAccessible(true);
        final byte[] woven = (byte[]) recompile.invoke(new ReentrantClassVisitor(new PatchRecompiler(), rc, "app/Price", b, 0, b.length));
        return new ClassLoader(getClass().getClassLoader()) {
            Class<?> c = defineClass("app.Price", woven, 0, woven.length);
        }.c.getMethod("get", int.class);
    }

    @Test
    public void entryPatchReturnsItsValueFromTheWovenMethod() throws Exception {
        assertEquals(-40, weave("entry()", new CodeImpl() {
            public void patch(JavaFrame f) { f.returnInt(f.loadVariableAsInt(0) * 10); }
        }).invoke(null, -4));
    }

    @Test
    public void patchesThatDoNotReturnHandBackLocalsAndOperands() throws Exception {
        assertEquals(10, weave("entry()", new CodeImpl() {
            public void patch(JavaFrame f) { f.storeVariableAsInt(0, -9); }
        }).invoke(null, 4));
        assertEquals(-96, weave("call(\"java/lang/Math.abs(I)I\")", new CodeImpl() {
            public void patch(JavaFrame f) { f.storeOperandAsInt(0, f.loadOperandAsInt(0) - 100); }
        }).invoke(null, 3));
        assertEquals(50, weave("exit()", new CodeImpl() {
            public void patch(JavaFrame f) { f.storeOperandAsInt(0, f.loadOperandAsInt(0) * 10); }
        }).invoke(null, -4));
    }

    @Test
    public void raisedExceptionReachesTheCallerAndAFailingPatchIsDropped() throws Exception {
        try {
            weave("entry()", new CodeImpl() {
                public void patch(JavaFrame f) { f.raiseException(new IllegalStateException("stop")); }
            }).invoke(null, 1);
            fail("raised exception not thrown");
        } catch (InvocationTargetException e) {
            assertEquals("stop", e.getCause().getMessage());
        }
        final int[] runs = { 0 };
        Method get = weave("entry()", new CodeImpl() {
            public void patch(JavaFrame f) { runs[0]++; f.returnInt(1 / 0); }
        });
        assertEquals(5, get.invoke(null, -4));
        assertEquals(5, get.invoke(null, 4));
        assertEquals(1, runs[0]);
    }

    @Test
    public void staticCallSiteFrameHoldsTheLocalsAndJustTheArguments() throws Exception {
        // operand 1 lies past the one argument of Math.abs: it is the method's local, no spare slot
        assertEquals(8, weave("callsite(\"java/lang/Math.abs(I)I\")", new CodeImpl() {
            public void patch(JavaFrame f) { f.storeOperandAsInt(0, f.loadOperandAsReference(1) == null ? -100 : -7); }
        }).invoke(null, 3));
    }

    // --- the loader of the classes compiled from a patch ---

    @Test
    public void generatedClassIsFoundAgainOnceEveryBufferIsDefined() throws Exception {
        Field support = field(ClassLoaderSupport.class, "support");
        Constructor<?> agentSupport = Class.forName("valvirel.core.agent.AgentClassLoaderSupport").getDeclaredConstructor();
        agentSupport.setAccessible(true);
        support.set(null, agentSupport.newInstance());
        try {
            ClassWriter cw = new ClassWriter(0);
            cw.visit(V1_8, ACC_PUBLIC, "app/Generated", null, "java/lang/Object", null);
            final byte[] b = cw.toByteArray();
            Map<String, JavacFileManager.GeneratedClassBuffer> buffers = new HashMap<String, JavacFileManager.GeneratedClassBuffer>();
            buffers.put("app.Generated", new JavacFileManager.GeneratedClassBuffer("app.Generated", b));
            ARMRClassLoader loader = new ARMRClassLoader(new AgentClassLoaderBackend(null, getClass().getClassLoader()), buffers) {
                public Recompiler getRecompiler() {
                    return new PatchRecompiler() {
                        public Class recompileAndDefineClass(ClassLoader l, String n, ClassFileInfo i, boolean d) { return defineClass(n, b, 0, b.length); }
                    };
                }
            };
            assertSame(loader.loadClass("app.Generated"), loader.loadClass("app.Generated"));
        } finally {
            support.set(null, null);
        }
    }

    // --- a patch shadowed at an access by the one applied there is suppressed and reported ---

    @Test
    public void secondCallPatchAtTheSameCallIsReportedAsNotLinked() throws Exception {
        assertEquals(-29, weave("call(\"java/lang/Math.abs(I)I\")", new CodeImpl() {
            public void patch(JavaFrame f) { f.storeOperandAsInt(0, f.loadOperandAsInt(0) * 10); }
        }, new CodeImpl() {
            public void patch(JavaFrame f) { f.storeOperandAsInt(0, 1000); }
        }).invoke(null, -3));
        assertEquals(Arrays.asList("patch location found but not linked"), skipped);
    }
}
