package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

/**
 * Sees every field of a class. consumeField returns true when the consumer has written the field
 * itself through getClassWriter(), so the original is not written.
 */
@Inaccessible
public abstract class FieldConsumer
    extends Consumer
{

    //--- Constructors Methods ---

    protected FieldConsumer() {

        // Do nothing
    }

    protected FieldConsumer( ReentrantClassVisitor cv ) {

        super( cv );
    }


    //--- Instance Methods ---

    public abstract boolean visitClass( ClassFileInfo classFileInfo );

    @Override
    public FieldConsumer visitClass( ReentrantClassVisitor cv ) {

        if ( !visitClass( cv.getClassFileInfo() ) )
            return null;

        return (FieldConsumer) super.visitClass( cv );
    }

    public boolean consumeField( int access, String name, String desc, String signature, Object value ) {

        return false;
    }
}
