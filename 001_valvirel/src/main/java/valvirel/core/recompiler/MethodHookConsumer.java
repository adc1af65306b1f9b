package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Label;
import org.objectweb.asm.Type;

import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.TagTrampoline;

/**
 * Calls the entry hook of each hooked method of a class with a method hook before its own code.
 * The hook gets the tag, the receiver (or the class of a static method) and the arguments; when
 * the action it returns is a return, the method returns its value at once.
 */
@Inaccessible
public final class MethodHookConsumer
    extends MethodConsumer
{

    private static final String ACTION_TRAMPOLINE = ActionTrampoline.class.getName().replace( '.', '/' );
    private static final String TAG_TRAMPOLINE = TagTrampoline.class.getName().replace( '.', '/' );


    //--- Constructors Methods ---

    private MethodHookConsumer( ReentrantClassVisitor cv ) {

        super( cv );
    }


    //--- Instance Methods ---

    @Override
    public boolean visitClass( ClassFileInfo classFileInfo ) {

        return getRecompiler().getMethodHook( classFileInfo.getName() ) != null;
    }

    @Override
    public MethodConsumer visitClass( ReentrantClassVisitor cv ) {

        if ( !visitClass( cv.getClassFileInfo() ) )
            return null;

        return new MethodHookConsumer( cv );
    }

    @Override
    public boolean consumeMethod( int access, String name, String desc, String signature, String[] exceptions ) {

        this.access = access;
        this.desc = desc;
        this.enterHook = null;
        // Abstract and native methods have no code, and a constructor's receiver is not usable
        // before the super call.
        if ( ( access & ( ACC_ABSTRACT | ACC_NATIVE ) ) == 0 && !name.equals( "<init>" ) && !name.equals( "<clinit>" ) )
            this.enterHook = getRecompiler().getMethodHook( getClassName() ).onEnter( toMemberInfo( name, desc ) );
        return false;
    }

    @Override
    public boolean consumeCode() {

        ActionHook hook = this.enterHook;
        if ( hook == null )
            return false;

        boolean isStatic = ( this.access & ACC_STATIC ) != 0;
        Type[] args = Type.getArgumentTypes( this.desc );
        getInjector().allocTempStack( ( Type.getArgumentsAndReturnSizes( this.desc ) >> 2 ) + 3 );

        // tag, receiver or class, arguments
        if ( isStatic )
            getInjector().visitLdcInsn( Type.getObjectType( getClassName() ) );
        else
            getInjector().injectVarInsn( ALOAD, 0 );
        getInjector().visitInsn( DUP );
        getInjector().visitMethodInsn( INVOKESTATIC, TAG_TRAMPOLINE, "getTag", "(Ljava/lang/Object;)Ljava/lang/Object;", false );
        getInjector().visitInsn( SWAP );
        int local = isStatic ? 0 : 1;
        for ( Type arg : args ) {

            getInjector().injectVarInsn( arg.getOpcode( ILOAD ), local );
            local += arg.getSize();
        }
        getInjector().visitMethodInsn( INVOKESTATIC, hook.getHookClass(), hook.getHookMethod(), hook.getHookDescriptor(), false );

        // The action stays on the stack on both paths until the branch.
        getInjector().saveFrame();
        getInjector().visitInsn( DUP );
        getInjector().visitMethodInsn( INVOKESTATIC, ACTION_TRAMPOLINE, "isReturn", "(Ljava/lang/Object;)Z", false );
        Label proceed = new Label();
        getInjector().visitJumpInsn( IFEQ, proceed );
        getInjector().visitMethodInsn( INVOKESTATIC, ACTION_TRAMPOLINE, "returnObject", "(Ljava/lang/Object;)Ljava/lang/Object;", false );
        Type returnType = Type.getReturnType( this.desc );
        injectUnwrap( returnType );
        getInjector().visitInsn( returnType.getOpcode( IRETURN ) );
        getInjector().visitSavedFrame( proceed );
        getInjector().visitInsn( POP );
        return false;
    }

    /**
     * Turns the returned Object into the method's return type: unboxed for a primitive, cast for
     * a reference, dropped for void.
     */
    private void injectUnwrap( Type type ) {

        String box;
        switch ( type.getSort() ) {
        case Type.VOID:
            getInjector().visitInsn( POP );
            return;
        case Type.ARRAY:
        case Type.OBJECT:
            getInjector().visitTypeInsn( CHECKCAST, type.getInternalName() );
            return;
        case Type.BOOLEAN:
            box = "java/lang/Boolean";
            break;
        case Type.CHAR:
            box = "java/lang/Character";
            break;
        default:
            // byte, short, int, long, float and double all unbox through Number
            box = "java/lang/Number";
            break;
        }
        getInjector().visitTypeInsn( CHECKCAST, box );
        getInjector().visitMethodInsn( INVOKEVIRTUAL, box, type.getClassName() + "Value", "()" + type.getDescriptor(), false );
    }


    //--- Instance Fields ---

    private int access;
    private String desc;
    private ActionHook enterHook;
}
