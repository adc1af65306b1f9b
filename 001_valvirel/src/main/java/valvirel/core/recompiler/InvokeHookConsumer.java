package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Type;

/**
 * Replaces each call to a method that has an invoke hook with a static call to the hook. The hook
 * takes the receiver, if any, and then the call's arguments, so the stack is passed on as it is.
 */
@Inaccessible
public final class InvokeHookConsumer
    extends MethodConsumer
{

    //--- Constructors Methods ---

    private InvokeHookConsumer( ReentrantClassVisitor cv ) {

        super( cv );
    }


    //--- Instance Methods ---

    @Override
    public boolean visitClass( ClassFileInfo classFileInfo ) {

        // Our own classes, the hooks among them, are never rewritten.
        if ( classFileInfo.getName().startsWith( "valvirel/" ) )
            return false;

        int count = classFileInfo.getConstantPoolCount();
        for ( int i = 1; i < count; i++ ) {

            String targetClass = classFileInfo.getMethodrefClass( i );
            if ( targetClass != null && getRecompiler().getInvokeHook( targetClass ) != null )
                return true;
        }
        return false;
    }

    @Override
    public MethodConsumer visitClass( ReentrantClassVisitor cv ) {

        if ( !visitClass( cv.getClassFileInfo() ) )
            return null;

        return new InvokeHookConsumer( cv );
    }

    @Override
    public boolean consumeMethodInsn( int opcode, String owner, String name, String desc, boolean itf ) {

        // A constructor call cannot hand its uninitialized receiver to a hook.
        if ( opcode == INVOKESPECIAL && name.equals( "<init>" ) )
            return false;

        InvokeHookInfo info = getRecompiler().getInvokeHook( owner );
        // The hooked class calls its own methods unhooked.
        if ( info == null || info.getTargetClass().equals( getClassName() ) )
            return false;

        InvokeHook hook = info.onInvoke( toMemberInfo( name, desc ), getClassName() );
        if ( hook == null )
            return false;

        String hookDesc = hook.getHookDescriptor();
        getInjector().visitMethodInsn( INVOKESTATIC, hook.getHookClass(), hook.getHookMethod(), hookDesc, false );

        // A hook returning a wider reference type is cast back to the call's return type.
        Type returnType = Type.getReturnType( desc );
        if ( ( returnType.getSort() == Type.OBJECT || returnType.getSort() == Type.ARRAY )
             && !returnType.equals( Type.getReturnType( hookDesc ) ) )
            getInjector().visitTypeInsn( CHECKCAST, returnType.getInternalName() );

        return true;
    }
}
