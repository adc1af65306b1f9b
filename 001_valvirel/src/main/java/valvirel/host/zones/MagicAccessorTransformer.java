/*
 * Rewrites classes that extend the privileged accessor base as they load, splitting each into an
 * abstract accessor and a generated subclass that holds the original method bodies. transform
 * filters candidates and transformOrNull runs ClassTransformer over the bytes. ClassTransformer
 * turns every ordinary method into a stub that forwards through a static IMPL field, while
 * SubClassInstructionInjector copies the body into the subclass. The subclass bytes are kept in
 * implAccessors until the rewritten class's static initializer calls getSyntheticAccessor, which
 * removes them, defines the subclass with the JDK's internal class definer and the accessor's
 * loader, and allocates an instance. The bytes must therefore be stored before the accessor
 * initializes, and each entry is consumed once.
 */
package valvirel.host.zones;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.PrivilegedAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;

/// INTERNAL
//
/// <p>Rewrites subclasses of {@link PrivilegedAccessor} at load time.</p>
///
/// <p>The accessor class becomes public and abstract. The body of each of its methods is moved into a
/// generated sibling subclass named <code>__&lt;Name&gt;</code>, which implements an abstract
/// <code>__&lt;method&gt;</code> per original method. The original methods delegate to these through a
/// private static <code>IMPL</code> field, which the static initializer fills with an instance of the
/// generated subclass defined via the JDK's ClassDefiner.</p>
///
/// <p>Accessors may neither instantiate themselves nor invokespecial upon themselves.</p>
///
public final class MagicAccessorTransformer implements ClassFileTransformer, Opcodes
{

    /**
     * Maps the internal name of each generated subclass to its bytes, from when transformOrNull
     * builds it until getImplAccessor removes it; synchronized because transform may run on
     * several class-loading threads at once.
     */
    private static final Map<String, byte[]> implAccessors = Collections.synchronizedMap(new HashMap());

    static
    {
        try
        {
            // Resolves ClassDefiner.defineClass through the bootstrap loader (null loader
            // argument), choosing the package by host JRE version, then the non-public
            // findUnsafeResourceAsBytes of BootstrapClassLoader; any failure leaves the class
            // unusable and ends in InternalError.
            defineMethod = Class.forName(JREInfo.getHostInfo().isJava8Minus() ? "sun.reflect.ClassDefiner" : "jdk.internal.reflect.ClassDefiner", true, null).
                getDeclaredMethod("defineClass", String.class, (new byte[0]).getClass(), int.class, int.class, ClassLoader.class);
            MagicAccessorTransformer.defineMethod.setAccessible(true);
            findUnsafeResourceAsBytesMethod = BootstrapClassLoader.class.getDeclaredMethod("findUnsafeResourceAsBytes", String.class);
            MagicAccessorTransformer.findUnsafeResourceAsBytesMethod.setAccessible(true);
        }
        catch (final Throwable e)
        {
            VMLog.__assert(false, e);
            throw new InternalError("Privileged Accessor error");
        }
    }

    /**
     * Defines the subclass from its bytes with the accessor's loader and returns an instance of
     * it. The generated subclass declares no constructor, so the instance is made with
     * UnsafeUtils.allocateInstance rather than new. Every failure is reported and turned into
     * InternalError.
     */
    private final static PrivilegedAccessor injectAccessor(final Class superClass, final String implClassName, final byte[] implClassBytes)
    {
        try
        {
            final Class implClass = (Class) defineMethod.invoke(null, implClassName.replace('/', '.'), implClassBytes, 0, implClassBytes.length, superClass.getClassLoader());
            VMLog.info(LogCategory.PRIV_ACCESSOR, "Injected privileged accessor implClass=" + implClass + " for superClass=" + superClass);
            return (PrivilegedAccessor)UnsafeUtils.allocateInstance(implClass);
        }
        catch (final Throwable e)
        {
            VMLog.__assert(false, e);
            throw new InternalError("Privileged Accessor error");
        }
    }

    /**
     * Reads an implementation class stored as a resource (dots become slashes, plus .class) by
     * calling findUnsafeResourceAsBytes on the accessor's own loader, then defines it like a
     * synthetic one. That reflective call needs the loader to be a BootstrapClassLoader; any other
     * or a null loader makes invoke throw, which ends in InternalError.
     */
    public final static PrivilegedAccessor getCompiledAccessor(final Class superClass, final String implClassName)
    {
        try
        {
            final byte[] implClassBytes = (byte[])findUnsafeResourceAsBytesMethod.invoke(superClass.getClassLoader(), implClassName.replace('.', '/') + ".class");
            // A missing resource only triggers the assertion; injectAccessor then fails on the
            // null array and ends in InternalError.
            if (implClassBytes == null) { VMLog.__assert(false, "failed to find accessor"); };
            return injectAccessor(superClass, implClassName, implClassBytes);
        }
        catch (final Throwable e)
        {
            VMLog.__assert(false, e);
            throw new InternalError("Privileged Accessor error");
        }
    }

    /**
     * Called by the static initializer that ClinitMethodVisitor emits into every rewritten
     * accessor, with the accessor class and subclass name as constants; it must keep this exact
     * name and the shape in GET_SYNTHETIC_ACCESSOR_DESCRIPTOR, or those initializers fail to link.
     */
    @KeepClassMember
    public final static PrivilegedAccessor getSyntheticAccessor(final Class superClass, final String implClassName)
    {
        try
        {
            return injectAccessor(superClass, implClassName, getImplAccessor(implClassName));
        }
        catch (final Throwable e)
        {
            VMLog.__assert(false, e);
            throw new InternalError("Privileged Accessor error");
        }
    }

    /**
     * Registers the transformer only when an Instrumentation is given and either the
     * UseDelegatedAccessors flag is set or java.vm.name equals the name tested here; otherwise
     * accessors load unchanged.
     */
    public final static void initialize(final Instrumentation ins)
    {
        if (ins != null && (Flag.getBoolean("com.obnonex.UseDelegatedAccessors") || System.getProperty("java.vm.name", "").equals("IBM J9 VM")))
        {
            VMLog.info(LogCategory.PRIV_ACCESSOR, "UseDelegatedAccessors is ENABLED for java.vm.name=" + System.getProperty("java.vm.name"));
            new MagicAccessorTransformer(ins);
        }
    }

    private MagicAccessorTransformer(final Instrumentation ins)
    {
        // Registration is the constructor's only effect; transform then runs for classes loaded
        // afterwards.
        ins.addTransformer(this);
    }

    /**
     * Hands out each subclass's bytes once: remove both fetches and forgets the entry, so a second
     * request for the same name, or one made before the accessor was transformed, asserts and
     * throws InternalError. Dotted and slashed names both work since dots are converted first.
     */
    public final static byte[] getImplAccessor(final String implClassName)
    {
        final String implClassNameInternal = implClassName.replace('.', '/');
        final byte[] implClassBytes = implAccessors.remove(implClassNameInternal);
        if (implClassBytes != null)
            return implClassBytes;
        else
        {
            VMLog.__assert(false, "missing impl accessor for=" + implClassNameInternal);
            throw new InternalError("Accessor error");
        }
    }

    /// <p>
    /// Only classes under <code>valvirel/</code> or loaded by the {@link BootstrapClassLoader} are inspected.
    /// </p>
    /// <p>
    /// No transformation takes place (null is returned) unless the class is a privileged accessor subclass.
    /// </p>
    @Override
    public final byte[] transform(final ClassLoader loader, final String implClassName, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] implClassBytes)
    {
        // Only first loads with a name and bytes are considered; redefinitions and
        // retransformations are left alone, and returning null tells the instrumentation framework
        // the class is unchanged.
        if (implClassName != null && classBeingRedefined == null && implClassBytes != null)
        {
            // For example, valvirel/x/Y is checked whatever its loader, while com/x/Y is checked
            // only when a BootstrapClassLoader loads it.
            if (!implClassName.startsWith("valvirel/") && !(loader instanceof BootstrapClassLoader))
                return null;
            else
                return transformOrNull(implClassName, implClassBytes);
        }
        else
            return null;
    }

    private final static byte[] transformOrNull(final String implClassName, final byte[] classfileBuffer)
    {
        // Rewrites the class only when ClassFileInfo reports PRIV_ACCESSOR_CLASS as its
        // superclass. Frames are expanded on read so each arrives with its full local list, which
        // SubClassInstructionInjector prepends to. The subclass bytes are stored before the
        // rewritten accessor is returned, so they are present when its static initializer later
        // asks.
        if (new ClassFileInfo(classfileBuffer).isSuperclass(PRIV_ACCESSOR_CLASS))
        {
            final ClassReader reader = new ClassReader(classfileBuffer, 0, classfileBuffer.length);
            final ClassWriter writer = new ClassWriter(reader, Opcodes.ASM7);
            final ClassTransformer transformer = new ClassTransformer(writer);
            reader.accept(transformer, ClassReader.EXPAND_FRAMES);
            // keep the generated subclass until its static initializer asks for it
            implAccessors.put(transformer.subClassName, transformer.subclass.toByteArray());
            return writer.toByteArray();
        }
        else
            return null;
    }

    private final static Method defineMethod;
    private final static Method findUnsafeResourceAsBytesMethod;

    /**
     * Internal slash-separated names used in generated bytecode: the accessor base class, this
     * transformer as owner of getSyntheticAccessor, and that method's descriptor taking Class and
     * String and returning the base type.
     */
    private static final String PRIV_ACCESSOR_CLASS = ProGuardNames.sylara_unsafe_PrivilegedAccessor.replace('.', '/');
    private static final String MAGIC_ACCESSOR_TRANSFORMER = MagicAccessorTransformer.class.getName().replace('.', '/');
    private static final String GET_SYNTHETIC_ACCESSOR_DESCRIPTOR = "(Ljava/lang/Class;Ljava/lang/String;)L" + PRIV_ACCESSOR_CLASS + ";";

    /**
     * Forwards the rewritten accessor to the given writer while filling the separate subclass
     * writer. visit must come first: it derives subClassName, adds IMPL and opens the static
     * initializer that visitMethod and visitEnd rely on.
     */
    final static class ClassTransformer extends ClassVisitor
    {

        ClassTransformer(final ClassVisitor cv)
        {
            super(Opcodes.ASM7, cv);
        }

        /**
         * Built with flag 0, so ASM computes neither frames nor maxima for the subclass;
         * SubClassInstructionInjector adjusts both by hand.
         */
        final ClassWriter subclass = new ClassWriter(0);
        String thisClassName;
        String subClassName;
        ClinitMethodVisitor clinitVisitor;

        @Override
        public void visit(final int version, int access, final String superClassName, final String superClassSignature, final String superSuperClassName, final String[] interfaces)
        {
            // Non-final accessors are rejected, so the rewrite only runs on classes that had no
            // subclasses of their own before this one is added.
            if ((access & Opcodes.ACC_FINAL) == 0)
            {
                VMLog.__assert(false, "accessor is missing final modifier=" + superClassName);
                throw new InternalError("Accessor error");
            }
            else
            {
                // the accessor becomes public and abstract; the generated subclass implements it
                if ((access & Opcodes.ACC_STATIC) != 0)
                    access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SUPER | Opcodes.ACC_ABSTRACT;
                else
                    access = Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_ABSTRACT;
                // The accessor's own internal name, used as owner of IMPL and of the __ methods.
                thisClassName = superClassName;
                super.visit(version, access, superClassName, superClassSignature, superSuperClassName, interfaces);
                final StringBuilder buffer = new StringBuilder();
                // The subclass stays in the same package with __ before the simple name:
                // valvirel/a/Foo has its last slash at index 10, so valvirel/a/ is kept and the
                // result is valvirel/a/__Foo; a name without a slash gives nameIndex -1, initIndex
                // 0 and just __Foo.
                final int nameIndex = superClassName.lastIndexOf('/');
                if (nameIndex >= 0)
                    buffer.append(superClassName, 0, nameIndex).append("/");
                final int initIndex = nameIndex + 1;
                buffer.append("__").append(superClassName, initIndex, superClassName.length());
                subClassName = buffer.toString();
                // add static field and initialisation of accessor
                super.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "IMPL", "L" + superClassName + ";", null, null).visitEnd();
                // The initializer is opened here rather than when a <clinit> is visited, so
                // classes without one still get the IMPL setup; visitEnd closes it.
                final MethodVisitor mv = super.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
                this.clinitVisitor = new ClinitMethodVisitor(mv, superClassName, subClassName);
                // define the implementation subclass of the accessor
                subclass.visit(version, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, subClassName, null, superClassName, null);
            }
        }

        @Override
        public void visitEnd()
        {
            // commit finishes the static initializer only after all methods, including any
            // original <clinit>, have been visited.
            this.clinitVisitor.commit();
            super.visitEnd();
        }

        @Override
        public FieldVisitor visitField(int access, final String name, final String desc, final String signature, final Object value)
        {
            // Every field becomes public with private and protected cleared, so bodies moved into
            // the subclass can still read and write them; IMPL is added through super.visitField
            // and keeps its private flags.
            access |= Opcodes.ACC_PUBLIC;
            if ((access & Opcodes.ACC_PRIVATE) != 0)
                access ^= Opcodes.ACC_PRIVATE;
            if ((access & Opcodes.ACC_PROTECTED) != 0)
                access ^= Opcodes.ACC_PROTECTED;
            return super.visitField(access, name, desc, signature, value);
        }

        @Override
        public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions)
        {
            // the static initializer is replaced by the one installing IMPL
            if (name.equals("<clinit>"))
                return this.clinitVisitor;
            // synthetic methods are kept as they are
            if ((access & Opcodes.ACC_SYNTHETIC) != 0)
                return super.visitMethod(access, name, desc, signature, exceptions);
            // constructors become public
            if (name.equals("<init>"))
                return super.visitMethod(Opcodes.ACC_PUBLIC, name, desc, signature, exceptions);
            // static __IMPL returns the accessor instance
            if ((access & Opcodes.ACC_STATIC) != 0 && name.equals("__IMPL") && desc.endsWith(";"))
            {
                // Returning null makes the reader drop the original body; the new one just loads
                // IMPL and returns it, needing one stack slot.
                final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                mv.visitCode();
                mv.visitFieldInsn(GETSTATIC, this.thisClassName, "IMPL", "L" + this.thisClassName + ";");
                mv.visitInsn(ARETURN);
                mv.visitMaxs(1, Type.getArgumentTypes(desc).length + 1);
                mv.visitEnd();
                return null;
            }
            // abstract __ method implemented by the subclass; the original method delegates to it through IMPL
            super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "__" + name, desc, signature, exceptions).visitEnd();
            // The method keeps its name, flags and descriptor but gets a body that pushes IMPL,
            // loads each argument and calls __name virtually, so callers see the same signature.
            final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            mv.visitCode();
            mv.visitFieldInsn(GETSTATIC, this.thisClassName, "IMPL", "L" + this.thisClassName + ";");
            final Type[] argumentTypes = Type.getArgumentTypes(desc);
            // Arguments start after the receiver for instance methods, and the receiver is not
            // forwarded since IMPL takes its place; long and double take two slots. For instance
            // (IJLjava/lang/Object;)V the loads are ILOAD 1, LLOAD 2, ALOAD 4, ending at 5; as
            // static they are ILOAD 0, LLOAD 1, ALOAD 3, ending at 4.
            int argumentSlot = (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            for (int i = 0; i < argumentTypes.length; i++)
                switch (argumentTypes[i].getSort())
                {
                    case Type.BOOLEAN:
                    case Type.BYTE:
                    case Type.CHAR:
                    case Type.SHORT:
                    case Type.INT:
                        mv.visitVarInsn(ILOAD, argumentSlot);
                        argumentSlot += 1;
                        break;

                    case Type.FLOAT:
                        mv.visitVarInsn(FLOAD, argumentSlot);
                        argumentSlot += 1;
                        break;

                    case Type.LONG:
                        mv.visitVarInsn(LLOAD, argumentSlot);
                        argumentSlot += 2;
                        break;

                    case Type.DOUBLE:
                        mv.visitVarInsn(DLOAD, argumentSlot);
                        argumentSlot += 2;
                        break;

                    // Objects and arrays both load with ALOAD.
                    default:
                        mv.visitVarInsn(ALOAD, argumentSlot);
                        argumentSlot += 1;
                }
            mv.visitMethodInsn(INVOKEVIRTUAL, this.thisClassName, "__" + name, desc, false);
            // Push return value
            switch (Type.getReturnType(desc).getSort())
            {
                case Type.VOID:
                    mv.visitInsn(RETURN);
                    break;

                case Type.BOOLEAN:
                case Type.BYTE:
                case Type.CHAR:
                case Type.SHORT:
                case Type.INT:
                    mv.visitInsn(IRETURN);
                    break;

                case Type.FLOAT:
                    mv.visitInsn(FRETURN);
                    break;

                case Type.DOUBLE:
                    mv.visitInsn(DRETURN);
                    break;

                case Type.LONG:
                    mv.visitInsn(LRETURN);
                    break;

                default:
                    mv.visitInsn(ARETURN);
            }
            // argumentSlot now counts every parameter slot plus any receiver, which is the locals
            // needed; the stack holds IMPL and all argument words, so one more than that suffices.
            mv.visitMaxs(argumentSlot + 1, argumentSlot);
            mv.visitEnd();
            // The original body is routed into a public instance __name on the subclass, which
            // overrides the abstract declaration added above.
            return new SubClassInstructionInjector(this.subclass.visitMethod(Opcodes.ACC_PUBLIC, "__" + name, desc, signature, exceptions), this.thisClassName, this.subClassName, name, access);
        }
    }

    /**
     * Builds the accessor's static initializer: the constructor emits the prologue that stores
     * getSyntheticAccessor's result in IMPL, instructions of any original <clinit> are forwarded
     * after it, and commit adds a return, the maxima and the end.
     */
    final static class ClinitMethodVisitor extends MethodVisitor
    {

        public ClinitMethodVisitor(final MethodVisitor mv, final String superClassName, final String subClassName)
        {
            super(Opcodes.ASM7, mv);
            super.visitCode();
            // Pushes the accessor Class and subclass name, calls getSyntheticAccessor, casts to
            // the accessor type and stores IMPL; at most two stack slots, the 2 that commit
            // declares.
            super.visitLdcInsn(Type.getObjectType(superClassName));
            super.visitLdcInsn(subClassName);
            super.visitMethodInsn(INVOKESTATIC, MAGIC_ACCESSOR_TRANSFORMER, "getSyntheticAccessor", GET_SYNTHETIC_ACCESSOR_DESCRIPTOR, false);
            super.visitTypeInsn(CHECKCAST, superClassName);
            super.visitFieldInsn(PUTSTATIC, superClassName, "IMPL", "L" + superClassName + ";");
        }

        public void commit()
        {
            super.visitInsn(RETURN);
            super.visitMaxs(2, 0);
            super.visitEnd();
        }

        @Override
        public void visitCode()
        {
            // nothing
        }

        @Override
        public void visitParameter(String name, int access)
        {
        }

        @Override
        public AnnotationVisitor visitAnnotationDefault()
        {
            // no need
            return null;
        }

        @Override
        public AnnotationVisitor visitAnnotation(final String desc, final boolean visible)
        {
            // no need
            return null;
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible)
        {
            // no need
            return null;
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible)
        {
            // no need
            return null;
        }

        @Override
        public void visitAttribute(Attribute attr)
        {
            // no need
        }

        @Override
        public void visitEnd()
        {
            // do nothing
        }
    }

    /**
     * Copies one original method body into the subclass. Static originals become instance methods
     * there, so each local index moves up by one to make room for the receiver in slot 0; instance
     * bodies keep their indices, with this now the subclass instance. It also rejects bodies that
     * create the accessor or invokespecial upon it.
     */
    final static class SubClassInstructionInjector extends MethodVisitor
    {

        String superClassName;
        String subClassName;
        String methodName;
        boolean wasStatic;

        public SubClassInstructionInjector(final MethodVisitor mv, final String superClassName, final String subClassName, final String methodName, final int access)
        {
            super(Opcodes.ASM7, mv);
            this.superClassName = superClassName;
            this.subClassName = subClassName;
            this.methodName = methodName;
            this.wasStatic = (access & Opcodes.ACC_STATIC) != 0;
        }

        @Override
        public void visitFrame(final int type, int nLocal, Object[] local, final int nStack, final Object[] stack)
        {
            if (this.wasStatic)
            {
                // static, so the subclass instance becomes local 0 and shifts the others
                final Object[] newLocal = new Object[local.length + 1];
                // Expanded frames list every local, so the subclass type is inserted at position 0
                // and the count grows by one; for example INTEGER, LONG becomes valvirel/a/__Foo,
                // INTEGER, LONG.
                newLocal[0] = this.subClassName;
                System.arraycopy(local, 0, newLocal, 1, local.length);
                super.visitFrame(type, ++nLocal, local = newLocal, nStack, stack);
            }
            else
                super.visitFrame(type, nLocal, local, nStack, stack);
        }

        @Override
        public void visitVarInsn(final int opcode, int var)
        {
            // For static originals a load or store of local 0 becomes local 1 and so on, matching
            // the shifted frames.
            if (this.wasStatic)
                super.visitVarInsn(opcode, ++var);
            else
                super.visitVarInsn(opcode, var);
        }

        @Override
        public void visitIincInsn(int var, final int increment)
        {
            if (this.wasStatic)
                super.visitIincInsn(++var, increment);
            else
                super.visitIincInsn(var, increment);
        }

        @Override
        public void visitLocalVariable(final String name, final String desc, final String signature, final Label start, final Label end, int index)
        {
            // Debug entries follow the same shift so variable names stay on the right slots.
            if (this.wasStatic)
                super.visitLocalVariable(name, desc, signature, start, end, ++index);
            else
                super.visitLocalVariable(name, desc, signature, start, end, index);
        }

        @Override
        public AnnotationVisitor visitLocalVariableAnnotation(final int typeRef, final TypePath typePath, final Label[] start, final Label[] end, final int[] index, final String desc, final boolean visible)
        {
            // IGNORED
            return null;
        }

        @Override
        public void visitTypeInsn(final int opcode, final String type)
        {
            // The accessor is abstract after the rewrite, so NEW on it cannot create an instance;
            // this is caught at load time instead.
            if (opcode == Opcodes.NEW && type.equals(this.superClassName))
            {
                VMLog.__assert(false, "PrivilegedAccessor " + this.superClassName + " is trying to create an instanceof of itself in method " + this.methodName);
                throw new InternalError("Accessor error");
            }
            super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean itf)
        {
            // Any invokespecial owned by the accessor, constructor calls included, stops the load
            // with InternalError.
            if (opcode == Opcodes.INVOKESPECIAL && owner.equals(this.superClassName))
            {
                VMLog.__assert(false, "PrivilegedAccessor " + this.superClassName + " is trying to invokespecial upon itself in method " + this.methodName);
                throw new InternalError("Accessor error");
            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }

        @Override
        public void visitMaxs(final int maxStack, final int maxLocals)
        {
            // One extra local is reserved for every body; for static originals it covers the added
            // receiver slot.
            super.visitMaxs(maxStack, maxLocals + 1);
        }
    }

    /**
     * Runs the rewrite over every .class file below the directory in args[0] and prints the names
     * of the generated subclasses collected in implAccessors.
     */
    public static void main(final String[] args) throws Exception
    {
        scanDirectory(args[0], args[0]);
        for (final String c : implAccessors.keySet())
            System.out.println("    " + c);
        System.out.println("DONE");
    }

    /**
     * Recurses through baseDir, keeping root so each file is passed with its path relative to the
     * starting directory; a directory that yields no list or an empty one is skipped.
     */
    private static void scanDirectory(final String root, final String baseDir) throws Exception
    {
        final File[] list = (new File(baseDir)).listFiles();
        if (list != null && list.length > 0)
            for (int i = 0; i < list.length; i++)
            {
                String path = list[i].getPath();
                if (list[i].isFile() && path.endsWith(".class"))
                {
                    final FileInputStream fis = new FileInputStream(list[i]);
                    final byte[] ccb = new byte[fis.available()];
                    fis.read(ccb);
                    fis.close();
                    // The subclass key stored comes from the class bytes, not from this relative
                    // path.
                    transformOrNull(path.substring(root.length(), path.length()), ccb);
                }
                else if (list[i].isDirectory())
                    scanDirectory(root, path);
            }
    }
}
