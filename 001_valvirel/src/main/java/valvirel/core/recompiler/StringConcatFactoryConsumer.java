package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Handle;

import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/**
 * Java 9+: string concatenation compiles to invokedynamic with a StringConcatFactory bootstrap.
 * The bootstrap handle is pointed at the StringConcatFactoryTrampoline method of the same name and
 * descriptor, which builds the call site.
 */
@Inaccessible
public final class StringConcatFactoryConsumer
    extends MethodConsumer
{

    private static final String FACTORY = "java/lang/invoke/StringConcatFactory";
    private static final String TRAMPOLINE = StringConcatFactoryTrampoline.class.getName().replace( '.', '/' );


    //--- Constructors Methods ---

    private StringConcatFactoryConsumer( ReentrantClassVisitor cv ) {

        super( cv );
    }


    //--- Instance Methods ---

    @Override
    public boolean visitClass( ClassFileInfo classFileInfo ) {

        // Only classes naming the factory in their constant pool can bootstrap through it; our own
        // classes are left alone.
        if ( classFileInfo.getName().startsWith( "valvirel/" ) )
            return false;

        return classFileInfo.findMatchingClassConstant( 1, FACTORY, true ) > 0;
    }

    @Override
    public MethodConsumer visitClass( ReentrantClassVisitor cv ) {

        if ( !visitClass( cv.getClassFileInfo() ) )
            return null;

        return new StringConcatFactoryConsumer( cv );
    }

    @Override
    public boolean consumeInvokeDynamicInsn( String name, String desc, Handle bsm, Object... bsmArgs ) {

        if ( bsm.getTag() != H_INVOKESTATIC || !FACTORY.equals( bsm.getOwner() )
             || !( "makeConcatWithConstants".equals( bsm.getName() ) || "makeConcat".equals( bsm.getName() ) ) )
            return false;

        Handle trampoline = new Handle( H_INVOKESTATIC, TRAMPOLINE, bsm.getName(), bsm.getDesc(), false );
        getInjector().visitInvokeDynamicInsn( name, desc, trampoline, bsmArgs );
        return true;
    }
}
