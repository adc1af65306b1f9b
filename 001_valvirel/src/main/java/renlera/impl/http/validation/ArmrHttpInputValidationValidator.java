package renlera.impl.http.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.ArmrHttpValidationType;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.http.ArmrHttpInputValidationImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads an input validation declaration:
 * validate(parameters: ["id"], matchers: [integer-positive], regex: "[0-9]+", omit: ["..."]).
 * The first entry names the validated input type, alone (cookies) or with its targets; method
 * validation takes HTTP methods as matchers: validate(method, matchers: [GET, POST]).
 */
public class ArmrHttpInputValidationValidator {

    private ArmrHttpInputValidationValidator() {
    }

    public static ArmrHttpInputValidation validate(ArmrObject declaration) throws InvalidArmrRuleException {
        String context = "\"" + ArmrHttpConstants.VALIDATE_KEY + "\" declaration";
        if (!(declaration instanceof ArmrList) || ((ArmrList) declaration).isEmpty()) {
            throw new InvalidArmrRuleException(context + " requires the validated input type");
        }
        ArmrObject[] entries = ((ArmrList) declaration).getArmrObjects();
        ArmrHttpValidationType type;
        ArmrList targets = null;
        if (entries[0] instanceof ArmrNamedValue) {
            type = ArmrHttpValidationType.fromConstant(((ArmrNamedValue) entries[0]).getName());
            targets = validateStrings(((ArmrNamedValue) entries[0]).getArmrObject(), context);
        } else {
            type = entries[0] instanceof ArmrConstant ? ArmrHttpValidationType.fromConstant((ArmrConstant) entries[0]) : null;
        }
        if (type == null) {
            throw new InvalidArmrRuleException(context + " must start with one of " + java.util.Arrays.toString(ArmrHttpValidationType.values()));
        }

        List<ArmrObject> matchers = new ArrayList<>();
        ArmrString regex = null;
        ArmrList omit = ArmrList.EMPTY;
        for (int i = 1; i < entries.length; i++) {
            if (!(entries[i] instanceof ArmrNamedValue)) {
                throw new InvalidArmrRuleException(context + " options must be named values, found: " + entries[i]);
            }
            ArmrConstant name = ((ArmrNamedValue) entries[i]).getName();
            ArmrObject value = ((ArmrNamedValue) entries[i]).getArmrObject();
            if (ArmrHttpConstants.MATCHERS_KEY.equals(name) && value instanceof ArmrList) {
                for (ArmrObject matcherName : ((ArmrList) value).getArmrObjects()) {
                    matchers.add(validateMatcher(type, matcherName, context));
                }
            } else if (ArmrHttpConstants.REGEX_KEY.equals(name) && value instanceof ArmrString) {
                regex = validateRegex((ArmrString) value, context);
            } else if (ArmrHttpConstants.OMIT_KEY.equals(name)) {
                omit = validateStrings(value, context);
            } else {
                throw new InvalidArmrRuleException(context + " has an unknown or invalid option \"" + name + "\"");
            }
        }
        if (matchers.isEmpty() && regex == null) {
            throw new InvalidArmrRuleException(context + " requires \"" + ArmrHttpConstants.MATCHERS_KEY
                    + "\" or \"" + ArmrHttpConstants.REGEX_KEY + "\"");
        }
        if (type == ArmrHttpValidationType.METHOD && (regex != null || targets != null)) {
            throw new InvalidArmrRuleException(context + " of \"" + type + "\" only takes HTTP methods as \""
                    + ArmrHttpConstants.MATCHERS_KEY + "\"");
        }
        return new ArmrHttpInputValidationImpl(type, targets, new ArmrList(matchers.toArray(new ArmrObject[0])), regex, omit);
    }

    private static ArmrObject validateMatcher(ArmrHttpValidationType type, ArmrObject matcherName, String context)
            throws InvalidArmrRuleException {
        ArmrObject matcher = null;
        if (matcherName instanceof ArmrConstant) {
            matcher = type == ArmrHttpValidationType.METHOD
                    ? ArmrHttpMethodMatcher.fromConstant((ArmrConstant) matcherName)
                    : ArmrPatternMatcher.fromConstant((ArmrConstant) matcherName);
        }
        if (matcher == null) {
            throw new InvalidArmrRuleException(context + " has an unknown matcher \"" + matcherName + "\"");
        }
        return matcher;
    }

    private static ArmrString validateRegex(ArmrString regex, String context) throws InvalidArmrRuleException {
        try {
            Pattern.compile(regex.toString());
            return regex;
        } catch (PatternSyntaxException e) {
            throw new InvalidArmrRuleException(context + " has an invalid regex: " + e.getMessage(), e);
        }
    }

    private static ArmrList validateStrings(ArmrObject value, String context) throws InvalidArmrRuleException {
        if (value instanceof ArmrList && !((ArmrList) value).isEmpty()) {
            for (ArmrObject entry : ((ArmrList) value).getArmrObjects()) {
                if (!(entry instanceof ArmrString) || ((ArmrString) entry).length() == 0) {
                    throw new InvalidArmrRuleException(context + " lists must hold non-empty strings");
                }
            }
            return (ArmrList) value;
        }
        throw new InvalidArmrRuleException(context + " lists must hold non-empty strings");
    }
}
