package valvirel.core.armr.patch;

import java.util.LinkedHashSet;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;

/**
 * Tracks which patches of a class were applied and which were suppressed by their occurrences,
 * and logs the patches that were never linked.
 */
public class PatchController
{
	private final ArmrLogger logger;
	private final Set<Patch> activePatches = new LinkedHashSet<>();
	private final Set<Patch> suppressedPatches = new LinkedHashSet<>();
	private PatchOccurrencesController occurrencesController;

	public PatchController(ArmrLogger logger)
	{
		this.logger = logger;
	}

	public void registerOccurrencesController(PatchOccurrencesController controller)
	{
		this.occurrencesController = controller;
		controller.registerController(this);
	}

	public void markApplied(Patch patch)
	{
		activePatches.add(patch);
		suppressedPatches.remove(patch);
	}

	/**
	 * A patch that matched its location after another patch was applied there is suppressed until
	 * it is applied somewhere.
	 */
	public void markSuppressedPatch(Patch patch, boolean applied)
	{
		if (applied && !activePatches.contains(patch))
		{
			suppressedPatches.add(patch);
		}
	}

	public boolean isPatchActive(Patch patch)
	{
		return activePatches.contains(patch);
	}

	/**
	 * With occurrence counting, the occurrences controller logs the patches whose occurrences
	 * were never reached; otherwise the suppressed patches are logged.
	 */
	public void logNonLinkedPatches()
	{
		if (occurrencesController != null)
		{
			occurrencesController.logNonLinkedPatches();
			return;
		}
		for (Patch patch : suppressedPatches)
		{
			if (!activePatches.contains(patch))
			{
				logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "patch location found but not linked");
			}
		}
	}

	public Set<Patch> getActivePatches()
	{
		return activePatches;
	}

	public Set<Patch> getSuppressedPatches()
	{
		return suppressedPatches;
	}
}
