package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.utils.TagAccess;

/**
 * One link in an object's chain of tags, handed to hooks as their first argument. Each link is
 * owned by one TagAccess (accessType) and holds that accessor's reference and primitive value.
 * TagAccess finds these fields by their types, so each type occurs once.
 */
@Inaccessible
public final class Tag {
    public volatile TagAccess accessType;
    public volatile Tag nextTag;
    public volatile Object reference;
    public long value;
}
