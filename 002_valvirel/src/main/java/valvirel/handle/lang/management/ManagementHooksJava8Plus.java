/*
 * Gathers every memory manager key from ManagementHooks.Backends.managersToBackends and every
 * memory pool from ManagementHooks.getMemoryPoolMXBeans0 into a single set of platform managed
 * objects.
 */
package valvirel.handle.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.PlatformManagedObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Inaccessible
public final class ManagementHooksJava8Plus {

    public static Set<PlatformManagedObject> getAllAvailableMXBeans0() {
        // The array is sized to the map, so toArray fills it in place rather than allocating
        // another.
        MemoryManagerMXBean[] emptyManagersArray =
                new MemoryManagerMXBean[ManagementHooks.Backends.managersToBackends.size()];
        MemoryManagerMXBean[] managers =
                ManagementHooks.Backends.managersToBackends.keySet()
                        .toArray(emptyManagersArray);
        List<PlatformManagedObject> allPlatformManagedObjectList =
                new ArrayList<PlatformManagedObject>(managers.length);
        for(MemoryManagerMXBean manager : managers) {
            allPlatformManagedObjectList.add(manager);
        }
        // Both arguments are passed as null; the pools are whatever that method returns for such a
        // call.
        List<MemoryPoolMXBean> backedMemoryPoolsArray =
                ManagementHooks.getMemoryPoolMXBeans0(null, null);
        for(MemoryPoolMXBean memoryPool : backedMemoryPoolsArray) {
            allPlatformManagedObjectList.add(memoryPool);
        }
        // Copying into a HashSet removes duplicates, so an object listed as both manager and pool
        // appears once, and list order is lost.
        return new HashSet<PlatformManagedObject>(allPlatformManagedObjectList);
    }
}
