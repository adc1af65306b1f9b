/*
 * Hook that filters its callers by internal class name. The class from getHookClass and any class
 * whose name starts with a rejected prefix are refused, and every other caller is accepted. Action
 * descriptors are refused at construction.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

@Inaccessible
public class CallerHook
    extends Hook
{

    //--- Constructors Methods ---

    public CallerHook( String className, String methodName, String methodDesc ) {

        super( className, methodName, methodDesc );
        if ( ActionHook.isActionDescriptor( methodDesc ) )
            throw RecompilerError.unsupportedOperation();
    }


    //--- Instance Methods ---

    public void rejectCaller( String className ) {

        // Dotted names are stored in slash form, once each, in a list created on first use.
        className = className.replace( '.', '/' );
        if ( this.rejectList == null )
            this.rejectList = new ArrayList<>( 4 );

        if ( !this.rejectList.contains( className ) )
            this.rejectList.add( className );
    }

    public boolean acceptCaller( String callerClassName ) {

        if ( getHookClass().equals( callerClassName ) )
            return false;

        if ( this.rejectList != null && callerClassName != null ) {

            int length = this.rejectList.size();
            for ( int i = 0; i < length; i++ ) {

                String rejectedClass = this.rejectList.get( i );
                // This is a prefix match: rejecting "a/b" also refuses "a/b/C" and "a/bc". A null
                // caller name skips the list.
                if ( callerClassName.startsWith( rejectedClass ) )
                    return false;
            }
        }

        return true;
    }


    //--- Instance Fields ---

    private ArrayList<String> rejectList;
}
