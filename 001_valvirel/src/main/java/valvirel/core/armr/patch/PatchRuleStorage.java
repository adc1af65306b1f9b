/*
 * Collects patch rules for one rule set, grouped by the class in each rule's function name, and
 * applies them by redefining loaded classes. addRule wraps each rule as a PatchInfo, rejects it
 * without a Java block, and files it by class and member. commit locks every group, updates the
 * trampoline timestamp, logs unloads for the previous set and loads for the new one, and then,
 * once booted, reloads loaded classes named in either set. clear reloads the current set's classes
 * and logs their unload.
 */
package valvirel.core.armr.patch;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

public class PatchRuleStorage extends ArmrRuleStorage<ArmrPatch>
{
	/**
	 * Shared and returned for every class without patches.
	 */
	private final static ClassPatchAccessor EMPTY_STORAGE = new ClassPatchAccessor();
	
	/**
	 * The previous storage's map, held by reference until commit so its classes can be restored.
	 */
	private HashMap<String, ClassPatchAccessor> pastPatches;
	private final HashMap<String, ClassPatchAccessor> patches;
	
	public PatchRuleStorage(ArmrLogger logger, PatchRuleStorage pastRulesIfAny)
	{
		super(logger);
		this.pastPatches = pastRulesIfAny == null ? null : pastRulesIfAny.patches;
		this.patches = new HashMap<>();
	}
	
	@Override
	public boolean addRule(ArmrPatch patch)
	{
		Patch patchInfo = new PatchInfo(this.logger, patch);
		
		// Patches are grouped by the class of their function, keyed by member.
		
		if (!patchInfo.hasJavaCodeBlock())
		{
			// Rejection happens before any class group is created, so a failed rule leaves no
			// empty group.
			logger.logRuleLoadFailure(patchInfo.getArmrPatchRef(), "patch does not have a Java code block",
					CefSeverity.LOW);
			return false;
		}
		final String fullFunctionName = patch.getFunction().getFunctionName().toString();
		int classNameEnd = fullFunctionName.indexOf('.');
		int descriptorStart = fullFunctionName.indexOf('(');
		// Example: "pkg/Foo.bar(I)V" gives class "pkg/Foo", method "bar" and descriptor "(I)V". A
		// name missing '.' or '(' is refused.
		if (classNameEnd < 0 || descriptorStart < 0)
		{
			throw new IllegalArgumentException("Invalid function '" + fullFunctionName + "'");
		}
		final String theClassName = fullFunctionName.substring(0, classNameEnd);
		// The group for a class is created the first time one of its rules arrives.
		ClassPatchAccessor classPatches = patches.get(theClassName);
		if (classPatches == null)
		{
			classPatches = new ClassPatchAccessor(theClassName);
			patches.put(theClassName, classPatches);
		}
		final String theMethodName = fullFunctionName.substring(classNameEnd+1, descriptorStart);
		final String theMethodDescriptor = fullFunctionName.substring(descriptorStart, fullFunctionName.length());
		MemberInfo info = new MemberInfo(theMethodName, theMethodDescriptor);
		classPatches.putPatch(info, patchInfo);
		return true;
	}
	
	private static void logPatchEvent(Map<String, ClassPatchAccessor> patches, CefEventType type)
	{
		if (patches != null && !patches.isEmpty())
		{
			for (ClassPatchAccessor classPatches : patches.values())
			{
				for (Patch p : classPatches.getAllPatches())
				{
					p.logEvent(type);
				}
			}
		}
	}

	@Override
	public boolean isEmpty()
	{
		return patches.isEmpty();
	}

	@Override
	public ArmrRuleType getRuleType()
	{
		return ArmrRuleType.PATCH;
	}
	
	private static String
		decodeName(Class<?> cls)
	{
		// Class.getName uses dots, so they are swapped for '/' before decoding to match the map's
		// keys.
		return NSLRSupport.decodeName(cls.getName().replace('.', '/'));
	}
	
	private void
		addClassesToRedefineGroup(Map<String, ClassPatchAccessor> accessor, HashSet<Class> redefineGroups, Class [] array)
	{
		for (Class c : array)
		{
			// Null entries in the loaded-class array are skipped.
			if (c == null)
			{
				continue;
			}
			
			String nslrClassName = decodeName(c);
			// A null map adds nothing.
			if (accessor != null && accessor.containsKey(nslrClassName))
			{
				redefineGroups.add(c);
			}
		}
	}

	@Override
	public boolean commit()
	{
		int patchesNbr = 0;
		for (ClassPatchAccessor p : patches.values())
		{
			patchesNbr += p.totalPatches();
			p.lockForModification(); // At this point, we consider this accessor "complete",
			// no more patches to add onto the accessor.
		}
		// Receives the total number of patches across all class groups.
		CodeBlockTrampoline.updateTimestamp(patchesNbr);
		
		// Unloads of the old set are logged before loads of the new one.
		logPatchEvent(this.pastPatches, CefEventType.UNLOAD_RULE);
		logPatchEvent(this.patches, CefEventType.LOAD_RULE);
		if (!Environment.getEnvironment().isBooted())
		{
			// Before boot there are no loaded classes to redefine.
			return true;
		}
		
		// Sized from both maps' class counts plus a margin of 10.
		HashSet<Class> classesToRedefine = new HashSet<Class>(10 + (this.pastPatches != null ? this.pastPatches.size() : 0) +
					(this.patches != null ? this.patches.size() : 0));
		Class [] allLoadedClasses = Recompiler.getRecompiler().getAllLoadedClasses();
		// Classes from the old set are included so that classes losing their patches are reloaded
		// as well.
		addClassesToRedefineGroup(this.pastPatches, classesToRedefine, allLoadedClasses);
		addClassesToRedefineGroup(this.patches, classesToRedefine, allLoadedClasses);
		
		if (reloadAll(classesToRedefine))
		{
			// The old set is released whether or not reloading succeeds.
			this.pastPatches = null;
			return true;
		}
		
		// Reloading failed, so the new patches are reported as unloaded.
		this.logPatchEvent(this.patches, CefEventType.UNLOAD_RULE);
		this.pastPatches = null;
		return false;
	}
	
	@Override
	public void clear()
	{
		// Reload every loaded class that currently has patches.
		CodeBlockTrampoline.updateTimestamp(0);
		
		HashSet<Class> classesToRemove = new HashSet<Class>(10 + (this.patches != null ? this.patches.size() : 0));
		Class [] allLoadedClasses = Recompiler.getRecompiler().getAllLoadedClasses();
		addClassesToRedefineGroup(this.patches, classesToRemove, allLoadedClasses);
		// The reload result is not checked, and unload events are logged either way.
		reloadAll(classesToRemove);
		this.logPatchEvent(this.patches, CefEventType.UNLOAD_RULE);
	}

	private static boolean reloadAll(Set<Class> classesToRedefine)
	{
		try
		{
			Recompiler.getRecompiler().reloadAll(classesToRedefine);
		}
		catch (Throwable t)
		{
			// Any Throwable from reloading counts as failure and is reported to the self-test when
			// RULES2 is enabled.
			if (BuiltInSelfTest.RULES2.isEnabled())
			{
				BuiltInSelfTest.RULES2.fail(t);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Gets all of the patches that were defined for this class (and only this class)
	 */
	public ClassPatchAccessor
		getPatchesForClass(String className)
	{
		// Sanity checking - make sure only NSLR names are allowed.
		if (BuiltInSelfTest.RULES2.isEnabled() && (className.indexOf('.') >= 0 || NSLRSupport.decodeName(className) != className))
		{
			BuiltInSelfTest.RULES2.fail("Invalid class name '" + className + "' for patch lookup");
		}
		ClassPatchAccessor r;
		
		// An unknown class gets the shared empty accessor rather than null, so callers need no
		// null check.
		if ((r = patches.get(className)) == null)
		{
			return EMPTY_STORAGE;
		}
		return r;
	}
}
