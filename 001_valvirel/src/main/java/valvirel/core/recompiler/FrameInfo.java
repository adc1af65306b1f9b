/*
 * Models one JVM stack-map frame as a stack and a locals array holding ASM frame values. Those
 * values are Opcodes constants such as INTEGER and TOP, internal type names, and NewLabel objects.
 * push, pop, load, store and the descriptor methods simulate instructions and parameter lists on
 * it. Longs and doubles take two slots here, the second holding TOP. readFromASM adds that slot
 * and writeToASM removes it, since ASM frames list such values once.
 */
package valvirel.core.recompiler;

import java.util.Arrays;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.utils.ArraysUtils;

public final class FrameInfo
    implements Opcodes
{
    //--- Class Fields ---

    public final static int UNDEFINED_TYPE = Short.MIN_VALUE;
    /**
     * Shared frame with no arrays and an undefined type; toString copes with its null arrays.
     */
    public final static FrameInfo EMPTY_FRAME = new FrameInfo();

    /**
     * Indexed by the newarray operand, T_BOOLEAN (4) through T_LONG (11), giving the array
     * descriptor; entries 0 to 3 stay null.
     */
    public final static String[] NEWARRAY_TYPES = new String[12];
    static {

        NEWARRAY_TYPES[T_BOOLEAN] = "[Z";
        NEWARRAY_TYPES[T_CHAR] = "[C";
        NEWARRAY_TYPES[T_FLOAT] = "[F";
        NEWARRAY_TYPES[T_DOUBLE] = "[D";
        NEWARRAY_TYPES[T_BYTE] = "[B";
        NEWARRAY_TYPES[T_SHORT] = "[S";
        NEWARRAY_TYPES[T_INT] = "[I";
        NEWARRAY_TYPES[T_LONG] = "[J";
    }

    //--- Constructors Methods ---

    private FrameInfo() {

        this.frameType = UNDEFINED_TYPE;
    }

    public FrameInfo( int stackSize, int localsSize ) {

        this.reset( stackSize, localsSize );
    }

    //--- Instance Methods ---

    public void reset( int stackSize, int localsSize ) {

        // Arrays are reused when big enough and cleared. Neither push nor store grows them, so the
        // sizes given here must cover the largest stack and locals the frame will hold.
        this.frameType = UNDEFINED_TYPE;
        this.stackCount = 0;
        if ( this.stack == null || this.stack.length < stackSize )
            this.stack = new Object[stackSize];

        else Arrays.fill( this.stack, null );
        this.localsCount = 0;
        if ( this.locals == null || this.locals.length < localsSize )
            this.locals = new Object[localsSize];

        else Arrays.fill( this.locals, null );
    }

    public Object peek( int stackOffset ) {

        // peek(0) is the top slot; with a long on top, peek(0) gives TOP and peek(1) gives LONG.
        return this.stack[this.stackCount - ( stackOffset + 1 )];
    }

    public void push( Object elm ) {

        final int count;
        if ( elm == LONG || elm == DOUBLE )
            count = 2;
        else count = 1;

        // With 3 slots in use, pushing LONG writes LONG at 3 and TOP at 4 and leaves the count at
        // 5.
        int top = this.stackCount + count;
        this.stackCount = (char) top;
        this.stack[top - count] = elm;
        if ( count == 2 )
            this.stack[top - 1] = Opcodes.TOP;
    }

    public Object pop( int count ) {

        // Returns the lowest popped slot, e.g. LONG after pop(2) over a long; a count of zero or
        // less changes nothing and returns null.
        return ( count > 0 ) ? this.stack[this.stackCount -= count] : null;
    }

    public void load( int varId ) {

        push( this.locals[varId] );
    }

    public void store( int varId ) {

        Object source = pop( 1 );
        // A TOP on top is the upper half of a long or double, so the value beneath it is the one
        // stored.
        if ( source == Opcodes.TOP )
            source = pop( 1 );

        store( varId, source );
    }

    public int store( int varId, Object value ) {

        final int count;
        if ( value == LONG || value == DOUBLE )
            count = 2;
        else count = 1;

        // localsCount only rises, and a two-slot value also puts TOP in the slot after varId. The
        // return value is the number of slots used.
        int newLocals = varId + count;
        if ( newLocals > this.localsCount )
            this.localsCount = (char) newLocals;

        if ( count == 2 )
            this.locals[newLocals - 1] = Opcodes.TOP;

        this.locals[newLocals - count] = value;
        return count;
    }

    public void pushDescriptor( String desc, int start ) {

        storeDescriptor( -1, desc, start );
    }

    public int storeDescriptor( int varId, String desc, int start ) {

        int index = start;
        Object type;
        do {
            switch ( desc.charAt( index ) ) {

                case 'I': {

                    type = INTEGER;
                    break;
                }
                case 'F': {

                    type = FLOAT;
                    break;
                }
                case 'J': {

                    type = LONG;
                    break;
                }
                case 'D': {

                    type = DOUBLE;
                    break;
                }
                case 'L': {

                    int typeIndex = index + 1;
                    int end = desc.indexOf( ';', typeIndex );
                    index = end;
                    // Object types keep only the internal name, while arrays below keep their full
                    // descriptor, e.g. "[Ljava/lang/String;", as ASM frames expect.
                    type = desc.substring( typeIndex, end );
                    break;
                }
                case '[': {

                    int internalCounter = index;
                    do {
                        internalCounter++;
                    } while ( desc.charAt( internalCounter ) == '[' );

                    int end;
                    // For "[[I" the scan stops at I, giving "[[I"; for an object element it runs
                    // on to the ';'.
                    if ( desc.charAt( internalCounter ) != 'L' )
                        end = internalCounter;
                    else end = desc.indexOf( ';', internalCounter );

                    type = desc.substring( index, end + 1 );
                    index = end;
                    break;
                }
                case 'Z':
                case 'B':
                case 'C':
                case 'S': {
                    type = INTEGER;
                    break;
                }

                case ')': {
                    return varId;
                }
                case '(': {

                    index++;
                    continue;
                }
                case 'V': {
                    // void return type, returns the given varId parameter
                    return varId;
                }
                default: {
                    throw RecompilerError.invalidState();
                }
            }

            index++;
            if ( varId < 0 )
                push( type );

            else varId += store( varId, type );

        } while ( index < desc.length() );

        return varId;
    }

    public void pushConstant( Object cst ) {

        // Maps each ldc constant class to the frame type it leaves on the stack; any other
        // constant class or Type sort throws.
        Class<?> type = cst.getClass();
        if ( type == String.class )
            push( "java/lang/String" );
        else if ( type == Integer.class )
            push( INTEGER );
        else if ( type == Type.class ) {

            int sort = ( (Type) cst ).getSort();
            switch ( sort ) {

                case Type.OBJECT:
                case Type.ARRAY: {
                    push( "java/lang/Class" );
                    break;
                }
                case Type.METHOD: {
                    push( "java/lang/invoke/MethodType" );
                    break;
                }
                default: {
                    throw RecompilerError.invalidState();
                }
            }
        }
        else if ( type == Handle.class ) {

            push( "java/lang/invoke/MethodHandle" );
        }

        else if ( type == Float.class )
            push( FLOAT );
        else if ( type == Long.class )
            push( LONG );
        else if ( type == Double.class )
            push( DOUBLE );
        else throw RecompilerError.invalidState();
    }

    public FrameInfo copy() {

        return copyTo( null );
    }

    public FrameInfo copyTo( FrameInfo copy ) {

        if ( copy == null )
            copy = new FrameInfo();

        // A copy is marked -1, ASM's F_NEW, whatever this frame's type.
        copy.frameType = -1;
        copy.localsCount = this.localsCount;
        // Too-small arrays are replaced by full copies. Otherwise only the counted prefix is
        // copied, and later entries in the target keep their old values.
        if ( copy.locals == null || copy.locals.length < this.localsCount )
            copy.locals = ArraysUtils.copyOf( this.locals, this.locals.length );
        else System.arraycopy( this.locals, 0, copy.locals, 0, this.localsCount );

        copy.stackCount = this.stackCount;
        if ( copy.stack == null || copy.stack.length < this.stackCount )
            copy.stack = ArraysUtils.copyOf( this.stack, this.stack.length );
        else System.arraycopy( this.stack, 0, copy.stack, 0, this.stackCount );
        return copy;
    }


    public void readFromASM( int frameType, int nLocal, Object[] local, int nStack, Object[] stack ) {

        this.frameType = frameType;
        this.stackCount = (char) readFromASM( stack, this.stack, nStack );
        this.localsCount = (char) readFromASM( local, this.locals, nLocal );
    }

    public int writeStackToASM( Object[] stack ) {

        return writeToASM( this.stack, stack, this.stackCount );
    }

    public int writeLocalsToASM( Object[] locals ) {

        return writeToASM( this.locals, locals, this.localsCount );
    }

    private static int readFromASM( Object[] source, Object[] target, int len ) {

        int index = 0;
        Object previous = null;
        for ( int i = 0; i < len; i++ ) {

            Object elm = source[i];
            // ASM's TOP (an unusable slot) is kept as null. The hidden second half of each long or
            // double is made explicit as TOP, so [J, I] is read as [J, TOP, I] with count 3.
            if ( elm == Opcodes.TOP )
                elm = null;

            target[index++] = elm;
            if ( elm == LONG || elm == DOUBLE ) {

                target[index++] = Opcodes.TOP;
            }
        }

        return index;
    }

    private static int writeToASM( Object[] source, Object[] target, int len ) {

        int index = 0;
        Object previous = null;
        for ( int i = 0; i < len; i++ ) {

            Object curr = source[i];
            // A TOP following LONG or DOUBLE is implicit in ASM frames and is skipped
            if ( previous == LONG || previous == DOUBLE ) {

                // The normal pair: [J, TOP, I] is written as [J, I], count 2.
                if ( curr == Opcodes.TOP ) {

                    previous = curr;
                    continue;
                }

                // A long not followed by TOP is written as TOP instead, so [J, I] becomes [TOP,
                // I].
                writeType( target, index - 1, Opcodes.TOP );
            }

            // null becomes TOP again; with a null target the entries are only counted.
            writeType( target, index++, curr != null ? curr : Opcodes.TOP );
            previous = curr;
        }

        return index;
    }

    private static void writeType( Object[] frameArray, int index, Object object ) {

        if ( frameArray != null )
            frameArray[index] = object;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder( "{" );
        sb.append( "locals(" ).append( this.localsCount ).append( ")=[" );
        if ( locals != null ) {

            for ( int i = 0; i < this.localsCount; i++ ) {

                if ( i > 0 )
                    sb.append( ", " );

                sb.append( toString( this.locals[i] ) );
            }
        }

        sb.append( "], stack(" ).append( this.stackCount ).append( ")=[" );
        if ( stack != null ) {

            for ( int i = 0; i < this.stackCount; i++ ) {

                if ( i > 0 )
                    sb.append( ", " );

                sb.append( toString( this.stack[i] ) );
            }
        }

        sb.append( "]}" );
        return sb.toString();
    }

    /**
     * Names one slot: null as <uninitialized>, strings as themselves, ASM's integer codes by name
     * and NewLabel as new <type>; anything else throws.
     */
    static String toString( Object type ) {

        if ( type == null )
            return "<uninitialized>";

        else if ( type instanceof String )
            return (String) type;

        else if ( type instanceof Integer ) {

            switch ( (Integer) type ) {

                case 0:
                    return "TOP";
                case 1:
                    return "I";
                case 2:
                    return "F";
                case 3:
                    return "D";
                case 4:
                    return "J";
                case 5:
                    return "ACONST_NULL";
                case 6:
                    return "UNINITIALIZED_THIS";
                case 7:
                    // return address type
                    return "RETURN_ADDRESS";
            }
        }

        else if ( type instanceof NewLabel )
            return "new " + ( (NewLabel) type ).type;

        throw RecompilerError.invalidState();
    }


    //--- Instance Fields ---

    public int frameType;
    /**
     * Both counts are in slots, so a long or double counts two.
     */
    public int stackCount;
    public Object[] stack;

    public int localsCount;
    public Object[] locals;

    /**
     * ASM marks an uninitialized object in a frame by the Label of its NEW instruction; this Label
     * also carries the created class name.
     */
    public static final class NewLabel
        extends Label
    {

        public NewLabel( String type ) {

            this.type = type;
        }

        public final String type;
    }
}
