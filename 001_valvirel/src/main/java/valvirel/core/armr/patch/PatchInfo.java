/*
 * Turns one ARMR patch rule into a Patch that can be matched against code locations and compiled.
 * The constructor reads the rule's checksums, its occurrence list sorted ascending, and its
 * location type and target. It splits the target into class, member and descriptor according to
 * the type, and keeps the code block only when its language is Java. The matches overloads answer
 * only for their own family of location types. compile installs the compiled Java body behind a
 * fresh trampoline key and logs the load event first. Equality follows the wrapped rule alone.
 */
package valvirel.core.armr.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.logging.CefEventType;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public final class PatchInfo implements Patch
{
	private final ArmrPatch patchRule;
	private final String ruleName;
	
	private final ArmrPatchType type;
	private CodeBlock javaCodeBlock;
	private String className;
	private String methodName;
	private String desc;
	/**
	 * Stays -1 unless the location type is INSTRUCTION or LINE.
	 */
	private int offset = -1;
	
	/**
	 * Each flag lets logEvent report a load or unload at most once for this instance; logEvent is
	 * synchronized because it reads and sets them.
	 */
	private boolean loadedEventLogged;
	private boolean unloadedEventLogged;
	
	private final List<String> checksums;
	/**
	 * Kept sorted ascending so containsOccurrence can binary-search and occurrences[0] is the
	 * smallest value.
	 */
	private final int[] occurrences;
	
	private final int hashCode;
	
	private final ArmrLogger logger;

	public PatchInfo(ArmrLogger logger, ArmrPatch patchRule)
	{
		this.logger = logger;
		this.patchRule = patchRule;
		this.ruleName = patchRule.getRuleName().toString();
		this.checksums = fetchChecksums(patchRule);
		ArmrLocation patchLocation = patchRule.getLocation();
		this.occurrences = fetchSortedOccurences(patchLocation);
		this.type = patchLocation.getType();
		switch (type)
		{
			case CALL:
			case CALLRETURN:
			case CALLSITE:
			{
				// Example: target "pkg/Foo.bar(I)V" gives className "pkg/Foo", methodName "bar",
				// desc "(I)V". The class part ends at the first '.', so class names must use '/'
				// separators. A target without '.' or '(' makes substring throw
				// StringIndexOutOfBoundsException.
				String target = ArmrInterpreterUtils.findFirstArmrString(patchLocation.getTarget()).toString();
				int mainDelimiter = target.indexOf('.');
				className = target.substring(0, mainDelimiter);
				int argumentDelimiter = target.indexOf('(');
				methodName = target.substring(mainDelimiter + 1, argumentDelimiter);
				desc = target.substring(argumentDelimiter);
				break;
			}
			// These types carry no target data, so only the type is used when matching.
			case EXIT:
			case ENTRY:
				break;
			case INSTRUCTION:
			case LINE:
				offset = ArmrInterpreterUtils.findFirstArmrInteger(patchLocation.getTarget()).toInt();
				break;
			case ERROR:
				className = ArmrInterpreterUtils.findFirstArmrString(patchLocation.getTarget()).toString();
				break;
			case READ:
			case READSITE:
			case READRETURN:
			case WRITE:
			case WRITESITE:
			case WRITERETURN:
			{
				// Example: "pkg/Foo.count" gives className "pkg/Foo" and methodName "count". desc
				// stays null, which matchSignature later compares against the null it is passed.
				String target = ArmrInterpreterUtils.findFirstArmrString(patchLocation.getTarget()).toString();
				int mainDelimiter = target.indexOf('.');
				className = target.substring(0, mainDelimiter);
				methodName = target.substring(mainDelimiter + 1);
				break;
			}
			// Any other location type makes construction fail, so no PatchInfo exists for it.
			default:
				throw new IllegalArgumentException("Invalid event type for ARMR patch rule: " + patchRule);
		}
		// A block in a language other than Java is dropped, which leaves hasJavaCodeBlock false.
		CodeBlock patchCodeBlk = fetchCodeBlock(patchRule.getCode());
		saveJavaCodeBlock(patchCodeBlk);
		// Computed once. It mixes the app name with the rule, while equals compares only the rule.
		this.hashCode = ObjectsUtils.hash(patchRule.getApp().getAppName(), patchRule);
	}
	
	private static CodeBlock fetchCodeBlock(ArmrCode code)
	{
		// A code object without imports produces an empty imports array rather than null.
		List<String> imports = new ArrayList<>();
		if (code.getImports() != null)
		{
			for(ArmrObject importCode : code.getImports().getArmrObjects())
			{
				imports.add(importCode.toString());
			}
		}
		
		return new CodeBlock(code.getLanguage().toString(), imports.toArray(new String[imports.size()]),
													code.getSourceCode().toString());
	}

	private int[] fetchSortedOccurences(ArmrLocation patchLocation)
	{
		// A null location or an empty occurrence list yields an empty array, meaning "no
		// restriction" to containsOccurrence. Example: occurrences 3, 1, 2 are stored as [1, 2,
		// 3].
		if (patchLocation != null && !patchLocation.getOccurrences().isEmpty())
		{
			ArmrObject[] objs = patchLocation.getOccurrences().getArmrObjects();
			int[] ints = new int[objs.length];
			for (int i = 0; i < objs.length; i++)
			{
				ints[i] = ArmrInterpreterUtils.findFirstArmrInteger(objs[i]).toInt();
			}
			Arrays.sort(ints);
			return ints;
		}
		return new int [] {};
	}

	private static List<String> fetchChecksums(ArmrPatch patchRule)
	{
		ArmrList checksumsAsList = patchRule.getFunction().getChecksums();
		// With no checksums, the result is an empty immutable list, which is what NO_CHECKSUMS
		// tests for.
		if (checksumsAsList != null && !checksumsAsList.isEmpty())
		{
			List<String> checkSums = new ArrayList<>();
			for (ArmrObject obj : checksumsAsList.getArmrObjects())
			{
				checkSums.add(ArmrInterpreterUtils.findFirstArmrString(obj).toString());
			}	
			return checkSums;
		}
		return Collections.emptyList();
	}

	private void saveJavaCodeBlock(CodeBlock patchCodeBlk)
	{
		if (patchCodeBlk != null)
		{
			// The language name is compared case-insensitively, so "Java" and "JAVA" are accepted
			// too.
			if (patchCodeBlk.getLanguage().equalsIgnoreCase("java"))
			{
				this.javaCodeBlock = patchCodeBlk;
			}
		}
	}

	@Override
	public String toString()
	{
		return "PatchInfo[" + locationToString() + '@' + patchRule.getFunction().getFunctionName() + ']';
	}
	
	private String locationToString()
	{
		StringBuilder sb = new StringBuilder();
		// Example results: "CALL:pkg/Foo.bar(I)V", "READ:pkg/Foo.count", "LINE:42", "ENTRY".
		sb.append(type);
		if (className != null)
		{
			sb.append(':').append(className);
			if (methodName != null)
			{
				sb.append('.').append(methodName);
			}
			if (desc != null)
			{
				sb.append(desc); // desc already includes the next '(' character.
			}
		}
		else if (type == ArmrPatchType.INSTRUCTION || type == ArmrPatchType.LINE)
		{
			sb.append(':').append(offset);
		}
		return sb.toString();
	}

	@Override
	public boolean hasJavaCodeBlock() 
	{
		return this.javaCodeBlock != null;
	}

	@Override
	public synchronized void logEvent(CefEventType type)
	{
		// A repeated event, or any type other than LOAD_RULE and UNLOAD_RULE, falls through to the
		// warning.
		if (!this.loadedEventLogged && type == CefEventType.LOAD_RULE)
		{
			this.logger.logRuleLoad(this.patchRule);
			this.loadedEventLogged = true;
		}
		else if (!this.unloadedEventLogged && type == CefEventType.UNLOAD_RULE)
		{
			this.logger.logRuleUnload(this.patchRule);
			this.unloadedEventLogged = true;
		}
		else
		{
			VMLog.warn("Unsupported event state " + type.getName() +
					", loadedEventLogged: " + this.loadedEventLogged + ", unloadedEventLogged: " + this.unloadedEventLogged);
		}
	}

	@Override
	public CompileResult compile(ClassLoaderReference ref, byte[] original)
	{
		// Without a Java block, nothing is logged and no key is consumed.
		if (!this.hasJavaCodeBlock())
		{
			return CompileResult.FAILED;
		}
		
		// The load event is logged before compiling, so it is recorded even if compilation or
		// installation then fails.
		logEvent(CefEventType.LOAD_RULE);
		CodeImpl code = this.javaCodeBlock.compile(this.logger, this.patchRule, ref,
										patchRule.getFunction().getFunctionName().toString(), original);
		final long patchKey;
		if (code == null)
		{
			return CompileResult.FAILED;
		}
		
		// The compiled code receives its rule and logger before it is installed.
		code.patchRule = this.patchRule;
		code.logger = this.logger;
		
		// A new key is drawn for each successful compile.
		patchKey = CodeBlockTrampoline.nextPatchKey();
		
		// Install the compiled body under a fresh patch key.
		Throwable error = CodeBlockTrampoline.installTrampoline(patchKey, code);
		// installTrampoline reports failure by returning the Throwable rather than throwing it.
		if (error != null)
		{
			VMLog.error(LogCategory.RECOMPILER, "Compilation failed or failed to install trampoline", error);
			return CompileResult.FAILED;
		}
		return new CompileResult(patchKey);
	}

	@Override
	public ArmrApp getApp()
	{
		return patchRule.getApp();
	}

	@Override
	public ArmrPatch getArmrPatchRef()
	{
		return patchRule;
	}
	
	@Override
	public String getRuleName()
	{
		return this.ruleName;
	}

	@Override
	public ArmrPatchType getType()
	{
		return type;
	}

	@Override
	public String getClassNameOfLocation()
	{
		return className;
	}

	@Override
	public boolean matches(ArmrPatchType type)
	{
		// Only ENTRY and EXIT patches answer this form; every other patch returns false.
		switch (this.type)
		{
			case ENTRY:
			case EXIT:
				return this.type == type;
		}
		return false;
	}

	@Override
	public boolean matches(ArmrPatchType type, String owner, String name)
	{
		switch (this.type)
		{
			case READ:
			case READRETURN:
			case READSITE:
			case WRITE:
			case WRITERETURN:
			case WRITESITE:
				// Field-access patches compare a null descriptor, matching the null desc their
				// constructor leaves.
				return matchSignature(type, owner, name, null);
		}
		return false;
	}

	@Override
	public boolean matches(ArmrPatchType type, String owner, String name, String desc)
	{
		switch (this.type)
		{
			case CALL:
			case CALLRETURN:
			case CALLSITE:
				return matchSignature(type, owner, name, desc);
		}
		return false;
	}
	
	private boolean matchSignature(ArmrPatchType type, String owner, String name,
			String desc)
	{
		// The type must match exactly, so a CALL patch does not match a CALLSITE query with the
		// same signature.
		if (this.type == type)
		{
			return ObjectsUtils.equals(this.className, owner)
					&& ObjectsUtils.equals(this.methodName, name)
					&& ObjectsUtils.equals(this.desc, desc);
		}
		return false;
	}

	@Override
	public boolean matches(ArmrPatchType type, int offset)
	{
		switch (this.type)
		{
			case INSTRUCTION:
			case LINE:
				// Example: a LINE patch with offset 42 matches (LINE, 42) but not (INSTRUCTION,
				// 42).
				return this.type == type && this.offset == offset;
		}
		return false;
	}
	
	@Override
	public List<String> getChecksums()
	{
		return this.checksums;
	}
	
	@Override
	public int[] getOccurrences()
	{
		return this.occurrences;
	}

	@Override
	public int hashCode()
	{
		return this.hashCode;
	}

	@Override
	public boolean equals(Object otherObj)
	{
		if (!(otherObj instanceof PatchInfo))
		{
			return false;
		}
		else
		{
			PatchInfo otherPatch = (PatchInfo) otherObj;
			// Two PatchInfo objects wrapping equal rules are equal even though their parsed fields
			// are separate copies.
			return ObjectsUtils.equals(this.patchRule, otherPatch.patchRule);
		}
	}

	@Override
	public boolean containsOccurrence(int occurrence)
	{
		// An empty list places no limit, so every occurrence is accepted.
		if (occurrences.length == 0)
		{
			return true;
		}
		
		// Example: with [2, 5], 5 gives true and 3 gives false.
		return Arrays.binarySearch(occurrences, occurrence) >= 0;
	}

	@Override
	public boolean containsOccurrencesLessThanOrEqualTo(int occurrence)
	{
		if (occurrences.length == 0)
		{
			return false;
		}
		
		// occurrences[0] is the minimum, so with [2, 5] an argument of 1 gives false and 2 gives
		// true. An empty list gives false.
		return occurrences[0] <= occurrence;
	}
}
