package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;

/**
 * Sees every method of a class and each of its instructions before they are written. A consume
 * method returns true when the consumer has written the event itself through the injector, so
 * the original is not written and later consumers do not see it.
 */
@Inaccessible
public abstract class MethodConsumer
    extends Consumer
{

    //--- Constructors Methods ---

    protected MethodConsumer() {

        // Do nothing
    }

    protected MethodConsumer( ReentrantClassVisitor cv ) {

        super( cv );
    }


    //--- Instance Methods ---

    /**
     * Tells from the raw class file whether this consumer may change the class.
     */
    public abstract boolean visitClass( ClassFileInfo classFileInfo );

    @Override
    public MethodConsumer visitClass( ReentrantClassVisitor cv ) {

        if ( !visitClass( cv.getClassFileInfo() ) )
            return null;

        return (MethodConsumer) super.visitClass( cv );
    }

    public final MethodInjector getInjector() {

        return this.cv.getMethodInjector();
    }

    public final ReentrantClassVisitor getReentrantMethod() {

        return this.cv;
    }

    /**
     * Offset of the original instruction being visited, in the method's code.
     */
    public final int getCurrentInstruction() {

        return getInjector().getCurrentInstruction();
    }

    public final int getCurrentOpcode() {

        return this.cv.getCurrentOpcode();
    }

    public boolean consumeMethod( int access, String name, String desc, String signature, String[] exceptions ) {

        return false;
    }

    public AnnotationVisitor consumeAnnotation( String desc, boolean visible ) {

        return null;
    }

    public boolean consumeCode() {

        return false;
    }

    public boolean consumeInsn( int opcode ) {

        return false;
    }

    public boolean consumeIntInsn( int opcode, int operand ) {

        return false;
    }

    public boolean consumeVarInsn( int opcode, int varIndex ) {

        return false;
    }

    public boolean consumeTypeInsn( int opcode, String type ) {

        return false;
    }

    public boolean consumeFieldInsn( int opcode, String owner, String name, String desc ) {

        return false;
    }

    public boolean consumeMethodInsn( int opcode, String owner, String name, String desc, boolean itf ) {

        return false;
    }

    public boolean consumeInvokeDynamicInsn( String name, String desc, Handle bsm, Object... bsmArgs ) {

        return false;
    }

    public boolean consumeJumpInsn( int opcode, Label label ) {

        return false;
    }

    public boolean consumeLdcInsn( Object cst ) {

        return false;
    }

    public boolean consumeIincInsn( int varIndex, int increment ) {

        return false;
    }

    public boolean consumeTableSwitchInsn( int min, int max, Label dflt, Label... labels ) {

        return false;
    }

    public boolean consumeLookupSwitchInsn( Label dflt, int[] keys, Label[] labels ) {

        return false;
    }

    public boolean consumeMultiANewArrayInsn( String desc, int dims ) {

        return false;
    }

    public boolean consumeLineNumber( int line, Label start ) {

        return false;
    }

    public boolean consumeMaxs( int maxStack, int maxLocals ) {

        return false;
    }
}
