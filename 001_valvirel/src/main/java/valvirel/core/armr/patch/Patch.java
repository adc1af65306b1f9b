package valvirel.core.armr.patch;

import renlera.api.core.ArmrApp;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;

import java.util.List;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.logging.CefEventType;

/**
 * A loaded patch rule, as the recompiler sees it: where it applies and the code it runs there.
 */
public interface Patch
{
	boolean hasJavaCodeBlock();

	void logEvent(CefEventType type);

	/**
	 * Compiles the patch code for the class loader of the patched class and installs it.
	 */
	CompileResult compile(ClassLoaderReference ref, byte[] original);

	ArmrApp getApp();

	ArmrPatch getArmrPatchRef();

	String getRuleName();

	ArmrPatchType getType();

	/**
	 * The class of the location target (e.g. the called method's class), in internal form.
	 */
	String getClassNameOfLocation();

	boolean matches(ArmrPatchType type);

	boolean matches(ArmrPatchType type, String owner, String name);

	boolean matches(ArmrPatchType type, String owner, String name, String desc);

	boolean matches(ArmrPatchType type, int offset);

	List<String> getChecksums();

	/**
	 * Sorted occurrence numbers; empty when the patch applies at every occurrence.
	 */
	int[] getOccurrences();

	boolean containsOccurrence(int occurrence);

	boolean containsOccurrencesLessThanOrEqualTo(int occurrence);
}
