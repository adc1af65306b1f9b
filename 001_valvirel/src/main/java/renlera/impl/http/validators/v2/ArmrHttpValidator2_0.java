package renlera.impl.http.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrConfigMapValidator;
import renlera.impl.core.validation.ArmrInputValidator;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.http.ArmrHttpRuleBuilder;
import renlera.impl.http.CsrfOptions;
import renlera.impl.http.OpenRedirectOptions;
import renlera.impl.http.validation.ArmrHttpActionValidator;
import renlera.impl.http.validation.ArmrHttpInputValidationValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validator for ARMR 2.0 http rules:
 * <pre>
 * http("name"):
 *   request(paths: ["/search"])        # optional, every URI when absent
 *   input(http)                        # optional data inputs
 *   xss(policy: strict)                # one feature: xss, csrf, open-redirect, authenticate,
 *                                      # validate or injection; none for a set-header action
 *   protect(message: "...", severity: High)
 * endhttp
 * </pre>
 */
public class ArmrHttpValidator2_0 implements Validatable {

    private static final List<ArmrConstant> FEATURE_KEYS = Arrays.asList(
            ArmrHttpConstants.XSS_KEY, ArmrHttpConstants.CSRF_KEY, ArmrHttpConstants.OPEN_REDIRECT_KEY,
            ArmrHttpConstants.AUTHENTICATE_KEY, ArmrHttpConstants.VALIDATE_KEY, ArmrHttpConstants.INJECTION_KEY);

    protected final ArmrHttpRuleBuilder builder = new ArmrHttpRuleBuilder();
    protected final Map<String, ArmrObject> visitorSymbolTable;

    private final TargetOSValidator targetOSValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final ArmrInputValidator inputValidator;
    private final ArmrHttpActionValidator actionValidator;

    public ArmrHttpValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        ArmrObject ruleObject = visitorSymbolTable.get(ArmrHttpConstants.HTTP_KEY.toString());
        targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.HTTP);
        ruleNameValidator = new RuleNameValidator(ruleObject);
        inputValidator = new ArmrInputValidator(visitorSymbolTable);
        actionValidator = new ArmrHttpActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrHttpRuleBuilder validate() throws InvalidArmrRuleException {
        structureValidator.feedValidators(new FirstClassRuleObjectValidator() {
            @Override
            public List<ArmrConstant> allowedKeys() {
                List<ArmrConstant> keys = new java.util.ArrayList<>(FEATURE_KEYS);
                keys.add(ArmrHttpConstants.REQUEST_KEY);
                return keys;
            }
        }, inputValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();

        ArmrAction action = actionValidator.validateArmrAction();
        builder.addRuleName(ruleNameValidator.validateRuleName())
                .addUriValues(validateUris())
                .addDataInputs(inputValidator.validateDataInputs())
                .addAction(action)
                .addTargetOSList(targetOSValidator.validateTargetOSList());
        validateFeature(action);
        return builder;
    }

    private ArmrList validateUris() throws InvalidArmrRuleException {
        ArmrObject request = visitorSymbolTable.get(ArmrHttpConstants.REQUEST_KEY.toString());
        if (request == null) {
            return ArmrList.EMPTY;
        }
        ArmrObject paths = ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.PATHS_KEY, request);
        if (!(paths instanceof ArmrList)) {
            throw new InvalidArmrRuleException("\"" + ArmrHttpConstants.REQUEST_KEY + "\" requires \""
                    + ArmrHttpConstants.PATHS_KEY + "\" as a list of strings");
        }
        for (ArmrObject path : ((ArmrList) paths).getArmrObjects()) {
            if (!(path instanceof ArmrString)) {
                throw new InvalidArmrRuleException("\"" + ArmrHttpConstants.PATHS_KEY + "\" entries must be strings");
            }
        }
        return (ArmrList) paths;
    }

    private void validateFeature(ArmrAction action) throws InvalidArmrRuleException {
        ArmrConstant featureKey = null;
        for (ArmrConstant key : FEATURE_KEYS) {
            if (visitorSymbolTable.containsKey(key.toString())) {
                if (featureKey != null) {
                    throw new InvalidArmrRuleException("http rule must declare only one of " + FEATURE_KEYS);
                }
                featureKey = key;
            }
        }
        boolean setsHeaders = action instanceof ArmrActionWithAttribute
                && ((ArmrActionWithAttribute) action).getAttribute() == ArmrActionAttribute.SET_HEADER;
        if (setsHeaders) {
            if (featureKey != null) {
                throw new InvalidArmrRuleException("an http rule that sets headers cannot declare \"" + featureKey + "\"");
            }
            builder.addSecurityFeature(ArmrHttpFeaturePattern.SET_HEADERS);
            return;
        }
        if (featureKey == null) {
            throw new InvalidArmrRuleException("http rule must declare one of " + FEATURE_KEYS);
        }
        ArmrObject[] entries = ((ArmrList) visitorSymbolTable.get(featureKey.toString())).getArmrObjects();
        if (featureKey.equals(ArmrHttpConstants.XSS_KEY)) {
            for (ArmrObject entry : entries) {
                if (!(entry instanceof ArmrNamedValue)) {
                    throw new InvalidArmrRuleException("\"" + featureKey + "\" options must be named values");
                }
            }
            builder.addSecurityFeature(ArmrHttpFeaturePattern.XSS).addConfigMap(new ArmrList(entries));
        } else if (featureKey.equals(ArmrHttpConstants.CSRF_KEY)) {
            if (entries.length == 0 || !(CsrfOptions.SYNCHRONIZED_TOKENS.equals(entries[0]) || CsrfOptions.SAME_ORIGIN.equals(entries[0]))) {
                throw new InvalidArmrRuleException("\"" + featureKey + "\" must start with \"" + CsrfOptions.SYNCHRONIZED_TOKENS
                        + "\" or \"" + CsrfOptions.SAME_ORIGIN + "\"");
            }
            ArmrConstant algorithm = (ArmrConstant) entries[0];
            builder.addSecurityFeature(ArmrHttpFeaturePattern.CSRF).addCsrfAlgorithm(algorithm)
                    .addConfigMap(new ArmrConfigMapValidator(new CsrfOptions())
                            .validateConfigMap(algorithm, Arrays.copyOfRange(entries, 1, entries.length)));
        } else if (featureKey.equals(ArmrHttpConstants.OPEN_REDIRECT_KEY)) {
            builder.addSecurityFeature(ArmrHttpFeaturePattern.OPEN_REDIRECT)
                    .addConfigMap(new ArmrConfigMapValidator(new OpenRedirectOptions()).validateConfigMap(featureKey, entries));
        } else if (featureKey.equals(ArmrHttpConstants.AUTHENTICATE_KEY)) {
            if (entries.length != 0) {
                throw new InvalidArmrRuleException("\"" + featureKey + "\" takes no parameters");
            }
            builder.addSecurityFeature(ArmrHttpFeaturePattern.AUTHENTICATE);
        } else if (featureKey.equals(ArmrHttpConstants.VALIDATE_KEY)) {
            builder.addSecurityFeature(ArmrHttpFeaturePattern.INPUT_VALIDATION)
                    .addInputValidation(ArmrHttpInputValidationValidator.validate(new ArmrList(entries)));
        } else {
            ArmrHttpInjectionType injectionType = entries.length == 1 && entries[0] instanceof ArmrConstant
                    ? ArmrHttpInjectionType.valueOf((ArmrConstant) entries[0]) : null;
            if (injectionType == null) {
                throw new InvalidArmrRuleException("\"" + featureKey + "\" takes one of \"" + ArmrHttpInjectionType.HEADERS
                        + "\" or \"" + ArmrHttpInjectionType.COOKIES + "\"");
            }
            builder.addSecurityFeature(ArmrHttpFeaturePattern.RESPONSE_HEADER_INJECTION).addInjectionType(injectionType);
        }
    }
}
