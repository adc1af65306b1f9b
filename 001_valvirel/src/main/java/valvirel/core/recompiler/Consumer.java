/*
 * Base for consumers that work on one class at a time through a ReentrantClassVisitor. load builds
 * an instance of a given class. visitClass returns a fresh instance from newInstance bound to the
 * given visitor, and visitClassEnd clears that binding. Most getters read through cv, so they need
 * a bound instance between those two calls.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Opcodes;

import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public abstract class Consumer implements Opcodes, AdditionalOpcodes
{

    //--- Constructors Methods ---

    protected Consumer() {

        // Do nothing
    }

    protected Consumer( ReentrantClassVisitor cv ) {

        this.cv = cv;
    }


    //--- Instance Methods ---

    public Consumer visitClass( ReentrantClassVisitor cv ) {

        // Nothing is copied from this instance into the copy; only cv is set here.
        Consumer copy = this.newInstance();
        copy.cv = cv;

        return copy;
    }

    public void visitClassEnd() {

        this.cv = null;
    }

    public final MemberInfo toMemberInfo( String name, String desc ) {

        // The MemberInfo is created once per consumer and refilled by set on each call rather than
        // allocated anew.
        if ( this.reusableMemberInfo == null ) {

            this.reusableMemberInfo = new MemberInfo();
        }

        return this.reusableMemberInfo.set( name, desc );
    }

    public ReentrantClassVisitor getClassVisitor() {

        return this.cv;
    }

    public ReentrantClass getReentrantClass() {

        return this.cv.getReentrantClass();
    }

    public final ClassWriterVisitor getClassWriter() {

        return this.cv.getClassWriter();
    }

    public final ClassReaderVerifier getClassReader() {

        return this.getClassVisitor().getClassReader();
    }

    public final Recompiler getRecompiler() {

        return Recompiler.getRecompiler();
    }

    public final ClassFileInfo getClassFileInfo() {

        return this.cv.getClassFileInfo();
    }

    public final int getMajorVersion() {

        return getClassReader().getMajorVersion();
    }

    protected Consumer newInstance() {

        // Subclasses can override this to control how visitClass builds its per-class copies.
        return (Consumer) UnsafeUtils.allocateInstance( this.getClass() );
    }

    public final int getClassModifiers() {

        return this.cv.getModifiers();
    }

    public final String getClassName() {

        return this.cv.getClassName();
    }

    public final String getSuperclassName() {

        return this.cv.getSuperclass();
    }

    public final String[] getInterfaces() {

        return this.cv.getInterfaces();
    }


    //--- Class Methods ---

    public static Consumer load( Class<?> clz ) {

        try {

            return (Consumer) UnsafeUtils.allocateInstance( clz );
        }
        catch ( Throwable ex ) {

            // Any failure, including a class that is not a Consumer, becomes an invalidState
            // error, and the cause is not kept.
            throw RecompilerError.invalidState();
        }
    }


    //--- Instance Fields ---

    protected ReentrantClassVisitor cv;
    private MemberInfo reusableMemberInfo;
}
