/*
 * Translates java.nio.file values between the guest's object forms and the flat shapes exchanged
 * with HostNioFileUtils. Enum constants become their name strings, and attribute values travel as
 * an AttributeValueStruct carrying the attribute name, a type label string and a plain payload.
 * Outgoing values go through toAttributeValueStruct and the to...Names helpers, and incoming ones
 * go through fromAttributeValueStruct(s). Both directions share the same type labels, so a label
 * added on one side needs a matching case on the other. The option, watch-kind and modifier
 * conversions throw on values they do not recognise instead of passing them to the host.
 */
package valvirel.handle.nio.file;

import com.sun.nio.file.ExtendedWatchEventModifier;
import com.sun.nio.file.SensitivityWatchEventModifier;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.nio.file.AccessMode;
import java.nio.file.OpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.nio.file.HostNioFileUtils;

@Inaccessible
public final class GuestNioFileUtils {

	private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

	static String[] toAccessModeNames(AccessMode[] modes) {
		String[] names = new String[modes.length];

		for(int i = 0; i < names.length; ++i)
			names[i] = modes[i].name();

		return names;
	}

	/**
	 * This is the inverse of toPosixFilePermissionNames. Each name goes through Enum.valueOf, so
	 * an unknown name throws IllegalArgumentException, and repeated names collapse into one entry.
	 * A null array stays null rather than becoming an empty set.
	 */
	static Set<PosixFilePermission> toPosixFilePermissionSet(String[] names) {
		if(names == null)
			return null;

		HashSet<PosixFilePermission> result = new HashSet<>(names.length);
		for(String name : names)
			result.add(Enum.valueOf(PosixFilePermission.class, name));
		return result;
	}

	/**
	 * Builds a read-only map keyed by each struct's attribute name. When two structs share a name
	 * the later one wins, and a null array returns null instead of an empty map.
	 */
	static Map<String, Object> fromAttributeValueStructs(HostNioFileUtils.AttributeValueStruct[] a_attributeValueStructs) {
		if(a_attributeValueStructs == null)
			return null;

		HashMap<String, Object> result = new HashMap<>(a_attributeValueStructs.length);
		for(int i = 0; i < a_attributeValueStructs.length; ++i) {
			HostNioFileUtils.AttributeValueStruct avs = a_attributeValueStructs[i];
			// A null array element also yields null here, so the skip below keeps avs.attribute
			// from being read on it.
			Object value = fromAttributeValueStruct(avs);

			/* Skip attributes whose struct could not be converted. */
			if(value == null)
				continue;

			result.put(avs.attribute, value);
		}

		return Collections.unmodifiableMap(result);
	}

	/**
	 * Rebuilds a guest object by switching on the struct's type label, and the labels must match
	 * those written by toAttributeValueStruct. Boxed payloads are cast directly, so a payload
	 * whose class disagrees with its label throws ClassCastException.
	 */
	static Object fromAttributeValueStruct(HostNioFileUtils.AttributeValueStruct a_attributeValueStruct) {

		if(a_attributeValueStruct == null)
			return null;

		switch(a_attributeValueStruct.valueType) {
		case "FileTime":
			// The host sends times as epoch milliseconds in a boxed Long, which the cast unboxes.
			// For example, 1000 becomes a FileTime one second after the epoch.
			return FileTime.fromMillis((long) a_attributeValueStruct.value);
		case "Boolean":
			return ((Boolean) a_attributeValueStruct.value);
		case "UserPrincipal":
			if(OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
				return WindowsAttributeViewHooks.newUserPrincipal(a_attributeValueStruct.value);
			else {
				return UnixAttributeViewHooks.newUserPrincipal(a_attributeValueStruct.value);
			}
		case "GroupPrincipal":
			if(OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
				return WindowsAttributeViewHooks.newGroupPrincipal(a_attributeValueStruct.value);
			else {
				return UnixAttributeViewHooks.newGroupPrincipal(a_attributeValueStruct.value);
			}
		case "Set<PosixFilePermission>":
			return toPosixFilePermissionSet((String[]) a_attributeValueStruct.value);
		case "byte[]":
			return a_attributeValueStruct.value;
		case "List<AclEntry>":
			VMLog.__assert(false, "not done yet");
			return null;
		case "Integer":
			return (Integer) a_attributeValueStruct.value;
		case "Long":
			return ((Long) a_attributeValueStruct.value);
		case "FileKey":
			return UnixAttributeViewHooks.newFileKey(a_attributeValueStruct.value);
		default:
			// Unknown labels are reported through VMLog.__assert and then fall through to return
			// null, which fromAttributeValueStructs treats as an attribute to skip.
			VMLog.__assert(false, "host passed us an unknown type=" + a_attributeValueStruct.valueType);
			break;
		}
		return null;
	}

	/**
	 * Picks the label from the value's runtime class. A null value returns null, and an
	 * unrecognised class throws ClassCastException.
	 */
	static HostNioFileUtils.AttributeValueStruct toAttributeValueStruct(String a_guest_attribute, Object a_value) {

		if(a_value == null)
			return null;

		String type = null;
		Object value = null;

		if(a_value instanceof FileTime) {
			type = "FileTime";
			// toMillis drops finer precision, so a time of 1.5 milliseconds reaches the host as 1.
			value = ((FileTime) a_value).toMillis();
		}
		else if(a_value instanceof Boolean) {
			type = "Boolean";
			value = a_value;
		}
		else if(a_value instanceof GroupPrincipal) {
			type = "GroupPrincipal";
			value = TagAccessor.getTag(a_value).reference;
		}
		else if(a_value instanceof UserPrincipal) {
			type = "UserPrincipal";
			value = TagAccessor.getTag(a_value).reference;
		}
		else if(a_value instanceof Set<?>) {
			type = "Set<PosixFilePermission>";
			value = toPosixFilePermissionNames((Set<PosixFilePermission>) a_value);
		}
		else if(a_value instanceof byte[]) {
			type = "byte[]";
			value = a_value;
		}
		else if(a_value instanceof List<?>) {
			VMLog.__assert(false, "not done yet");
		}
		else
			throw new ClassCastException();

		return new HostNioFileUtils.AttributeValueStruct(a_guest_attribute, type, value);
	}

	static String[] toFileOptionNames(Set<OpenOption> options) {
		return options == null ? null : toFileOptionNames(options.toArray(new Object[options.size()]));
	}

	/**
	 * Each option must be an enum constant; for example, StandardOpenOption.READ becomes "READ". A
	 * null element throws NullPointerException and any other class throws
	 * UnsupportedOperationException.
	 */
	static String[] toFileOptionNames(Object[] options) {
        String[] result = new String[options.length];

        for(int i = 0; i < result.length; ++i) {
            Object option = options[i];

            if(!(option instanceof Enum)) {
                if(option == null)
                    throw new NullPointerException();

                throw new UnsupportedOperationException("Unsupported copy option");
            }

            result[i] = ((Enum) option).name();
        }

        return result;
	}

	/**
	 * Produces one row per attribute, with column 0 holding the attribute name and column 1 its
	 * permission names. For example, a posix:permissions attribute for rw------- becomes
	 * {"posix:permissions", {"OWNER_READ", "OWNER_WRITE"}} in set iteration order. Any other name
	 * than posix:permissions or unix:permissions aborts the whole conversion.
	 */
	static Object[][] fileAttributesToHost(FileAttribute[] initial_attrs) {
		if(initial_attrs == null)
			return null;

		Object[][] result = new Object[initial_attrs.length][2];
		FileAttribute guest_fattr;

		for(int i = 0; i < initial_attrs.length; ++i) {
			guest_fattr = (FileAttribute) initial_attrs[i];
            String name = guest_fattr.name();

			if(!(name.equals("posix:permissions") || name.equals("unix:permissions"))) {
				throw new UnsupportedOperationException("'" + guest_fattr.name() + "' not supported as initial attribute");
			}

			result[i][0] = name;
			result[i][1] = toPosixFilePermissionNames((Set<PosixFilePermission>) guest_fattr.value());
		}

		return result;
	}

	/**
	 * Only the four StandardWatchEventKinds constants are accepted, compared by identity. A null
	 * element fails all four comparisons, so it is told apart inside the rejection branch.
	 */
	static String[] toWatchEventKindNames(WatchEvent.Kind[] elements) {
		String[] result = new String[elements.length];

		for(int i = 0; i < result.length; ++i) {
			WatchEvent.Kind guest_kind = elements[i];

            /* Check if we know this kind. */
            if(guest_kind != StandardWatchEventKinds.ENTRY_CREATE && guest_kind != StandardWatchEventKinds.ENTRY_MODIFY &&
               guest_kind != StandardWatchEventKinds.ENTRY_DELETE && guest_kind != StandardWatchEventKinds.OVERFLOW) {
                if(guest_kind == null)
                    throw new NullPointerException("An element in event set is 'null'");
                else throw new UnsupportedOperationException(guest_kind.name());
            }

			result[i] = guest_kind.name();
		}

		return result;
	}

	static String[] toWatchEventModifierNames(WatchEvent.Modifier[] modifiers) {
		String[] result = new String[modifiers.length];

        for(int i = 0; i < result.length; ++i) {
            WatchEvent.Modifier modifier = modifiers[i];

            /* Check if we know this modifier. */
            if(!(modifier instanceof ExtendedWatchEventModifier ||
                 modifier instanceof SensitivityWatchEventModifier)) {

                if (modifier == null)
                    throw new NullPointerException();

                throw new UnsupportedOperationException("Modifier not supported");
            }

            result[i] = modifier.name();
        }

		return result;
	}

	/**
	 * Names follow the set's iteration order, so the host cannot rely on a fixed order. An empty
	 * set gives an empty array.
	 */
	static String[] toPosixFilePermissionNames(Set<PosixFilePermission> guest_permissions) {
		if(guest_permissions == null)
			return null;

		String[] result = new String[guest_permissions.size()];
		Iterator<PosixFilePermission> it = guest_permissions.iterator();

		for(int i = 0; i < result.length; ++i)
			result[i] = it.next().name();

		return result;
	}
}
