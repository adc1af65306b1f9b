/*
 * Validates and describes a hook method whose descriptor must return an action, take a tag as its
 * first parameter and take an object reference as its second. With typed hook signatures those are
 * the Action and Tag classes; otherwise they are java/lang/Object. The static initializer fixes
 * both patterns once from the recompiler's setting, and the constructor checks each descriptor
 * against them. A java/lang/Class second parameter marks the hook as static, which cannot be
 * combined with override.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class ActionHook
    extends Hook
{

    public static boolean isActionDescriptor( String descriptor ) {

        // With typed signatures off the answer is always false, even for descriptors the
        // constructor would accept.
        if ( Recompiler.getRecompiler().useTypedHookSignatures() )
            return isCompatibleActionDescriptor( descriptor );

        return false;
    }

    private static String ACTION_RETURN;
    private static String REQUIRED_DESCRIPTOR_PREFIX;
    static {

        if ( Recompiler.getRecompiler().useTypedHookSignatures() ) {

            ACTION_RETURN = ")L" + Action.class.getName().replace( '.', '/' ) + ";";
            REQUIRED_DESCRIPTOR_PREFIX = "(L" + Tag.class.getName().replace( '.', '/' ) + ";L";
        }
        else {

            ACTION_RETURN = ")Ljava/lang/Object;";
            REQUIRED_DESCRIPTOR_PREFIX = "(Ljava/lang/Object;L";
        }
    }

    private static final String CLASS_TYPE = "java/lang/Class";

    private static boolean isCompatibleActionDescriptor( String descriptor ) {

        return descriptor.endsWith( ACTION_RETURN );
    }


    //--- Constructors Methods ---

    public ActionHook( String className, String methodName, String methodDesc, boolean override ) {

        super( className, methodName, methodDesc );
        if ( !isCompatibleActionDescriptor( methodDesc ) )
            throw RecompilerError.unsupportedOperation( "Invalid return type '" + methodDesc + "'" );

        if ( !methodDesc.startsWith( REQUIRED_DESCRIPTOR_PREFIX ) )
            throw RecompilerError.unsupportedOperation();

        // regionMatches compares the start of the second parameter type. Untyped, the prefix is 20
        // characters, so "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;" has
        // "java/lang/Class" at offset 20 and is static.
        this.forStaticMethod = methodDesc.regionMatches( REQUIRED_DESCRIPTOR_PREFIX.length(), CLASS_TYPE, 0, CLASS_TYPE.length() );
        if ( override && this.forStaticMethod )
            throw RecompilerError.invalidState( "Cannot apply override for static hook " + className + "." + methodName + methodDesc );

        this.override = override;
    }

    public ActionHook( String className, String methodName, String methodDesc ) {

        this( className, methodName, methodDesc, false );
    }


    //--- Instance Methods ---

    public boolean replace( int varId, ValueInfo valueInfo ) {

        return false;
    }

    public boolean forStaticMethod() {

        return this.forStaticMethod;
    }


    //--- Instance Fields ---

    private final boolean forStaticMethod;
    private final boolean override;

    public boolean isOverride() {

        return this.override;
    }
}
