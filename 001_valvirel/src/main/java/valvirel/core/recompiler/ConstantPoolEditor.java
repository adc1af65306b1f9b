/*
 * Collects edits to a class file's constant pool and rebuilds the file bytes with them. Edits are
 * kept in newItems by pool slot, either replacing an existing UTF8 (tag 1) or Class (tag 7) entry
 * or appended after the original pool. newConstantPoolCount holds the resulting pool size, or -1
 * while nothing has been edited. getBytes copies the original bytes around each edited slot and
 * writes the new entries in place of the old ones. reset binds another class file and drops
 * pending edits but keeps the array.
 */
package valvirel.core.recompiler;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import valvirel.core.utils.ArraysUtils;

@Inaccessible
public final class ConstantPoolEditor {

    //---- Inner Types ---

    static final class ConstantPoolItem {

        final int type;
        /**
         * A String for UTF8 entries, or the Integer pool index of the name's UTF8 entry for Class
         * entries.
         */
        final Object value;

        ConstantPoolItem( int type, Object value ) {

            this.type = type;
            this.value = value;
        }
    }


    //--- Constructors Methods ---

    public ConstantPoolEditor( ClassFileInfo boundedInfo ) {

        if ( boundedInfo == null )
            throw new NullPointerException();

        this.reset( boundedInfo );
    }

    public ConstantPoolEditor( byte[] classFileBuffer ) {

        this( new ClassFileInfo( classFileBuffer ) );
    }

    public ConstantPoolEditor( byte[] classFileBuffer, int offset, int length ) {

        this( new ClassFileInfo( classFileBuffer, offset, length ) );
    }


    //--- Instance Methods ---

    public ConstantPoolEditor reset( ClassFileInfo boundedInfo ) {

        this.classFile = boundedInfo;
        // -1 means no edits, which makes getBytes hand back the unchanged buffer; the array is
        // cleared rather than dropped so it can be reused.
        this.newConstantPoolCount = -1;
        if ( this.newItems != null )
            Arrays.fill( this.newItems, null );

        return this;
    }

    public ConstantPoolEditor reset( byte[] classFileBuffer ) {

        return this.reset( classFileBuffer, 0, classFileBuffer.length );
    }

    public ConstantPoolEditor reset( byte[] classFileBuffer, int offset, int length ) {

        return this.reset( this.classFile.reset( classFileBuffer, offset, length ) );
    }


    public ClassFileInfo getClassFile() {

        return this.classFile;
    }

    private void allocFields() {

        // Runs before every edit. On the first edit the count starts from the class file's pool
        // count. The array is allocated, or regrown by copy once the count reaches its length, to
        // the count plus NEW_ITEMS_INCREMENT slots.
        if ( this.newConstantPoolCount < 0 )
            this.newConstantPoolCount = this.classFile.getConstantPoolCount();

        if ( this.newItems == null )
            this.newItems = new ConstantPoolItem[this.newConstantPoolCount + NEW_ITEMS_INCREMENT];

        else if ( this.newConstantPoolCount >= this.newItems.length )
            this.newItems = ArraysUtils.copyOf( this.newItems, this.newConstantPoolCount + NEW_ITEMS_INCREMENT );
    }

    private int editConstantPool( int index, int type, Object value ) {

        this.allocFields();
        if ( index < 0 ) {

            // A negative index appends. With an original count of 20, the first UTF8 goes to slot
            // 20 and the count becomes 21, while a long would take slots 20 and 21 and leave the
            // count at 22.
            index = this.newConstantPoolCount;
            // long (5) and double (6) constants take two pool slots
            if ( type == 5 || type == 6 ) {

                this.newConstantPoolCount++;
            }

            this.newConstantPoolCount++;
        }

        this.newItems[index] = new ConstantPoolItem( type, value );
        return index;
    }

    private int setConstant( int index, int type, Object value ) {

        final String errorMessage;
        // Only slots in the original pool are type-checked; an index at or beyond the original
        // count, such as a slot appended earlier, is accepted as is.
        if ( index < 0 )
            errorMessage = "Illegal constant pool index";

        else if ( index < this.classFile.getConstantPoolCount() && this.classFile.getConstantPoolType( index ) != type )
            errorMessage = "Incompatible constant pool type";
        else errorMessage = null;

        if ( errorMessage != null )
            throw RecompilerError.invalidState( errorMessage );

        return this.editConstantPool( index, type, value );
    }

    public int addUTF8Constant( String value ) {

        return this.editConstantPool( -1, 1, value );
    }

    public int addClassConstant( String value ) {

        return this.editConstantPool( -1, 7, value );
    }

    public void setUTF8Constant( int index, String value ) {

        this.setConstant( index, 1, value );
    }

    public void setClassConstant( int index, String value ) {

        // The new name gets a fresh UTF8 entry and the Class slot is pointed at it; the old name
        // entry stays in the pool.
        this.setConstant( index, 7, this.addUTF8Constant( value ) );
    }

    public boolean setMatchingUTF8Constants( String substring, boolean fullMatch, String newValue ) {

        boolean setAny = false;
        int index = 1;
        // Scanning restarts one past each match. For a partial match the first substring.length()
        // characters are swapped, so replacing "a/b/" with "x/" turns "a/b/C" into "x/C".
        while ( ( index = this.classFile.findMatchingUTF8Constant( index, substring, fullMatch ) ) > 0 ) {

            setAny = true;

            final String nvalue;
            if ( fullMatch )
                nvalue = newValue;
            else {

                String oldValue = this.classFile.getUTF8Constant( index );
                nvalue = newValue.concat( oldValue.substring( substring.length(), oldValue.length() ) );
            }

            this.setUTF8Constant( index, nvalue );
            index++;
        }

        return setAny;
    }

    public boolean setMatchingClassConstants( String substring, boolean fullMatch, String newValue ) {

        boolean setAny = false;
        int index = 1;
        while ( ( index = this.classFile.findMatchingClassConstant( index, substring, fullMatch ) ) > 0 ) {

            setAny = true;

            final String nvalue;
            if ( fullMatch )
                nvalue = newValue;
            else {

                String oldValue = this.classFile.getClassConstant( index );
                nvalue = newValue.concat( oldValue.substring( substring.length(), oldValue.length() ) );
            }

            // Each matched Class entry also adds a UTF8 entry through setClassConstant.
            this.setClassConstant( index, nvalue );
            index++;
        }

        return setAny;
    }

    public byte[] getBytes() {

        byte[] buffer = this.classFile.getBytes();
        if ( this.newConstantPoolCount < 0 )
            return buffer;

        final ByteArrayOutputStream os = new ByteArrayOutputStream( buffer.length );

        int pos = this.classFile.getMagicIndex();
        // Copies the magic and the two version fields (8 bytes), then writes the new count; the 10
        // skipped bytes are those 8 plus the old count.
        write( os, buffer, pos, 8 );
        writeShort( os, this.newConstantPoolCount );
        pos += 10; // skip other basic parameters
        for ( int i = 1; i < this.newItems.length; i++ ) {

            final ConstantPoolItem item = this.newItems[i];
            if ( item == null )
                continue;

            // While still inside the original pool, the bytes up to slot i are copied and that
            // slot's old encoding is skipped. A negative slot position stands for the end of the
            // pool, at the access flags. Once pos reaches the access flags, later items are
            // written back to back.
            if ( pos < this.classFile.getAccessFlagsIndex() ) {

                int limit = this.classFile.getConstantPoolIndex( i );
                if ( limit < 0 )
                    limit = this.classFile.getAccessFlagsIndex();

                write( os, buffer, pos, limit - pos );
                int consumed = 1;
                // A replaced long or double covers two slots, so the old bytes resume two slots
                // later.
                if ( item.type == 5 || item.type == 6 ) {

                    consumed++;
                }

                pos = this.classFile.getConstantPoolIndex( i + consumed );
                if ( pos < 0 )
                    pos = this.classFile.getAccessFlagsIndex();
            }

            int type;
            writeByte( os, type = item.type );
            switch ( type ) {

                case 1: {

                    String s = (String) item.value;
                    byte[] bytes = toModifiedUTF8( s );
                    writeShort( os, bytes.length );
                    write( os, bytes );

                    break;
                }
                case 7: {

                    int utf8Index = ( (Integer) item.value );
                    writeShort( os, utf8Index );
                    break;
                }
                default: {

                    VMLog.__assert( false, "not done yet for type=" + type );
                    throw RecompilerError.unsupportedOperation();
                }
            }
        }

        // Copies the rest of the class file, from the access flags (or from the end of the last
        // skipped slot) to the end.
        int remaining = this.classFile.getEndIndex() - pos;
        write( os, buffer, pos, remaining );

        return os.toByteArray();
    }


    //--- Private Methods ---

    private static byte[] toModifiedUTF8( String s ) {

        // Class files use modified UTF-8: NUL takes two bytes and each surrogate is encoded alone.
        final ByteArrayOutputStream out = new ByteArrayOutputStream( s.length() );
        for ( int i = 0; i < s.length(); i++ ) {

            final char c = s.charAt( i );
            // Example: NUL becomes C0 80 and U+00E9 becomes C3 A9; chars from 0x800 up take three
            // bytes.
            if ( c != 0 && c < 0x80 )
                out.write( c );
            else if ( c < 0x800 ) {

                out.write( 0xC0 | ( c >> 6 ) );
                out.write( 0x80 | ( c & 0x3F ) );
            } else {

                out.write( 0xE0 | ( c >> 12 ) );
                out.write( 0x80 | ( ( c >> 6 ) & 0x3F ) );
                out.write( 0x80 | ( c & 0x3F ) );
            }
        }

        return out.toByteArray();
    }

    private static void writeByte( ByteArrayOutputStream os, int val ) {

        os.write( val );
    }

    private static void writeShort( ByteArrayOutputStream os, int val ) {

        // Big-endian, as the class file format requires: 300 is written as 01 2C.
        os.write( ( val >>> 8 ) & 0xFF );
        os.write( ( val >>> 0 ) & 0xFF );
    }

    private static void write( ByteArrayOutputStream os, byte[] buffer ) {

        write( os, buffer, 0, buffer.length );
    }

    private static void write( ByteArrayOutputStream os, byte[] buffer, int offset, int length ) {

        os.write( buffer, offset, length );
    }


    //--- Instance Fields ---

    private ClassFileInfo classFile;
    private int newConstantPoolCount;
    private ConstantPoolItem[] newItems;


    private static final int NEW_ITEMS_INCREMENT = 8;
}
