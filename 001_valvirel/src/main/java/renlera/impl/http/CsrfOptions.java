package renlera.impl.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.core.ArmrOptions;
import renlera.impl.core.validation.ArmrConfigMapValidator;

import java.util.Arrays;
import java.util.List;

/**
 * Options of csrf(synchronized-tokens, ...) and csrf(same-origin, ...).
 */
public class CsrfOptions implements ArmrOptions {

    public static final ArmrConstant SYNCHRONIZED_TOKENS = new ArmrConstant("synchronized-tokens");
    public static final ArmrConstant SAME_ORIGIN = new ArmrConstant("same-origin");

    static final ArmrConstant METHOD_KEY = new ArmrConstant("method");
    static final ArmrConstant TOKEN_TYPE_KEY = new ArmrConstant("token-type");
    static final ArmrConstant TOKEN_NAME_KEY = new ArmrConstant("token-name");
    static final ArmrConstant AJAX_KEY = new ArmrConstant("ajax");

    @Override
    public ArmrObject getDefaults(ArmrConstant key) {
        return null;
    }

    @Override
    public ArmrConfigMapValidator.ConfigValueValidator getOptionValidator(ArmrConstant key) {
        if (key.equals(ArmrHttpConstants.EXCLUDE_KEY) || key.equals(ArmrHttpConstants.HOSTS_KEY)) {
            return listOf(ArmrString.class);
        }
        if (key.equals(METHOD_KEY)) {
            return listOf(ArmrConstant.class);
        }
        if (key.equals(TOKEN_NAME_KEY)) {
            return new ArmrConfigMapValidator.ConfigValueValidator() {
                @Override
                public ArmrObject test(ArmrObject obj) {
                    return obj instanceof ArmrString && ((ArmrString) obj).length() > 0 ? obj : null;
                }
            };
        }
        if (key.equals(TOKEN_TYPE_KEY)) {
            return oneOf(new ArmrConstant("shared"), new ArmrConstant("unique"));
        }
        if (key.equals(AJAX_KEY)) {
            return oneOf(new ArmrConstant("validate"), new ArmrConstant("no-validate"));
        }
        return null;
    }

    @Override
    public List<ArmrConstant> getAllConfigsForTarget(ArmrConstant target) {
        if (SAME_ORIGIN.equals(target)) {
            return Arrays.asList(ArmrHttpConstants.HOSTS_KEY, ArmrHttpConstants.EXCLUDE_KEY);
        }
        return Arrays.asList(ArmrHttpConstants.EXCLUDE_KEY, METHOD_KEY, TOKEN_TYPE_KEY, TOKEN_NAME_KEY, AJAX_KEY);
    }

    private static ArmrConfigMapValidator.ConfigValueValidator listOf(final Class<? extends ArmrObject> type) {
        return new ArmrConfigMapValidator.ConfigValueValidator() {
            @Override
            public ArmrObject test(ArmrObject obj) {
                if (!(obj instanceof ArmrList)) {
                    return null;
                }
                for (ArmrObject entry : ((ArmrList) obj).getArmrObjects()) {
                    if (!type.isInstance(entry)) {
                        return null;
                    }
                }
                return obj;
            }
        };
    }

    private static ArmrConfigMapValidator.ConfigValueValidator oneOf(final ArmrConstant... values) {
        return new ArmrConfigMapValidator.ConfigValueValidator() {
            @Override
            public ArmrObject test(ArmrObject obj) {
                return Arrays.asList(values).contains(obj) ? obj : null;
            }
        };
    }
}
