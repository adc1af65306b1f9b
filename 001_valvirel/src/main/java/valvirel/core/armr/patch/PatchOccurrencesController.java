/*
 * Counts how often each patch that has occurrence limits has been seen, and decides whether the
 * current sighting is one the patch asks for. Counters are created only in the constructor, for
 * patches that pass HAS_OCCURRENCES. seenPatch increments a counter, and matchesOccurrence checks
 * the current count against the patch's occurrence list. Patches without occurrences never touch
 * the counters. logNonLinkedPatches needs registerController to have been called first.
 */
package valvirel.core.armr.patch;

import sylara.misc.VMLog;

import java.util.Arrays;
import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;

public class PatchOccurrencesController implements OccurrenceCounter 
{
	private PatchController patchController;

	/**
	 * Needed only by logNonLinkedPatches, which asks the controller which patches are active.
	 */
	public void registerController(PatchController patchController)
	{
		this.patchController = patchController;
	}
	
	private class Counter
	{
		private int count = 0;
		
		public void increment()
		{
			this.count++;
		}
		
		public int getCount()
		{
			return this.count;
		}
	}
	
	/**
	 * Keyed by Patch, so lookups depend on the patch's equals and hashCode.
	 */
	private final HashMap<Patch, Counter> occurrenceCounters;
	private final ArmrLogger logger;
	
	public PatchOccurrencesController(ClassPatchAccessor allPatchesInApp, ArmrLogger logger)
	{
		// A null key is enough here because HAS_OCCURRENCES ignores the key.
		PatchOccurrencesMatcher matcher = new PatchOccurrencesMatcher(null);
		this.occurrenceCounters = new HashMap<>();
		this.logger = logger;
		// Initialize a counter for every patch that has occurrences.
		
		matcher.withAnyOf(PatchOccurrencesMatcher.HAS_OCCURRENCES);
		
		for (Patch p : allPatchesInApp.filter(matcher).getAllPatches())
		{
			occurrenceCounters.put(p, new Counter());
		}
	}
	
	@Override
	public void seenPatch(Patch patch)
	{
		// Unrestricted patches have no counter, so there is nothing to count.
		if (patch.getOccurrences().length == 0)
		{
			return;
		}
		Counter counter = occurrenceCounters.get(patch);
		if (counter == null)
		{
			VMLog.__assert(false, "Should not happen!! how come patch " + patch + " is not registered with the counters??");
			return;
		}
		
		counter.increment();
	}
	
	@Override
	public boolean matchesOccurrence(Patch patch)
	{
		if (patch.getOccurrences().length == 0)
		{
			return true;
		}
		
		Counter counter = occurrenceCounters.get(patch);
		if (counter == null)
		{
			VMLog.__assert(false, "Should not happen!! how come patch " + patch + " is not registered with the counters??");
			// As a fall-back, just let it go through as we can't provide the expected result.
			return true;
		}
		
		// Example: with occurrences [2, 5], a count of 2 or 5 matches and a count of 3 does not.
		final int count = counter.getCount();
		return patch.containsOccurrence(count);
	}

	public void logNonLinkedPatches()
	{
		if (this.patchController == null)
		{
			VMLog.__assert(false, "Bad developer!! you need to register a patch controller for this to work properly");
			return;
		}
		for (Patch p : this.occurrenceCounters.keySet())
		{
			// Active patches are skipped because they have already been linked.
			if (this.patchController.isPatchActive(p))
			{
				continue;
			}
			Counter c = this.occurrenceCounters.get(p);
			// Inactive patches still within bounds may yet be linked; only report those whose
			// occurrences can no longer be reached.
			if (!p.containsOccurrencesLessThanOrEqualTo(c.getCount()))
			{
				// Example: occurrences [4] with a final count of 3 gives 4 <= 3 false, so the rule
				// is reported as skipped.
				this.logger.logRuleLinkSkipped(p.getArmrPatchRef(), "occurrences "
						+ Arrays.toString(p.getOccurrences()) + " exceed the maximum occurrence count " + c.getCount());
			}
		}
	}
	
	public boolean isPatchOutOfCounterBounds(Patch p)
	{
		Counter c = this.occurrenceCounters.get(p);
		if (c == null)
		{
			VMLog.__assert(false, "Shouldn't be here - patch does not have a counter?? Who is calling this?");
			return false;
		}
		// True when even the smallest requested occurrence is above the current count.
		return !p.containsOccurrencesLessThanOrEqualTo(c.getCount());
	}
}
