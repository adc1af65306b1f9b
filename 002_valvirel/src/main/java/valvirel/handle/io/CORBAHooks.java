/*
 * Wraps CORBA stream, Any, javax.rmi.CORBA.Util and PortableRemoteObject calls so that each one
 * runs between ObjectStreamHandle.startDeserialEvent and ObjectStreamHandle.endDeserialEvent. Each
 * static method takes the receiver of the wrapped call first (if it has one), then that call's own
 * arguments, then a trailing Class that goes only to startDeserialEvent. Its CallerHookFor
 * annotation names the wrapped method as an internal class name plus JVM descriptor. The
 * ThreadEvent2 returned by the start call is the only state a wrapper holds, and a finally block
 * hands it back to the end call whether the wrapped call returns or throws. The CORBA_2_3 forms of
 * inherited methods forward to the base portable.InputStream or portable.OutputStream wrapper
 * instead of opening their own event.
 */
package valvirel.handle.io;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;

import valvirel.core.cache.ThreadEvent2;
import valvirel.core.recompiler.CallerHookFor;

/**
 * OMG CORBA（Common Object Request Broker Architecture，公共对象请求代理体系结构）
 * 是由Object Management Group（OMG）制定的使异构计算机系统中不同软件开发商开发的不同类型的对象
 * 不经修改就可以一起工作的标准，是一种获得各方软件系统跨语言平台与操作系统实现互连的协议。
 * 
 * 这个挂钩用于补充CORBA（即内部跟ORB交互序列化和反序列化）实现序列化监控。
 */
public final class CORBAHooks 
{    
	/**
	 * The descriptor ()Lorg/omg/CORBA/Any; shows read_any takes no arguments, so the hook's
	 * parameters are only the receiver same and the trailing Class; hooks for methods with
	 * arguments place those between the two.
	 */
	@CallerHookFor(method="org/omg/CORBA/DataInputStream.read_any()Lorg/omg/CORBA/Any;")
    public static Any DataInputStream_read_any(final DataInputStream same, final Class c) 
    {       
    	// The event is opened before the try, so if startDeserialEvent itself throws, the try is
    	// never entered and endDeserialEvent is not called.
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		// The result, null included, is returned as the stream gave it; the hook adds no
    		// checks of its own.
    		return same.read_any();
    	} finally {
    		// This runs on a normal return and on any runtime exception from the stream, so the
    		// ThreadEvent2 opened above always gets its end call.
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/DataInputStream.read_Object()Lorg/omg/CORBA/Object;")
    public static org.omg.CORBA.Object DataInputStream_read_Object(final DataInputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_Object();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Same start/try/finally shape as read_any; only the wrapped call and the return type change.
     */
    @CallerHookFor(method="org/omg/CORBA/DataInputStream.read_Abstract()Ljava/lang/Object;")
    public static Object DataInputStream_read_Abstract(final DataInputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_Abstract();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/DataInputStream.read_Value()Ljava/io/Serializable;")
    public static Serializable DataInputStream_read_Value(final DataInputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_Value();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/DataInputStream.read_TypeCode()Lorg/omg/CORBA/TypeCode;")
    public static TypeCode DataInputStream_read_TypeCode(final DataInputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_TypeCode();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Worked mapping: the descriptor (Lorg/omg/CORBA/AnySeqHolder;II)V gives AnySeqHolder, int,
     * int and a void result, which become seq, offset, length, then c, and the hook returns void
     * to match.
     */
    @CallerHookFor(method="org/omg/CORBA/DataInputStream.read_any_array(Lorg/omg/CORBA/AnySeqHolder;II)V")
    public static void DataInputStream_read_any_array(final DataInputStream same, final AnySeqHolder seq, final int offset, final int length, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		// The values read end up in seq.value, so the hook has nothing to return; offset and
    		// length are passed through without any bounds check here.
    		same.read_any_array(seq, offset, length);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * InputStream in this file is the imported org.omg.CORBA_2_3.portable.InputStream, which is
     * why the base-class hooks further down spell out org.omg.CORBA.portable.InputStream in full.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_value()Ljava/io/Serializable;")
    public static Serializable InputStream23_read_value(final InputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_value();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * The five InputStream23_read_value overloads differ only in the middle argument (none, Class,
     * BoxedValueHelper, String, Serializable). Class implements Serializable, so a Java call
     * passing a Class there picks this overload as the more specific one, and a bare null literal
     * there does not compile because Class, String and BoxedValueHelper are unrelated.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_value(Ljava/lang/Class;)Ljava/io/Serializable;")
    public static Serializable InputStream23_read_value(final InputStream same, final Class clz, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		// Both clz and c are of type Class, so swapping them at a call site compiles without
    		// complaint; only clz reaches read_value, and c only feeds the start call.
    		return same.read_value(clz);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_value(Lorg/omg/CORBA/portable/BoxedValueHelper;)Ljava/io/Serializable;")
    public static Serializable InputStream23_read_value(final InputStream same, final BoxedValueHelper bvh, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_value(bvh);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * repo is passed to read_value(String) as given; the hook does not inspect or validate it.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_value(Ljava/lang/String;)Ljava/io/Serializable;")
    public static Serializable InputStream23_read_value(final InputStream same, final String repo, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_value(repo);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * The Serializable argument is handed to read_value unchanged, and the stream's result is
     * returned as is.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_value(Ljava/io/Serializable;)Ljava/io/Serializable;")
    public static Serializable InputStream23_read_value(final InputStream same, final Serializable s, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_value(s);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Two read_abstract_interface hooks differ only by the optional Class argument, mirroring the
     * two stream overloads.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_abstract_interface()Ljava/lang/Object;")
    public static Object InputStream23_read_abstract_interface(final InputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_abstract_interface();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_abstract_interface(Ljava/lang/Class;)Ljava/lang/Object;")
    public static Object InputStream23_read_abstract_interface(final InputStream same, final Class clz, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_abstract_interface(clz);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Hooks the base portable.InputStream; the CORBA_2_3 variants below forward here, so one event
     * pair covers both receiver types.
     */
    @CallerHookFor(method="org/omg/CORBA/portable/InputStream.read_Object()Lorg/omg/CORBA/Object;")
    public static org.omg.CORBA.Object InputStream_read_Object(final org.omg.CORBA.portable.InputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_Object();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/portable/InputStream.read_TypeCode()Lorg/omg/CORBA/TypeCode;")
    public static TypeCode InputStream_read_TypeCode(final org.omg.CORBA.portable.InputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_TypeCode();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/portable/InputStream.read_any()Lorg/omg/CORBA/Any;")
    public static Any InputStream_read_any(final org.omg.CORBA.portable.InputStream same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_any();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * The read_Object(Class) overload: clz is forwarded to the stream while c goes only to the
     * start call.
     */
    @CallerHookFor(method="org/omg/CORBA/portable/InputStream.read_Object(Ljava/lang/Class;)Lorg/omg/CORBA/Object;")
    public static org.omg.CORBA.Object InputStream_read_Object(final org.omg.CORBA.portable.InputStream same, final Class clz, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.read_Object(clz);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * CORBA_2_3 InputStream extends org.omg.CORBA.portable.InputStream, so same is passed to the
     * base wrapper without a cast.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_Object()Lorg/omg/CORBA/Object;")
    public static org.omg.CORBA.Object InputStream23_read_Object(final InputStream same, final Class c) 
    {       
    	// The event is opened only inside InputStream_read_Object, so this path yields one
    	// start/end pair, not two.
    	return InputStream_read_Object(same, c);
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_TypeCode()Lorg/omg/CORBA/TypeCode;")
    public static TypeCode InputStream23_read_TypeCode(final InputStream same, final Class c) 
    {       
    	return InputStream_read_TypeCode(same, c);
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_any()Lorg/omg/CORBA/Any;")
    public static Any InputStream23_read_any(final InputStream same, final Class c) 
    {       
    	return InputStream_read_any(same, c);
    }
    
    /**
     * Forwards to the two-argument base read_Object wrapper, keeping clz and c in their positions.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/InputStream.read_Object(Ljava/lang/Class;)Lorg/omg/CORBA/Object;")
    public static org.omg.CORBA.Object InputStream23_read_Object(final InputStream same, final Class clz, final Class c) 
    {       
    	return InputStream_read_Object(same, clz, c);
    }
    
    /**
     * Even this accessor on Any goes through the same start/end pair as the stream reads.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.type()Lorg/omg/CORBA/TypeCode;")
    public static TypeCode Any_type(final Any same, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.type();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * MARSHAL is a CORBA SystemException and so unchecked; the throws clause only documents it,
     * and the finally ends the event before it propagates.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.read_value(Lorg/omg/CORBA/portable/InputStream;Lorg/omg/CORBA/TypeCode;)V")
    public static void Any_read_value(final Any same, final org.omg.CORBA.portable.InputStream is, final TypeCode tc, final Class c) throws MARSHAL 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.read_value(is, tc);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * BAD_OPERATION, which the extract methods raise when the Any holds another type, is also
     * unchecked; the event still ends before it reaches the caller.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.extract_any()Lorg/omg/CORBA/Any;")
    public static Any Any_extract_any(final Any same, final Class c) throws BAD_OPERATION 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.extract_any();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/Any.extract_Object()Lorg/omg/CORBA/Object;")
    public static org.omg.CORBA.Object Any_extract_Object(final Any same, final Class c) throws BAD_OPERATION 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.extract_Object();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/Any.extract_Value()Ljava/io/Serializable;")
    public static Serializable Any_extract_Value(final Any same, final Class c) throws BAD_OPERATION 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.extract_Value();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/Any.extract_TypeCode()Lorg/omg/CORBA/TypeCode;")
    public static TypeCode Any_extract_TypeCode(final Any same, final Class c) throws BAD_OPERATION 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.extract_TypeCode();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * BAD_INV_ORDER is unchecked too; the finally closes the event before it propagates.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.extract_Streamable()Lorg/omg/CORBA/portable/Streamable;")
    public static Streamable Any_extract_Streamable(final Any same, final Class c) throws BAD_INV_ORDER 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return same.extract_Streamable();
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Although write_value writes the Any's value to os, it opens its event with
     * startDeserialEvent like the read hooks.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.write_value(Lorg/omg/CORBA/portable/OutputStream;)V")
    public static void Any_write_value(final Any same, final OutputStream os, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_value(os);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * The insert hooks change the Any in place and return nothing; t is passed through unchanged.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.insert_any(Lorg/omg/CORBA/Any;)V")
    public static void Any_insert_any(final Any same, final Any t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.insert_any(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/Any.insert_Object(Lorg/omg/CORBA/Object;)V")
    public static void Any_insert_Object(final Any same, final org.omg.CORBA.Object t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.insert_Object(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/Any.insert_Value(Ljava/io/Serializable;)V")
    public static void Any_insert_Value(final Any same, final Serializable t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.insert_Value(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * The two Any_insert_Value hooks differ by arity, with and without an explicit TypeCode, so
     * Java source never faces an overload ambiguity between them.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.insert_Value(Ljava/io/Serializable;Lorg/omg/CORBA/TypeCode;)V")
    public static void Any_insert_Value(final Any same, final Serializable t, final TypeCode tc, final Class c) throws MARSHAL 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.insert_Value(t, tc);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * BAD_PARAM declared here is unchecked; obj and tc are forwarded in their original order.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.insert_Object(Lorg/omg/CORBA/Object;Lorg/omg/CORBA/TypeCode;)V")
    public static void Any_insert_Object(final Any same, final org.omg.CORBA.Object obj, final TypeCode tc, final Class c) throws BAD_PARAM 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.insert_Object(obj, tc);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/Any.insert_TypeCode(Lorg/omg/CORBA/TypeCode;)V")
    public static void Any_insert_TypeCode(final Any same, final TypeCode tc, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.insert_TypeCode(tc);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/Any.insert_Streamable(Lorg/omg/CORBA/portable/Streamable;)V")
    public static void Any_insert_Streamable(final Any same, final Streamable s, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.insert_Streamable(s);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * bd and tc are forwarded unchanged; the hook does no scale or digit check of its own on bd.
     */
    @CallerHookFor(method="org/omg/CORBA/Any.insert_fixed(Ljava/math/BigDecimal;Lorg/omg/CORBA/TypeCode;)V")
    public static void Any_insert_fixed(final Any same, final BigDecimal bd, final TypeCode tc, final Class c) throws BAD_INV_ORDER 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.insert_fixed(bd, tc);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * The DataOutputStream hooks mirror the DataInputStream reads above and use the same start/end
     * call pair.
     */
    @CallerHookFor(method="org/omg/CORBA/DataOutputStream.write_any(Lorg/omg/CORBA/Any;)V")
    public static void DataOutputStream_write_any(final DataOutputStream same, final Any t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_any(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/DataOutputStream.write_Object(Lorg/omg/CORBA/Object;)V")
    public static void DataOutputStream_write_Object(final DataOutputStream same, final org.omg.CORBA.Object t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_Object(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/DataOutputStream.write_Abstract(Ljava/lang/Object;)V")
    public static void DataOutputStream_write_Abstract(final DataOutputStream same, final Object t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_Abstract(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/DataOutputStream.write_Value(Ljava/io/Serializable;)V")
    public static void DataOutputStream_write_Value(final DataOutputStream same, final Serializable t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_Value(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/DataOutputStream.write_TypeCode(Lorg/omg/CORBA/TypeCode;)V")
    public static void DataOutputStream_write_TypeCode(final DataOutputStream same, final TypeCode t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_TypeCode(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Worked mapping: ([Lorg/omg/CORBA/Any;II)V becomes seq, offset, length, c; which elements get
     * written is left entirely to the stream.
     */
    @CallerHookFor(method="org/omg/CORBA/DataOutputStream.write_any_array([Lorg/omg/CORBA/Any;II)V")
    public static void DataOutputStream_write_any_array(final DataOutputStream same, final Any[] seq, final int offset, final int length, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_any_array(seq, offset, length);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * The four OutputStream23_write_value overloads differ by what follows the value (nothing,
     * Class, String or BoxedValueHelper); Java source picks among them by argument count and
     * static type.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_value(Ljava/io/Serializable;)V")
    public static void OutputStream23_write_value(final org.omg.CORBA_2_3.portable.OutputStream same, final Serializable t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_value(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * val's clz and the trailing c are both Class, so swapping them compiles silently; only clz
     * goes to write_value.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_value(Ljava/io/Serializable;Ljava/lang/Class;)V")
    public static void OutputStream23_write_value(final org.omg.CORBA_2_3.portable.OutputStream same, final Serializable val, final Class clz, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_value(val, clz);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_value(Ljava/io/Serializable;Ljava/lang/String;)V")
    public static void OutputStream23_write_value(final org.omg.CORBA_2_3.portable.OutputStream same, final Serializable t, final String s, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_value(t, s);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_value(Ljava/io/Serializable;Lorg/omg/CORBA/portable/BoxedValueHelper;)V")
    public static void OutputStream23_write_value(final org.omg.CORBA_2_3.portable.OutputStream same, final Serializable t, final BoxedValueHelper bvh, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_value(t, bvh);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_abstract_interface(Ljava/lang/Object;)V")
    public static void OutputStream23_write_abstract_interface(final org.omg.CORBA_2_3.portable.OutputStream same, final Object obj, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_abstract_interface(obj);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Base portable.OutputStream write hooks; the CORBA_2_3 forms below forward here, so each
     * write opens one event.
     */
    @CallerHookFor(method="org/omg/CORBA/portable/OutputStream.write_Object(Lorg/omg/CORBA/Object;)V")
    public static void OutputStream_write_Object(final OutputStream same, final org.omg.CORBA.Object t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_Object(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/portable/OutputStream.write_TypeCode(Lorg/omg/CORBA/TypeCode;)V")
    public static void OutputStream_write_TypeCode(final OutputStream same, final TypeCode t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_TypeCode(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="org/omg/CORBA/portable/OutputStream.write_any(Lorg/omg/CORBA/Any;)V")
    public static void OutputStream_write_any(final OutputStream same, final Any t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_any(t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * ctx and cl are forwarded together in the order write_Context expects.
     */
    @CallerHookFor(method="org/omg/CORBA/portable/OutputStream.write_Context(Lorg/omg/CORBA/Context;Lorg/omg/CORBA/ContextList;)V")
    public static void OutputStream_write_Context(final OutputStream same, final Context ctx, final ContextList cl, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		same.write_Context(ctx, cl);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * CORBA_2_3 OutputStream extends portable.OutputStream, so same converts implicitly; the event
     * is opened only in the base wrapper.
     */
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_Object(Lorg/omg/CORBA/Object;)V")
    public static void OutputStream23_write_Object(final org.omg.CORBA_2_3.portable.OutputStream same, final org.omg.CORBA.Object t, final Class c) 
    {       
    	OutputStream_write_Object(same, t, c);
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_TypeCode(Lorg/omg/CORBA/TypeCode;)V")
    public static void OutputStream23_write_TypeCode(final org.omg.CORBA_2_3.portable.OutputStream same, final TypeCode t, final Class c) 
    {       
    	OutputStream_write_TypeCode(same, t, c);
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_any(Lorg/omg/CORBA/Any;)V")
    public static void OutputStream23_write_any(final org.omg.CORBA_2_3.portable.OutputStream same, final Any t, final Class c) 
    {       
    	OutputStream_write_any(same, t, c);
    }
    
    @CallerHookFor(method="org/omg/CORBA_2_3/portable/OutputStream.write_Context(Lorg/omg/CORBA/Context;Lorg/omg/CORBA/ContextList;)V")
    public static void OutputStream23_write_Context(final org.omg.CORBA_2_3.portable.OutputStream same, final Context ctx, final ContextList cl, final Class c) 
    {       
    	OutputStream_write_Context(same, ctx, cl, c);
    }
    
    /**
     * The Util hooks wrap static calls, so there is no receiver: the first parameter is the
     * wrapped call's stream argument and c stays last.
     */
    @CallerHookFor(method="javax/rmi/CORBA/Util.writeAny(Lorg/omg/CORBA/portable/OutputStream;Ljava/lang/Object;)V")
    public static void Util_writeAny(final OutputStream os, final Object t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		Util.writeAny(os, t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Whatever object readAny produces from is is returned unchanged after the event ends.
     */
    @CallerHookFor(method="javax/rmi/CORBA/Util.readAny(Lorg/omg/CORBA/portable/InputStream;)Ljava/lang/Object;")
    public static Object Util_readAny(final org.omg.CORBA.portable.InputStream is, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return Util.readAny(is);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="javax/rmi/CORBA/Util.writeRemoteObject(Lorg/omg/CORBA/portable/OutputStream;Ljava/lang/Object;)V")
    public static void Util_writeRemoteObject(final OutputStream os, final Object t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		Util.writeRemoteObject(os, t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="javax/rmi/CORBA/Util.writeAbstractObject(Lorg/omg/CORBA/portable/OutputStream;Ljava/lang/Object;)V")
    public static void Util_writeAbstractObject(final OutputStream os, final Object t, final Class c) 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		Util.writeAbstractObject(os, t);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * RemoteException is checked, so the hook must declare it to forward copyObjects; the finally
     * still ends the event when it is thrown.
     */
    @CallerHookFor(method="javax/rmi/CORBA/Util.copyObjects([Ljava/lang/Object;Lorg/omg/CORBA/ORB;)[Ljava/lang/Object;")
    public static Object[] Util_copyObjects(final Object[] t, final ORB orb, final Class c) throws RemoteException 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return Util.copyObjects(t, orb);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * Same as copyObjects but for one object; RemoteException propagates only after the end call.
     */
    @CallerHookFor(method="javax/rmi/CORBA/Util.copyObject(Ljava/lang/Object;Lorg/omg/CORBA/ORB;)Ljava/lang/Object;")
    public static Object Util_copyObject(final Object obj, final ORB orb, final Class c) throws RemoteException 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return Util.copyObject(obj, orb);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * The PortableRemoteObject hooks wrap export, stub lookup, unexport, narrow and connect, calls
     * that are not stream reads or writes but still get the event pair.
     */
    @CallerHookFor(method="javax/rmi/PortableRemoteObject.exportObject(Ljava/rmi/Remote;)V")
    public static void PortableRemoteObject_exportObject(final Remote rem, final Class c) throws RemoteException 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		PortableRemoteObject.exportObject(rem);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * NoSuchObjectException is a checked RemoteException subtype, hence the throws clause; objref
     * is forwarded unchanged.
     */
    @CallerHookFor(method="javax/rmi/PortableRemoteObject.toStub(Ljava/rmi/Remote;)Ljava/rmi/Remote;")
    public static Remote PortableRemoteObject_toStub(final Remote objref, final Class c) throws NoSuchObjectException 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return PortableRemoteObject.toStub(objref);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    @CallerHookFor(method="javax/rmi/PortableRemoteObject.unexportObject(Ljava/rmi/Remote;)V")
    public static void PortableRemoteObject_unexportObject(final Remote obj, final Class c) throws NoSuchObjectException 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		PortableRemoteObject.unexportObject(obj);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * narrow throws ClassCastException when narrowFrom cannot be narrowed to narrowTo; declaring
     * it is optional since it is unchecked, and the event still ends first.
     */
    @CallerHookFor(method="javax/rmi/PortableRemoteObject.narrow(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;")
    public static Object PortableRemoteObject_narrow(final Object narrowFrom, final Class narrowTo, final Class c) throws java.lang.ClassCastException 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		return PortableRemoteObject.narrow(narrowFrom, narrowTo);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
    
    /**
     * target and source keep the argument order of PortableRemoteObject.connect, and both are
     * Remote, so swapping them at a call site would compile.
     */
    @CallerHookFor(method="javax/rmi/PortableRemoteObject.connect(Ljava/rmi/Remote;Ljava/rmi/Remote;)V")
    public static void PortableRemoteObject_connect(final Remote target, final Remote source, final Class c) throws RemoteException 
    {       
    	ThreadEvent2 te = ObjectStreamHandle.startDeserialEvent(c);
    	try {
    		PortableRemoteObject.connect(target, source);
    	} finally {
    		ObjectStreamHandle.endDeserialEvent(te);
    	}
    }
}
