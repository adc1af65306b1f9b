/*
 * Holds a patch location, made of a patch type, a parameter object and a list of occurrences, with
 * all fields final. The constructor computes the hash code and the string form once, and the
 * getters, hashCode and toString return those stored values. equals compares the same three fields
 * that feed the hash.
 */
package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.utils.ObjectUtils;

/**
 * This class implements {@link ArmrLocation}.
 */
class ArmrLocationImpl extends ArmrLocation {
    private final ArmrPatchType type;
    private final ArmrObject parameter;
    private final ArmrList occurrences;
    private final int hashCode;
    private final String toStringValue;

    ArmrLocationImpl(final ArmrPatchType type, final ArmrObject parameter, final ArmrList occurrences) {
        this.type = type;
        this.parameter = parameter;
        // A null list becomes ArmrList.EMPTY, so the hash, equals and isEmpty checks never see
        // null, and locations built with null or EMPTY compare equal.
        this.occurrences = occurrences != null ? occurrences : ArmrList.EMPTY;
        this.hashCode = ObjectUtils.hash(type, parameter, this.occurrences);
        // This must run after every field is assigned, because createStringRepresentation reads
        // type, parameter and occurrences.
        this.toStringValue = createStringRepresentation();
    }

    @Override
    public ArmrObject getTarget() {
        return parameter;
    }

    @Override
    public ArmrPatchType getType() {
        return type;
    }

    @Override
    public ArmrList getOccurrences() {
        return occurrences;
    }

    @Override
    public String toString() {
        return toStringValue;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        // Only ArmrLocationImpl instances can be equal, not other ArmrLocation subclasses.
        if (!(other instanceof ArmrLocationImpl)) {
            return false;
        }

        final ArmrLocationImpl otherLocationImpl = (ArmrLocationImpl) other;
        return ObjectUtils.equals(this.type, otherLocationImpl.type)
                && ObjectUtils.equals(this.parameter, otherLocationImpl.parameter)
                && ObjectUtils.equals(this.occurrences, otherLocationImpl.occurrences);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    private String createStringRepresentation() {
        final StringBuilder builder = new StringBuilder(type.toString().toLowerCase()).append('(');
        // ENTRY and EXIT give only the lowercased type with empty parentheses, for example
        // "entry()". ERROR shows the first string in the parameter and never shows occurrences.
        // LINE and INSTRUCTION show the first integer. Every other type shows the first string,
        // and occurrences are added only when the list is non-empty.
        switch (type) {
            case ENTRY:
            case EXIT:
                break;
            case ERROR:
                builder.append(ArmrInterpreterUtils.findFirstArmrString(parameter).formatted());
                break;
            case LINE:
            case INSTRUCTION:
                builder.append(ArmrInterpreterUtils.findFirstArmrInteger(parameter));
                if (!occurrences.isEmpty()) {
                    builder.append(", ").append(ArmrPatchConstants.OCCURRENCES_KEY).append(": ").append(occurrences);
                }
                break;
            default:
                builder.append(ArmrInterpreterUtils.findFirstArmrString(parameter).formatted());
                if (!occurrences.isEmpty()) {
                    builder.append(", ").append(ArmrPatchConstants.OCCURRENCES_KEY).append(": ").append(occurrences);
                }
        }

        return builder.append(')').toString();
    }
}
