package renlera.impl.patch.validation.signatures;

import renlera.api.patch.ArmrPatchType;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.regex.Pattern;

/**
 * Checks the Java targets of patch rules, written with internal class names:
 * "pkg/Cls.method(I)V" for methods, "pkg/Cls.field" for fields.
 */
public final class SignatureValidatorFactory {

    private static final String CLASS = "[\\w$]+(/[\\w$]+)*";
    private static final String TYPE = "\\[*([BCDFIJSZ]|L" + CLASS + ";)";
    private static final Pattern METHOD = Pattern.compile(CLASS + "\\.([\\w$]+|<init>|<clinit>)\\((" + TYPE + ")*\\)(" + TYPE + "|V)");
    private static final Pattern FIELD = Pattern.compile(CLASS + "\\.[\\w$]+");

    /**
     * Checks one signature.
     */
    public interface SignatureValidator {
        void validate() throws InvalidArmrRuleException;
    }

    private SignatureValidatorFactory() {
    }

    /**
     * Method signatures for call locations, field names for read and write locations; other
     * locations have no Java signature to check.
     */
    public static SignatureValidator createSignatureValidator(final String signature, final ArmrPatchType type) {
        final Pattern pattern;
        switch (type) {
            case CALL:
            case CALLSITE:
            case CALLRETURN:
                pattern = METHOD;
                break;
            case READ:
            case READSITE:
            case READRETURN:
            case WRITE:
            case WRITESITE:
            case WRITERETURN:
                pattern = FIELD;
                break;
            default:
                pattern = null;
        }
        return new SignatureValidator() {
            @Override
            public void validate() throws InvalidArmrRuleException {
                if (pattern != null && (signature == null || !pattern.matcher(signature).matches())) {
                    throw new InvalidArmrRuleException("invalid Java signature for \"" + type.getName() + "\": " + signature);
                }
            }
        };
    }
}
