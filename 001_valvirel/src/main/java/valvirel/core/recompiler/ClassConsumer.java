package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * Sees the class header and its InnerClasses entries. consume returns true when the consumer has
 * written the header itself through getClassWriter().
 */
@Inaccessible
public abstract class ClassConsumer
    extends Consumer
{

    //--- Constructors Methods ---

    protected ClassConsumer() {

        // Do nothing
    }

    protected ClassConsumer( ReentrantClassVisitor cv ) {

        super( cv );
    }


    //--- Instance Methods ---

    public abstract boolean visitClass( ClassFileInfo classFileInfo );

    @Override
    public ClassConsumer visitClass( ReentrantClassVisitor cv ) {

        if ( !visitClass( cv.getClassFileInfo() ) )
            return null;

        return (ClassConsumer) super.visitClass( cv );
    }

    public boolean consume( int version, int access, String name, String signature, String superName, String[] interfaces ) {

        return false;
    }

    /**
     * Sees each entry of the InnerClasses attribute; true leaves the entry out of the class.
     */
    public boolean consumeInnerClass( String name, String outerName, String innerName, int access ) {

        return false;
    }
}
