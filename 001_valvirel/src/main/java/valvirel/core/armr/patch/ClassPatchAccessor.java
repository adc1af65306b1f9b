/*
 * Collects the patches that apply to one class, grouped by member, with flags for whether any
 * patch carries checksums or occurrences. Patches are added with putPatch, then
 * lockForModification freezes the member lists, the map and the set. filter builds a new, already
 * frozen accessor holding only the patches a matcher accepts.
 */
package valvirel.core.armr.patch;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.recompiler.MemberInfo;

/**
 * Records all patches for one class.
 */
@Inaccessible
public final class ClassPatchAccessor  {
	private final String className;
	/**
	 * Patches per member in insertion order; null in the no-argument instance.
	 */
	private Map<MemberInfo,List<Patch>> memberPatches;
    /**
     * The same patches without grouping; a patch added under two members is counted once here, so
     * totalPatches counts distinct patches.
     */
    private Set<Patch> allPatches;
    private boolean hasChecksum=false;
    private boolean hasOccurrences=false;

	public ClassPatchAccessor() {
		// Empty accessor: the set is an immutable empty set and memberPatches stays null.
		className = null;
        allPatches= Collections.emptySet();
    }

	public ClassPatchAccessor(String className) {
		// Stored in slash form, so "a.b.C" becomes "a/b/C".
		this.className=className.replace('.','/');
        this.memberPatches = new HashMap<MemberInfo,List<Patch>>();
        this.allPatches = new HashSet<Patch>();
    }

    public void putPatch(MemberInfo m, Patch patch) {
        List<Patch> patches=memberPatches.get(m);
        if (patches == null) {
            patches=new ArrayList<Patch>();
            memberPatches.put(m,patches);
        }
        patches.add(patch);
        allPatches.add(patch);
        if (!patch.getChecksums().isEmpty())
            hasChecksum=true;
        if (patch.getOccurrences().length != 0)
            hasOccurrences=true;
    }

    public int totalPatches() {
        return allPatches.size();
    }

    public Set<Patch> getAllPatches() {
        // Before locking the set is a HashSet and is handed out as a read-only view; after locking
        // it is already unmodifiable and returned as is.
        return (allPatches instanceof HashSet) ? Collections.unmodifiableSet(allPatches) : allPatches;
    }

    public boolean isEmpty() {
        return allPatches.isEmpty();
    }

	public List<Patch> getPatchesForMember(MemberInfo m) {
        return memberPatches.get(m);
	}

    public boolean hasChecksum() {
        return hasChecksum;
    }

    public boolean hasOccurrences() {
        return hasOccurrences;
    }

    public String toString() {
        return "ClassPatchInfo["+className+":"+memberPatches+"]";
    }

    public void lockForModification() {
        // Replacing the value of an existing key is not a structural change to a HashMap, so the
        // put inside this key iteration keeps the iterator valid.
        for(MemberInfo m:memberPatches.keySet()) {
            List<Patch> list = memberPatches.get(m);
            list=Collections.unmodifiableList(list);
            memberPatches.put(m, list);
        }
        memberPatches = Collections.unmodifiableMap(memberPatches);
        allPatches=Collections.unmodifiableSet(allPatches);
    }

    public ClassPatchAccessor filter(PatchMatcher<?> matcher) {
        // The copy is filled through putPatch, so its checksum and occurrence flags reflect only
        // the matching patches.
        ClassPatchAccessor copy=new ClassPatchAccessor(className);
        for(MemberInfo m:memberPatches.keySet())
            for(Patch patch:memberPatches.get(m))
                if (matcher.matches(patch))
                    copy.putPatch(m,patch);
        copy.lockForModification();
        return copy;
    }
}
