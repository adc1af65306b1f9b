package valvirel.core.recompiler;

import java.lang.reflect.Field;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;

/**
 * The ASM ClassWriter is this visitor's delegate, so every visited event is written out.
 */
public class ClassWriterVisitor
    extends ClassVisitor
{

    public ClassWriterVisitor( ReentrantClassVisitor cr ) {

        super( Opcodes.ASM7 );

        // Item count is the size of the constant pool. Given the reader, ClassWriter starts from a
        // copy of the original pool; without it, the pool holds only the items written.
        if ( cr.getClassReader().getItemCount() > COMPACT_CONSTANT_POOL_THRESHOLD )
            // Large constant pools are not copied from the reader
            this.cv = new ClassWriter( 0 );
        else
            this.cv = new ClassWriter( cr.getClassReader(), 0 );
    }

    public ClassWriter getClassWriter() {

        return ( (ClassWriter) this.cv );
    }

    public byte[] toByteArray() {

        return getClassWriter().toByteArray();
    }

    public int resetAccessFlagsByAND( MethodVisitor mv, int andMask ) {

        if ( mv != null && mv.getClass().getName().equals( "org.objectweb.asm.MethodWriter" ) ) try {

            // ASM keeps MethodWriter and its accessFlags private, so the field is set reflectively.
            // The mask is applied to the writer in place and the new flags are returned. Other
            // visitor types are left unchanged and give 0.
            Field accessFlags = mv.getClass().getDeclaredField( "accessFlags" );
            accessFlags.setAccessible( true );
            int flags = accessFlags.getInt( mv ) & andMask;
            accessFlags.setInt( mv, flags );
            return flags;
        }
        catch ( ReflectiveOperationException e ) {

            BuiltInSelfTest.RECOMPILER.failIfEnabled( e );
            return 0;
        }

        BuiltInSelfTest.RECOMPILER.failIfEnabled( "Invalid type '" + ( mv != null ? mv.getClass() : null ) + "'" );
        return 0;
    }

    static final int COMPACT_CONSTANT_POOL_THRESHOLD = Flag.getInteger( "com.obnonex.CompactConstantPoolThreshold" );

}
