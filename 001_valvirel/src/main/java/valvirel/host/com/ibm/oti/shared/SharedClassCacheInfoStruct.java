/*
 * Holds the eleven properties of one shared class cache as plain mutable values.
 * SharedClassCacheInfoBackend.toStruct fills them through the setters, and callers read them
 * through the matching getters. There is no validation and no derived state: every setter stores
 * its argument as given, and a field that is never set keeps its Java default of null, false or 0.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class SharedClassCacheInfoStruct {
    private String name;
    private boolean isCompatible;
    private boolean isPersistent;
    private int osShmid;
    private int osSemid;
    private long lastDetach;
    /**
     * Despite its name, this field backs getCacheJVMLevel and setCacheJVMLevel, and toStruct fills
     * it from the host's getCacheJVMLevel.
     */
    private int modLevel;
    /**
     * Holds the raw int the host returned for the address mode; nothing here decodes or
     * range-checks it.
     */
    private int addrMode;
    private boolean isCorrupt;
    /**
     * cacheSize and freeBytes are both longs copied from the host, and nothing in this class
     * checks that freeBytes is at most cacheSize.
     */
    private long cacheSize;
    private long freeBytes;

    public String getCacheName() {
        return name;
    }

    public void setCacheName(final String name) {
        this.name = name;
    }

    public boolean isCacheCompatible() {
        return isCompatible;
    }

    public void setIsCacheCompatible(final boolean isCompatible) {
        this.isCompatible = isCompatible;
    }

    public boolean isCachePersistent() {
        return isPersistent;
    }

    public void setIsCachePersistent(final boolean isPersistent) {
        this.isPersistent = isPersistent;
    }

    public int getOSshmid() {
        return osShmid;
    }

    public void setOSshmid(final int osShmid) {
        this.osShmid = osShmid;
    }

    public int getOSsemid() {
        return osSemid;
    }

    public void setOSsemid(final int osSemid) {
        this.osSemid = osSemid;
    }

    public long getLastDetach() {
        return lastDetach;
    }

    public void setLastDetach(final long lastDetach) {
        this.lastDetach = lastDetach;
    }

    public int getCacheJVMLevel() {
        return modLevel;
    }

    public void setCacheJVMLevel(final int modLevel) {
        this.modLevel = modLevel;
    }

    public int getCacheAddressMode() {
        return addrMode;
    }

    public void setCacheAddressMode(final int addrMode) {
        this.addrMode = addrMode;
    }

    public boolean isCacheCorrupt() {
        return isCorrupt;
    }

    public void setIsCacheCorrupt(final boolean isCorrupt) {
        this.isCorrupt = isCorrupt;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(final long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public long getCacheFreeBytes() {
        return freeBytes;
    }

    public void setCacheFreeBytes(final long freeBytes) {
        this.freeBytes = freeBytes;
    }
}
