package renlera.impl.sql.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.sql.ArmrSqlVendor;
import renlera.impl.constants.ArmrSqlConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;
import renlera.utils.ObjectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Checks vendor(name) or vendor(name, options: [option, ...]).
 */
public class ArmrSqlVendorValidator implements FirstClassRuleObjectValidator {

    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrSqlVendorValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    public ArmrSqlVendor validateVendor() throws InvalidArmrRuleException {
        ArmrObject vendor = visitorSymbolTable.get(ArmrSqlConstants.VENDOR_KEY.toString());
        if (!(vendor instanceof ArmrList) || ((ArmrList) vendor).isEmpty()
                || !(((ArmrList) vendor).getArmrObject(0) instanceof ArmrConstant)) {
            throw new InvalidArmrRuleException("\"" + ArmrSqlConstants.VENDOR_KEY + "\" declaration must start with the vendor name as a constant");
        }
        ArmrList parameters = (ArmrList) vendor;
        ArmrList options = ArmrList.EMPTY;
        for (int i = 1; i < parameters.size(); i++) {
            ArmrObject parameter = parameters.getArmrObject(i);
            if (!(parameter instanceof ArmrNamedValue)
                    || !ArmrSqlConstants.OPTIONS_KEY.equals(((ArmrNamedValue) parameter).getName())
                    || !isListOfConstants(((ArmrNamedValue) parameter).getArmrObject())) {
                throw new InvalidArmrRuleException("\"" + ArmrSqlConstants.VENDOR_KEY + "\" only takes \""
                        + ArmrSqlConstants.OPTIONS_KEY + "\" as a list of constants after the vendor name");
            }
            options = (ArmrList) ((ArmrNamedValue) parameter).getArmrObject();
        }
        return new ArmrSqlVendorImpl((ArmrConstant) parameters.getArmrObject(0), options);
    }

    private static boolean isListOfConstants(ArmrObject object) {
        if (!(object instanceof ArmrList)) {
            return false;
        }
        for (ArmrObject entry : ((ArmrList) object).getArmrObjects()) {
            if (!(entry instanceof ArmrConstant)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrSqlConstants.VENDOR_KEY);
    }

    private static final class ArmrSqlVendorImpl implements ArmrSqlVendor {
        private final ArmrConstant name;
        private final ArmrList options;

        ArmrSqlVendorImpl(ArmrConstant name, ArmrList options) {
            this.name = name;
            this.options = options;
        }

        @Override
        public ArmrConstant getName() {
            return name;
        }

        @Override
        public ArmrList getOptions() {
            return options;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ArmrSqlVendorImpl && name.equals(((ArmrSqlVendorImpl) o).name)
                    && options.equals(((ArmrSqlVendorImpl) o).options);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(name, options);
        }

        @Override
        public String toString() {
            return name.toString();
        }
    }
}
