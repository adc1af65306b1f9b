package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.utils.ObjectUtils;

/**
 * Checks a code block: code(language: java, import: ["java.io.File"]): followed by the source
 * text up to "endcode".
 */
public class ArmrCodeValidator2_0 {

    private final ArmrObject codeObject;
    private final ArmrObject sourceCodeObject;

    public ArmrCodeValidator2_0(ArmrObject codeObject, ArmrObject sourceCodeObject) {
        this.codeObject = codeObject;
        this.sourceCodeObject = sourceCodeObject;
    }

    public ArmrCode validateCode() throws InvalidArmrRuleException {
        if (!(codeObject instanceof ArmrList) || !(sourceCodeObject instanceof ArmrString)) {
            throw new InvalidArmrRuleException("missing \"" + ArmrGeneralConstants.CODE_KEY + "\" declaration");
        }
        ArmrConstant language = null;
        ArmrList imports = ArmrList.EMPTY;
        for (ArmrObject entry : ((ArmrList) codeObject).getArmrObjects()) {
            ArmrObject value = entry instanceof ArmrNamedValue ? ((ArmrNamedValue) entry).getArmrObject() : null;
            if (entry instanceof ArmrNamedValue && ArmrGeneralConstants.LANGUAGE_KEY.equals(((ArmrNamedValue) entry).getName())
                    && value instanceof ArmrConstant) {
                language = (ArmrConstant) value;
            } else if (entry instanceof ArmrNamedValue && ArmrGeneralConstants.IMPORT_KEY.equals(((ArmrNamedValue) entry).getName())
                    && isListOfStrings(value)) {
                imports = (ArmrList) value;
            } else {
                throw new InvalidArmrRuleException("\"" + ArmrGeneralConstants.CODE_KEY + "\" only takes \""
                        + ArmrGeneralConstants.LANGUAGE_KEY + "\" as a constant and \"" + ArmrGeneralConstants.IMPORT_KEY
                        + "\" as a list of strings, found: " + entry);
            }
        }
        if (language == null) {
            throw new InvalidArmrRuleException("\"" + ArmrGeneralConstants.CODE_KEY + "\" requires \"" + ArmrGeneralConstants.LANGUAGE_KEY + "\"");
        }
        if (sourceCodeObject.toString().trim().isEmpty()) {
            throw new InvalidArmrRuleException("\"" + ArmrGeneralConstants.CODE_KEY + "\" block holds no source code");
        }
        return new ArmrCodeImpl(language, imports, (ArmrString) sourceCodeObject);
    }

    private static boolean isListOfStrings(ArmrObject value) {
        if (!(value instanceof ArmrList)) {
            return false;
        }
        for (ArmrObject entry : ((ArmrList) value).getArmrObjects()) {
            if (!(entry instanceof ArmrString)) {
                return false;
            }
        }
        return true;
    }

    private static final class ArmrCodeImpl implements ArmrCode {
        private final ArmrConstant language;
        private final ArmrList imports;
        private final ArmrString sourceCode;

        ArmrCodeImpl(ArmrConstant language, ArmrList imports, ArmrString sourceCode) {
            this.language = language;
            this.imports = imports;
            this.sourceCode = sourceCode;
        }

        @Override
        public ArmrConstant getLanguage() {
            return language;
        }

        @Override
        public ArmrList getImports() {
            return imports;
        }

        @Override
        public ArmrString getSourceCode() {
            return sourceCode;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ArmrCodeImpl && language.equals(((ArmrCodeImpl) o).language)
                    && imports.equals(((ArmrCodeImpl) o).imports) && sourceCode.equals(((ArmrCodeImpl) o).sourceCode);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(language, imports, sourceCode);
        }

        @Override
        public String toString() {
            return ArmrGeneralConstants.CODE_KEY + "(" + ArmrGeneralConstants.LANGUAGE_KEY + ": " + language + "):"
                    + sourceCode + "endcode";
        }
    }
}
