package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Label;
import org.objectweb.asm.Type;

import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.TagTrampoline;

/**
 * Calls the entry hook of each hooked method of a class with a method hook before its own code.
 * The hook gets the tag, the receiver (or the class of a static method) and the arguments; when
 * the action it returns is a return, the method returns its value at once. Before each return the
 * exit hook gets the same values and then the returned one (none for a void method), and the
 * method returns what the hook returns instead.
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
        this.exitHook = null;
        // Abstract and native methods have no code, and a constructor's receiver is not usable
        // before the super call.
        if ( ( access & ( ACC_ABSTRACT | ACC_NATIVE ) ) == 0 && !name.equals( "<init>" ) && !name.equals( "<clinit>" ) ) {

            MethodHookInfo info = getRecompiler().getMethodHook( getClassName() );
            this.enterHook = info.onEnter( toMemberInfo( name, desc ) );
            this.exitHook = info.onExit( toMemberInfo( name, desc ) );
        }
        return false;
    }

    @Override
    public boolean consumeCode() {

        ActionHook hook = this.enterHook;
        if ( hook == null )
            return false;

        injectHookArguments();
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

    @Override
    public boolean consumeInsn( int opcode ) {

        Hook hook = this.exitHook;
        if ( hook == null || opcode < IRETURN || opcode > RETURN )
            return false;

        // The returned value waits in a temp variable while tag, receiver and arguments are loaded.
        Type returnType = Type.getReturnType( this.desc );
        int value = 0;
        if ( opcode != RETURN ) {

            value = getInjector().allocTempVariables( returnType.getSize() );
            getInjector().injectVarInsn( returnType.getOpcode( ISTORE ), value );
        }
        injectHookArguments();
        if ( opcode != RETURN ) {

            getInjector().injectVarInsn( returnType.getOpcode( ILOAD ), value );
            Type[] hookArgs = Type.getArgumentTypes( hook.getHookDescriptor() );
            if ( returnType.getSort() <= Type.DOUBLE && hookArgs[hookArgs.length - 1].getSort() > Type.DOUBLE )
                injectBox( returnType );
        }
        // The hook's value is returned in place of the original one.
        getInjector().visitMethodInsn( INVOKESTATIC, hook.getHookClass(), hook.getHookMethod(), hook.getHookDescriptor(), false );
        if ( !Type.getReturnType( hook.getHookDescriptor() ).equals( returnType ) )
            injectUnwrap( returnType );
        return false;
    }

    /**
     * Loads the tag, the receiver or class, and the arguments for a hook call.
     */
    private void injectHookArguments() {

        boolean isStatic = ( this.access & ACC_STATIC ) != 0;
        getInjector().allocTempStack( ( Type.getArgumentsAndReturnSizes( this.desc ) >> 2 ) + 3 );
        if ( isStatic )
            getInjector().visitLdcInsn( Type.getObjectType( getClassName() ) );
        else
            getInjector().injectVarInsn( ALOAD, 0 );
        getInjector().visitInsn( DUP );
        getInjector().visitMethodInsn( INVOKESTATIC, TAG_TRAMPOLINE, "getTag", "(Ljava/lang/Object;)Ljava/lang/Object;", false );
        getInjector().visitInsn( SWAP );
        int local = isStatic ? 0 : 1;
        for ( Type arg : Type.getArgumentTypes( this.desc ) ) {

            getInjector().injectVarInsn( arg.getOpcode( ILOAD ), local );
            local += arg.getSize();
        }
    }

    /**
     * Boxes a primitive value for a hook that takes it as an Object.
     */
    private void injectBox( Type type ) {

        String name = type.getClassName();
        String box = "java/lang/" + ( type.getSort() == Type.INT ? "Integer" : type.getSort() == Type.CHAR ? "Character"
            : Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 ) );
        getInjector().visitMethodInsn( INVOKESTATIC, box, "valueOf", "(" + type.getDescriptor() + ")L" + box + ";", false );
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
    private Hook exitHook;
}
