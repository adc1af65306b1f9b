package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.HashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reads one class file and passes it through the recompiler's consumers into the class writer.
 * Each consumer is copied for this class; a consumer that does not want the class is left out.
 */
@Inaccessible
public class ReentrantClassVisitor
    extends ClassVisitor
{

    //--- Constructors Methods ---

    public ReentrantClassVisitor( Recompiler recompiler, ReentrantClass reentrantClass, String className, byte[] b, int off, int len ) {

        super( Opcodes.ASM9 );

        this.recompiler = recompiler;
        this.reentrantClass = reentrantClass;
        this.classReader = new ClassReaderVerifier( b, off, len );
        this.classFileInfo = new ClassFileInfo( b, off, len );
        this.modifiers = this.classReader.getAccess();
        this.className = this.classReader.getClassName();
        this.superclass = this.classReader.getSuperName();
        this.interfaces = this.classReader.getInterfaces();
    }


    //--- Instance Methods ---

    /**
     * @return the rewritten class file, or null when no consumer wants the class.
     */
    byte[] recompile() {

        ArrayList<Consumer> consumers = new ArrayList<>();
        this.classConsumers = select( this.recompiler.getClassConsumers(), consumers ).toArray( new ClassConsumer[0] );
        this.fieldConsumers = select( this.recompiler.getFieldConsumers(), consumers ).toArray( new FieldConsumer[0] );
        this.methodConsumers = select( this.recompiler.getMethodConsumers(), consumers ).toArray( new MethodConsumer[0] );
        this.consumers = consumers;
        if ( consumers.isEmpty() )
            return null;

        this.classWriter = this.recompiler.makeClassWriter( this );
        this.cv = this.classWriter;
        if ( this.methodConsumers.length > 0 ) {

            readMaxs();
            this.methodInjector = new MethodInjector( this );
        }

        // Frames are expanded, as the injector tracks and writes full frames.
        this.classReader.accept( this, ClassReader.EXPAND_FRAMES );
        this.codeModified = true;
        return this.classWriter.toByteArray();
    }

    private <T extends Consumer> ArrayList<T> select( T[] prototypes, ArrayList<Consumer> all ) {

        ArrayList<T> selected = new ArrayList<>();
        if ( prototypes != null ) {

            for ( T prototype : prototypes ) {

                @SuppressWarnings( "unchecked" )
                T copy = ( prototype != null ) ? (T) prototype.visitClass( this ) : null;
                if ( copy != null ) {

                    selected.add( copy );
                    all.add( copy );
                }
            }
        }
        return selected;
    }

    /**
     * The injector needs each method's max stack and locals before its code, so they are read in
     * a first pass.
     */
    private void readMaxs() {

        this.maxs = new HashMap<>();
        this.classReader.accept( new ClassVisitor( Opcodes.ASM9 ) {

            @Override
            public MethodVisitor visitMethod( int access, final String name, final String desc, String signature, String[] exceptions ) {

                return new MethodVisitor( Opcodes.ASM9 ) {

                    @Override
                    public void visitMaxs( int maxStack, int maxLocals ) {

                        maxs.put( name + desc, new int[] { maxStack, maxLocals } );
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES );
    }

    @Override
    public void visit( int version, int access, String name, String signature, String superName, String[] interfaces ) {

        for ( ClassConsumer consumer : this.classConsumers ) {

            if ( consumer.consume( version, access, name, signature, superName, interfaces ) )
                return;
        }
        super.visit( version, access, name, signature, superName, interfaces );
    }

    @Override
    public void visitInnerClass( String name, String outerName, String innerName, int access ) {

        for ( ClassConsumer consumer : this.classConsumers ) {

            if ( consumer.consumeInnerClass( name, outerName, innerName, access ) )
                return;
        }
        super.visitInnerClass( name, outerName, innerName, access );
    }

    @Override
    public FieldVisitor visitField( int access, String name, String desc, String signature, Object value ) {

        for ( FieldConsumer consumer : this.fieldConsumers ) {

            if ( consumer.consumeField( access, name, desc, signature, value ) )
                return null;
        }
        return super.visitField( access, name, desc, signature, value );
    }

    @Override
    public MethodVisitor visitMethod( int access, String name, String desc, String signature, String[] exceptions ) {

        MethodVisitor mv = super.visitMethod( access, name, desc, signature, exceptions );
        if ( this.methodConsumers.length == 0 || mv == null )
            return mv;

        int[] methodMaxs = this.maxs.get( name + desc );
        // Abstract and native methods have no code (no maxs), so the injector has nothing to track.
        if ( methodMaxs != null )
            this.methodInjector.visitMethod( mv, access, name, desc, methodMaxs[0], methodMaxs[1] );
        this.instruction = -1;
        for ( MethodConsumer consumer : this.methodConsumers ) {

            // A consumer that claims the method has written it itself.
            if ( consumer.consumeMethod( access, name, desc, signature, exceptions ) )
                return null;
        }
        return methodMaxs != null ? new MethodReader() : mv;
    }

    @Override
    public void visitEnd() {

        for ( Consumer consumer : this.consumers )
            consumer.visitClassEnd();
        if ( this.methodInjector != null )
            this.methodInjector.visitClassEnd();
        super.visitEnd();
    }

    /**
     * Counts the original instructions of the method, so each has its own increasing offset.
     */
    private void nextInstruction( int opcode ) {

        this.currentOpcode = opcode;
        this.methodInjector.nextOpcodeOffset( ++this.instruction );
    }

    public ClassReaderVerifier getClassReader() {

        return this.classReader;
    }

    public ClassWriterVisitor getClassWriter() {

        return this.classWriter;
    }

    public ClassFileInfo getClassFileInfo() {

        return this.classFileInfo;
    }

    public ReentrantClass getReentrantClass() {

        return this.reentrantClass;
    }

    public MethodInjector getMethodInjector() {

        return this.methodInjector;
    }

    public int getCurrentOpcode() {

        return this.currentOpcode;
    }

    public int getModifiers() {

        return this.modifiers;
    }

    public String getClassName() {

        return this.className;
    }

    public String getSuperclass() {

        return this.superclass;
    }

    public String[] getInterfaces() {

        return this.interfaces;
    }

    public boolean isAlreadyLoaded() {

        return this.reentrantClass.isAlreadyLoaded();
    }

    public boolean isCodeModified() {

        return this.codeModified;
    }

    public void markModified() {

        this.codeModified = true;
    }

    public Recompiler getRecompiler() {

        return this.recompiler;
    }

    /**
     * Members added to the class, for the class loader; null when none were added.
     */
    public MemberInfo getMemberInfo() {

        return this.injectedMembers;
    }

    void addInjectedMember( MemberInfo member ) {

        this.injectedMembers = member.setNextMember( this.injectedMembers );
    }

    public void addMemberInfo( String name, String descriptor ) {

        addInjectedMember( new MemberInfo( name, descriptor ) );
    }


    //--- Inner Classes ---

    /**
     * Hands each event of the method to the consumers in turn and writes it through the injector
     * when none of them did.
     */
    final class MethodReader
        extends MethodVisitor
    {

        MethodReader() {

            super( Opcodes.ASM9, methodInjector );
        }

        @Override
        public AnnotationVisitor visitAnnotation( String desc, boolean visible ) {

            for ( MethodConsumer consumer : methodConsumers ) {

                AnnotationVisitor av = consumer.consumeAnnotation( desc, visible );
                if ( av != null )
                    return av;
            }
            return super.visitAnnotation( desc, visible );
        }

        @Override
        public void visitCode() {

            super.visitCode();
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeCode() ) return;
        }

        @Override
        public void visitInsn( int opcode ) {

            nextInstruction( opcode );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeInsn( opcode ) ) return;
            super.visitInsn( opcode );
        }

        @Override
        public void visitIntInsn( int opcode, int operand ) {

            nextInstruction( opcode );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeIntInsn( opcode, operand ) ) return;
            super.visitIntInsn( opcode, operand );
        }

        @Override
        public void visitVarInsn( int opcode, int varIndex ) {

            nextInstruction( opcode );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeVarInsn( opcode, varIndex ) ) return;
            super.visitVarInsn( opcode, varIndex );
        }

        @Override
        public void visitTypeInsn( int opcode, String type ) {

            nextInstruction( opcode );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeTypeInsn( opcode, type ) ) return;
            super.visitTypeInsn( opcode, type );
        }

        @Override
        public void visitFieldInsn( int opcode, String owner, String name, String desc ) {

            nextInstruction( opcode );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeFieldInsn( opcode, owner, name, desc ) ) return;
            super.visitFieldInsn( opcode, owner, name, desc );
        }

        @Override
        public void visitMethodInsn( int opcode, String owner, String name, String desc, boolean itf ) {

            nextInstruction( opcode );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeMethodInsn( opcode, owner, name, desc, itf ) ) return;
            super.visitMethodInsn( opcode, owner, name, desc, itf );
        }

        @Override
        public void visitInvokeDynamicInsn( String name, String desc, Handle bsm, Object... bsmArgs ) {

            nextInstruction( Opcodes.INVOKEDYNAMIC );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeInvokeDynamicInsn( name, desc, bsm, bsmArgs ) ) return;
            super.visitInvokeDynamicInsn( name, desc, bsm, bsmArgs );
        }

        @Override
        public void visitJumpInsn( int opcode, Label label ) {

            nextInstruction( opcode );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeJumpInsn( opcode, label ) ) return;
            super.visitJumpInsn( opcode, label );
        }

        @Override
        public void visitLdcInsn( Object cst ) {

            nextInstruction( Opcodes.LDC );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeLdcInsn( cst ) ) return;
            super.visitLdcInsn( cst );
        }

        @Override
        public void visitIincInsn( int varIndex, int increment ) {

            nextInstruction( Opcodes.IINC );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeIincInsn( varIndex, increment ) ) return;
            super.visitIincInsn( varIndex, increment );
        }

        @Override
        public void visitTableSwitchInsn( int min, int max, Label dflt, Label... labels ) {

            nextInstruction( Opcodes.TABLESWITCH );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeTableSwitchInsn( min, max, dflt, labels ) ) return;
            super.visitTableSwitchInsn( min, max, dflt, labels );
        }

        @Override
        public void visitLookupSwitchInsn( Label dflt, int[] keys, Label[] labels ) {

            nextInstruction( Opcodes.LOOKUPSWITCH );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeLookupSwitchInsn( dflt, keys, labels ) ) return;
            super.visitLookupSwitchInsn( dflt, keys, labels );
        }

        @Override
        public void visitMultiANewArrayInsn( String desc, int dims ) {

            nextInstruction( Opcodes.MULTIANEWARRAY );
            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeMultiANewArrayInsn( desc, dims ) ) return;
            super.visitMultiANewArrayInsn( desc, dims );
        }

        @Override
        public void visitLineNumber( int line, Label start ) {

            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeLineNumber( line, start ) ) return;
            super.visitLineNumber( line, start );
        }

        @Override
        public void visitMaxs( int maxStack, int maxLocals ) {

            for ( MethodConsumer consumer : methodConsumers )
                if ( consumer.consumeMaxs( maxStack, maxLocals ) ) return;
            super.visitMaxs( maxStack, maxLocals );
        }
    }


    //--- Instance Fields ---

    private final Recompiler recompiler;
    private final ReentrantClass reentrantClass;
    private final ClassReaderVerifier classReader;
    private final ClassFileInfo classFileInfo;
    private final int modifiers;
    private final String className;
    private final String superclass;
    private final String[] interfaces;

    private ClassWriterVisitor classWriter;
    private MethodInjector methodInjector;
    private ClassConsumer[] classConsumers;
    private FieldConsumer[] fieldConsumers;
    private MethodConsumer[] methodConsumers;
    private ArrayList<Consumer> consumers;
    private HashMap<String, int[]> maxs;
    private int instruction;
    private int currentOpcode;
    private boolean codeModified;
    private MemberInfo injectedMembers;
}
