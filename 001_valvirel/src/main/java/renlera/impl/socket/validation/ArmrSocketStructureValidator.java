package renlera.impl.socket.validation;

import renlera.api.ArmrObject;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.constants.ArmrSocketConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;

import java.util.Map;

public class ArmrSocketStructureValidator extends ArmrRuleStructureValidator2_0Plus {

    public ArmrSocketStructureValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.SOCKET);
    }

    /**
     * A connection action (protect(connection: secure)) only applies to accepted server sockets.
     */
    public void crossValidate(ArmrSocketOperation operation, ArmrAction action) throws InvalidArmrRuleException {
        if (action instanceof ArmrActionWithAttribute
                && !(ArmrSocketConstants.ACCEPT_KEY.equals(operation.getOperationName()) && operation.onServerSocket().toBoolean())) {
            throw new InvalidArmrRuleException("action target \"" + ((ArmrActionWithAttribute) action).getTarget()
                    + "\" is only supported with \"" + ArmrSocketConstants.ACCEPT_KEY + "\" on server sockets");
        }
    }
}
