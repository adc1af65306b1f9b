/*
 * Converts between the string names and plain structs a guest passes and the java.nio.file enums,
 * attributes and watch events the host uses. A static initializer fills lookup tables keyed by
 * constant name: copy, open and link options, attribute view types, watch kinds and modifiers. The
 * to* methods then translate guest name arrays through these tables and throw on names they lack.
 * Attribute values travel as AttributeValueStruct tagged by a type string. Host watch events
 * become WatchEventStruct, with each event path wrapped by getPathSecurityWrapper and the event
 * dropped when the guest cannot read that path.
 */
package valvirel.host.nio.file;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.AccessMode;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.jaf.RuleType;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class HostNioFileUtils {
	
	/**
	 * Read once at class load; the unexpected-type assertions in toAttributeValueStruct and
	 * fromAttributeValueStruct run only when this is true, while other builds just return null or
	 * throw.
	 */
	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	/**
	 * Copy, open and link options share one table keyed by bare constant name, so toFileOptions
	 * relies on its component-type check to keep, for example, READ out of a LinkOption array.
	 */
	private static final HashMap<String,Enum> fileOptionEnums = new HashMap<>();

	private static final HashMap<String, Class> attributeViewTypes;
	
	private static final HashMap<String, WatchEvent.Kind> watchEventKinds;
	
	private static final HashMap<String, WatchEvent.Modifier> watchEventModifiers;

	static {
		fileOptionEnums.put(StandardCopyOption.ATOMIC_MOVE.name(), StandardCopyOption.ATOMIC_MOVE);
		fileOptionEnums.put(StandardCopyOption.COPY_ATTRIBUTES.name(), StandardCopyOption.COPY_ATTRIBUTES);
		fileOptionEnums.put(StandardCopyOption.REPLACE_EXISTING.name(), StandardCopyOption.REPLACE_EXISTING);
		
		fileOptionEnums.put( StandardOpenOption.APPEND       .name(),StandardOpenOption.APPEND);
		fileOptionEnums.put(StandardOpenOption.CREATE       .name(),StandardOpenOption.CREATE);
		fileOptionEnums.put(StandardOpenOption.CREATE_NEW   .name(),StandardOpenOption.CREATE_NEW);
		fileOptionEnums.put(StandardOpenOption.DELETE_ON_CLOSE  .name(),StandardOpenOption.DELETE_ON_CLOSE);
		fileOptionEnums.put(StandardOpenOption.DSYNC        .name(),StandardOpenOption.DSYNC);
		fileOptionEnums.put(StandardOpenOption.READ         .name(),StandardOpenOption.READ);
		fileOptionEnums.put(StandardOpenOption.SPARSE       .name(),StandardOpenOption.SPARSE);
		fileOptionEnums.put(StandardOpenOption.SYNC         .name(),StandardOpenOption.SYNC);
		fileOptionEnums.put(StandardOpenOption.TRUNCATE_EXISTING    .name(),StandardOpenOption.TRUNCATE_EXISTING);
		fileOptionEnums.put(StandardOpenOption.WRITE        .name(),StandardOpenOption.WRITE);


		fileOptionEnums.put(LinkOption.NOFOLLOW_LINKS.name(), LinkOption.NOFOLLOW_LINKS);

		// Loaded reflectively because the class may be absent; on failure a warning is logged and
		// only the standard options are available.
		try {
			initEnumMap(fileOptionEnums, Class.forName("com.sun.nio.file.ExtendedCopyOption"));
		} catch (Exception e) {
			VMLog.warn(e);
		}

		attributeViewTypes = new HashMap<>();
		for ( Class type : new Class[] {
				AclFileAttributeView.class,
				AttributeView.class,
				BasicFileAttributeView.class,
				DosFileAttributeView.class,
				FileAttributeView.class,
				FileOwnerAttributeView.class,
				FileStoreAttributeView.class,
				PosixFileAttributeView.class,
				UserDefinedFileAttributeView.class
		}) {
			// Keyed by NSLRManager.getName of each interface so that getFileAttributeClassForHost
			// can look a type up by the same name.
			attributeViewTypes.put(NSLRManager.getName(type), type);
		}
		
		watchEventKinds = new HashMap<>();
		watchEventKinds.put(StandardWatchEventKinds.ENTRY_CREATE.name(), StandardWatchEventKinds.ENTRY_CREATE);
		watchEventKinds.put(StandardWatchEventKinds.ENTRY_DELETE.name(), StandardWatchEventKinds.ENTRY_DELETE);
		watchEventKinds.put(StandardWatchEventKinds.ENTRY_MODIFY.name(), StandardWatchEventKinds.ENTRY_MODIFY);
		watchEventKinds.put(StandardWatchEventKinds.OVERFLOW.name(), StandardWatchEventKinds.OVERFLOW);
		
		watchEventModifiers = new HashMap<>();
		// Both modifier classes share one try, so if the first lookup fails the second is never
		// attempted and the map stays empty.
		try {
			initEnumMap(watchEventModifiers, Class.forName("com.sun.nio.file.ExtendedWatchEventModifier"));
			initEnumMap(watchEventModifiers, Class.forName("com.sun.nio.file.SensitivityWatchEventModifier"));
		} catch (Exception e) {
			VMLog.warn(e);
		}
	}

	public static boolean isSymbolicLink(FileEntitySecurityWrapper<Path> nslr) {
		return Files.isSymbolicLink(nslr.getEntity());
	}

	/**
	 * Adds every enum constant of enumClass under its name; the constants are the static fields
	 * whose declared type is the enum itself, which excludes the synthetic values array.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void initEnumMap(HashMap map, Class enumClass) throws Exception {
		if (!Enum.class.isAssignableFrom(enumClass)) {
			VMLog.__assert(false, "not an enum type");
		}
		for (Field field : enumClass.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) &&
			field.getType() == enumClass) {
				Enum e = (Enum)field.get(null);
				map.put(e.name(), e);
			}
		}
	}

	/**
	 * Lets only numbers, strings, booleans and characters through to the guest; null passes as
	 * null, and any other type is reported through VMLog.__assert and replaced by null.
	 */
	static Object checkValueForGuest(Object value) {
		if (value != null) {
			Class type = value.getClass();
			if (value instanceof Number ||
				type == String.class ||
				type == Boolean.class ||
				type == Character.class) {	
				return value;
			} else {
				VMLog.__assert(false, "Unexpected return type for java.nio.file.* related operation, type=" + type + ", ref=" + value);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Maps each name with Enum.valueOf, so "EXECUTE" resolves but "RUN" throws
	 * IllegalArgumentException; order and duplicates are kept.
	 */
	static AccessMode[] toAccessModes(String[] names) {
		AccessMode[] modes = new AccessMode[names.length];
		for (int i = 0 ; i  < modes.length; ++i) {
			modes[i] = Enum.valueOf(AccessMode.class, names[i]);
		}
		return modes;
	}

	/**
	 * Null in gives null out; otherwise the names go through toFileOptions with the same filter,
	 * and repeated names collapse into one set entry.
	 */
	@SuppressWarnings({ "rawtypes" })

	
	static Set toFileOptionSet(String[] src, Class enumTypeFilter) {
		if (src == null)
			return null;
		Object[] all = toFileOptions(src, enumTypeFilter);
		@SuppressWarnings({ "unchecked" })	Set ret = new HashSet();
		for (Object e : all)
			ret.add(e);
		return ret;
	}
	
	/**
	 * Builds a real array of componentType so callers get, for example, LinkOption[] directly. A
	 * name missing from fileOptionEnums, or one whose constant is not a componentType ("WRITE"
	 * requested as LinkOption), throws UnsupportedOperationException; src must not be null.
	 */
	@SuppressWarnings("unchecked")
	static <T> T[] toFileOptions(String[] src, Class<T> componentType) {
		T[] temp = (T[])Array.newInstance(componentType, src.length);
		for (int i = 0; i < temp.length; ++i) {
			Enum e = fileOptionEnums.get(src[i]);
			if (e==null || !componentType.isAssignableFrom(e.getClass()))
				throw new UnsupportedOperationException("Unsupported copy option");
			temp[i]=(T)e;
		}
		return temp;
	}

	/**
	 * Each guest entry is a pair whose element 1 is an array of POSIX permission names, and every
	 * entry becomes a POSIX permissions FileAttribute; a null array gives null.
	 */
	static FileAttribute[] fileAttributesFromGuest(Object[][] attrs) {
		if (attrs == null)
			return null;
		FileAttribute[] fas = new FileAttribute[attrs.length];
		for (int i = 0; i < attrs.length; ++i) {
			String javaName = (String)attrs[i][0];
			//TODO: The filter check and return appropriate FileAttribute implementation.
			//In theory, I only have to check if the Attribute name is "posix:*" and send back a generic FileAttribute.
			fas[i] = PosixFilePermissions.asFileAttribute(toPosixFilePermissionSet((String[])attrs[i][1]));
		}
		return fas;
	}

	/**
	 * Looks each name up among the four standard kinds; an unknown name throws
	 * UnsupportedOperationException carrying that name.
	 */
	static WatchEvent.Kind[] toWatchEventKinds(String[] kindNames) {
		WatchEvent.Kind[] kinds = new WatchEvent.Kind[kindNames.length];
		for (int i = 0; i < kinds.length; ++i) {
			WatchEvent.Kind kind = watchEventKinds.get(kindNames[i]);
			if (kind == null)
				throw new UnsupportedOperationException(kindNames[i]);
			kinds[i] = kind;
		}
		return kinds;
	}

	/**
	 * Only modifiers registered by the static initializer resolve; any other name, or every name
	 * when those classes failed to load, throws.
	 */
	static WatchEvent.Modifier[] toWatchEventModifiers(String[] modifierNames) {
		WatchEvent.Modifier[] modifiers = new WatchEvent.Modifier[modifierNames.length];
		for (int i = 0; i < modifiers.length; ++i) {
			WatchEvent.Modifier modifier = watchEventModifiers.get(modifierNames[i]);
			if (modifier == null)
				throw new UnsupportedOperationException("Modifier not supported");
			modifiers[i] = modifier;
		}
		return modifiers;
	}

	/**
	 * Names come out in the set's iteration order, so a HashSet gives no fixed order; null maps to
	 * null.
	 */
	static String[] toPosixFilePermissionNames(Set<PosixFilePermission> set) {
		if (set==null)
			return null;
		String[] names = new String[set.size()];
		Iterator<PosixFilePermission> it = set.iterator();
		for (int i = 0; i < names.length; ++i) {
			names[i] = it.next().name();
		}
		return names;
	}

	/**
	 * Unknown names throw IllegalArgumentException from Enum.valueOf and duplicates collapse; null
	 * maps to null.
	 */
	static Set<PosixFilePermission> toPosixFilePermissionSet(String[] names) {
		if (names==null)
			return null;
		HashSet<PosixFilePermission> set = new HashSet<>(names.length);
		for (String name : names)
			set.add(Enum.valueOf(PosixFilePermission.class, name));
		return set;
	}
	
	/**
	 * Returns null when no registered view interface has the same name.
	 */
	static Class getFileAttributeClassForHost(Class type) {
		return attributeViewTypes.get(NSLRManager.getName(type));
	}

	/**
	 * The array keeps one slot per input event, so each skipped event leaves null at its index. An
	 * event survives if its Path context resolves against a Path watchable to a path the guest can
	 * read, or if it is an OVERFLOW without a Path context, which gets a null path.
	 */
	static WatchEventStruct[] toWatchEventStructs(List<WatchEvent<?>> watchEvents, WatchKey watchKey) {
		if (watchEvents == null)
			return null;
		WatchEventStruct[] structs = new WatchEventStruct[watchEvents.size()];
		for (int i = 0; i < structs.length; ++i) {
			WatchEvent watchEvent = watchEvents.get(i);
			String kindName = watchEvent.kind().name();
			// Identity comparison: a kind that merely shares a standard name with a registered
			// kind is rejected.
			if (watchEventKinds.get(kindName) != watchEvent.kind()) {
				VMLog.error("Attempting to create a WatchEvent for an unknown Kind=" + watchEvent.kind());
				continue;
			}
			FileEntitySecurityWrapper<Path> eventPath = null;
			Object context = watchEvent.context();
			if (context instanceof Path) {
				if (watchKey.watchable() instanceof Path) {
					Path watchable = (Path)watchKey.watchable();
					eventPath = getPathSecurityWrapper(watchable.resolve((Path)context));
					//if the guest does NOT have read permission on this path, we send nothing back to it.
					if (!eventPath.canRead()) {
						continue;
					}
				} else {
					VMLog.error("cannot resolve WatchEvent's path against non-Path watchable=" + watchKey.watchable());
					continue;
				}
			} else if (watchEvent.kind() != StandardWatchEventKinds.OVERFLOW){
				VMLog.error("unknown context type=" + context);
				continue;
			}
			structs[i] = new WatchEventStruct(watchEvent, kindName, eventPath);
		}
		return structs;
	}
	
	/**
	 * One struct per key in key-set order; a value that toAttributeValueStruct cannot tag leaves
	 * null in its slot.
	 */
	static AttributeValueStruct[] toAttributeValueStructs(Map<String, Object> map) {
		if (map == null)
			return null;
		AttributeValueStruct[] structs = new AttributeValueStruct[map.size()];
		int i = 0;
		for (String key : map.keySet()) {
			structs[i] = toAttributeValueStruct(key, map.get(key));
			++i;
		}
		return structs;
	}

	/**
	 * Tags a value by its runtime type, and the first match wins, so the key is consulted for
	 * fileKey only after every type test fails. GroupPrincipal is tested before UserPrincipal
	 * because it extends it; swapping them would tag groups as users.
	 */
	static AttributeValueStruct toAttributeValueStruct(String key, Object value) {
		String valueType;
		Object struct;
		if (value instanceof FileTime) {
			valueType = AttributeValueStruct.FILE_TIME;
			// Only whole milliseconds survive, so a FileTime of 1500 microseconds travels as 1.
			struct = new Long(((FileTime)value).toMillis());
		} else if (value instanceof Boolean) {
			valueType = AttributeValueStruct.BOOLEAN;
			struct = value;
		} else if (value instanceof Integer) {
			valueType = AttributeValueStruct.INTEGER;
			struct = value;
		} else if (value instanceof Long) {
			valueType = AttributeValueStruct.LONG;
			struct = value;
		} else if (value instanceof GroupPrincipal) {
			valueType = AttributeValueStruct.GROUP_PRINCIPAL;
			struct = value;
		} else if (value instanceof UserPrincipal) {
			valueType = AttributeValueStruct.USER_PRINCIPAL;
			struct = value;
		} else if (value instanceof Set) {
			// Any Set is assumed to hold PosixFilePermission and is sent as its name array.
			valueType = AttributeValueStruct.SET_POSIX_FILE_PERMISSION;
			struct = toPosixFilePermissionNames((Set<PosixFilePermission>)value);
		} else if (value instanceof byte[]) {
			valueType = AttributeValueStruct.BYTE_ARRAY;
			struct = value;
		} else if (value instanceof List) {
			VMLog.__assert(false, "not done yet");
			struct = null;
			valueType = null;
		} else if (key.equals("fileKey")) {
			valueType = AttributeValueStruct.FILE_KEY;
			struct = value;
		} else {
			// Unknown types return null and are reported only in debug builds.
			if (DEBUG_BUILD) {
				VMLog.__assert(false, "encountered type that host did not expect=" + key + " of type=" + (value!=null?value.getClass():null));
			}
			return null;
		}
		return new AttributeValueStruct(key, valueType, struct);
	}

	/**
	 * Rebuilds the host value from its tag, turning millis back into FileTime and permission names
	 * back into a set. Tags without a returning case, such as INTEGER, LONG and FILE_KEY, reach
	 * the ClassCastException at the end.
	 */
	static Object fromAttributeValueStruct(AttributeValueStruct value) {
		if (value == null)
			return null;
		switch(value.valueType) {
		case AttributeValueStruct.BOOLEAN:
			return (Boolean)value.value;
		case AttributeValueStruct.BYTE_ARRAY:
			return value.value;
		case AttributeValueStruct.FILE_TIME:
			return FileTime.fromMillis((Long)value.value);
		case AttributeValueStruct.GROUP_PRINCIPAL:
			return (GroupPrincipal)value.value;
		case AttributeValueStruct.LIST_ACL_ENTRY:
			VMLog.__assert(false, "not done yet");
			break;
		case AttributeValueStruct.SET_POSIX_FILE_PERMISSION:
			return toPosixFilePermissionSet((String[])value.value);
		case AttributeValueStruct.USER_PRINCIPAL:
			return (UserPrincipal)value.value;
		}
		if (DEBUG_BUILD) {
			VMLog.__assert(false, "guest passed us an unknown type=" + value.valueType);
		}
		throw new ClassCastException();
	}

	/**
	 * Carries one attribute across the guest boundary; valueType holds one of the tag constants
	 * below and decides how value is read back.
	 */
	public static final class AttributeValueStruct {
				
		public static final String BOOLEAN             = "Boolean";
		public static final String BYTE_ARRAY          = "byte[]";
		public static final String FILE_KEY            = "FileKey";
		public static final String FILE_TIME           = "FileTime";
		public static final String GROUP_PRINCIPAL     = "GroupPrincipal";
		public static final String INTEGER             = "Integer";
		public static final String LONG                = "Long";
		public static final String LIST_ACL_ENTRY      = "List<AclEntry>";
		public static final String SET_POSIX_FILE_PERMISSION = "Set<PosixFilePermission>";
		public static final String USER_PRINCIPAL      = "UserPrincipal";

		
		public final String attribute;
		public final String valueType;
		public final Object value;

		public AttributeValueStruct(String attribute, String valueType, Object value) {
			this.attribute = attribute;
			this.valueType = valueType;
			this.value = value;
		}
	}
	
	/**
	 * Holds one host watch event for the guest: the kind by name, the resolved path wrapper (null
	 * for OVERFLOW without a path), and the original event.
	 */
	public static final class WatchEventStruct {
		public final String watchEventKindName;
		public final FileEntitySecurityWrapper<Path> hostPath;
		public final Object hostWatchEvent;

		WatchEventStruct(WatchEvent hostWatchEvent, String watchEventKindName, FileEntitySecurityWrapper<Path> hostPath) {
			this.hostWatchEvent = hostWatchEvent;
			this.watchEventKindName = watchEventKindName;
			this.hostPath = hostPath;
		}
	}
	
	/**
	 * Wraps a Path with its string form as the identity; null stays null, so PathBackend methods
	 * such as getParent hand back null for a path without a parent.
	 */
	static FileEntitySecurityWrapper<Path> getPathSecurityWrapper(Path path) {
		if (path == null)
			return null;
		FileEntitySecurityWrapper<Path> wrapper = new FileEntitySecurityWrapper<>(path, path.toString());
		// absolute paths are additionally checked against the exec rule
		if (path.isAbsolute()) {
			wrapper.addLegacyInterceptor(RuleType.FILE_EXEC);
		}
		return wrapper;
	}
}
