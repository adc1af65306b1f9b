package renlera.impl.socket.validation;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.constants.ArmrSocketConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;
import renlera.utils.NetworkValidationUtils;
import renlera.utils.ObjectUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the one socket operation of a rule: accept, bind or connect, with the addresses of the
 * client and/or server side (client: "10.0.0.1", server: "0.0.0.0") and the ports (port: 443 or
 * ports: [from, to]). A side with no address means every address; no port means every port (0).
 * Without any side, accept and bind apply to the server side and connect to the client side.
 */
public class ArmrSocketOperationValidator implements FirstClassRuleObjectValidator {

    private static final List<ArmrConstant> OPERATIONS = Arrays.asList(
            ArmrSocketConstants.ACCEPT_KEY, ArmrSocketConstants.BIND_KEY, ArmrSocketConstants.CONNECT_KEY);

    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrSocketOperationValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    public ArmrSocketOperation validateOperation() throws InvalidArmrRuleException {
        ArmrConstant operation = null;
        for (ArmrConstant key : OPERATIONS) {
            if (visitorSymbolTable.containsKey(key.toString())) {
                if (operation != null) {
                    throw new InvalidArmrRuleException("socket rule must declare only one of " + OPERATIONS);
                }
                operation = key;
            }
        }
        if (operation == null) {
            throw new InvalidArmrRuleException("socket rule must declare one of " + OPERATIONS);
        }

        Map<ArmrSocketType, ArmrString> addresses = new EnumMap<>(ArmrSocketType.class);
        int fromPort = 0;
        int toPort = 0;
        ArmrObject parameters = visitorSymbolTable.get(operation.toString());
        for (ArmrObject entry : ((ArmrList) parameters).getArmrObjects()) {
            if (!(entry instanceof ArmrNamedValue)) {
                throw new InvalidArmrRuleException("\"" + operation + "\" parameters must be named values");
            }
            ArmrConstant name = ((ArmrNamedValue) entry).getName();
            ArmrObject value = ((ArmrNamedValue) entry).getArmrObject();
            ArmrSocketType type = ArmrSocketType.fromConstant(name);
            if (type != null) {
                if (!(value instanceof ArmrString) || !NetworkValidationUtils.isValidIpAddress(value.toString())) {
                    throw new InvalidArmrRuleException("\"" + name + "\" must be an IP address string");
                }
                addresses.put(type, (ArmrString) value);
            } else if (ArmrSocketConstants.PORT_KEY.equals(name) && value instanceof ArmrInteger) {
                fromPort = toPort = validatePort((ArmrInteger) value);
            } else if (ArmrSocketConstants.PORTS_KEY.equals(name) && value instanceof ArmrList && ((ArmrList) value).size() == 2
                    && ((ArmrList) value).getArmrObject(0) instanceof ArmrInteger
                    && ((ArmrList) value).getArmrObject(1) instanceof ArmrInteger) {
                fromPort = validatePort((ArmrInteger) ((ArmrList) value).getArmrObject(0));
                toPort = validatePort((ArmrInteger) ((ArmrList) value).getArmrObject(1));
                if (fromPort > toPort) {
                    throw new InvalidArmrRuleException("\"" + name + "\" range must not end below its start");
                }
            } else {
                throw new InvalidArmrRuleException("unrecognized \"" + operation + "\" parameter \"" + name + "\"");
            }
        }
        if (addresses.isEmpty()) {
            addresses.put(ArmrSocketConstants.CONNECT_KEY.equals(operation) ? ArmrSocketType.CLIENT : ArmrSocketType.SERVER,
                    NetworkValidationUtils.IPV4_WILDCARD);
        }
        return new ArmrSocketOperationImpl(operation, addresses, new ArmrInteger(fromPort), new ArmrInteger(toPort));
    }

    private static int validatePort(ArmrInteger port) throws InvalidArmrRuleException {
        if (!NetworkValidationUtils.isValidPort(port.toInt())) {
            throw new InvalidArmrRuleException("invalid port " + port);
        }
        return port.toInt();
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return OPERATIONS;
    }

    private static final class ArmrSocketOperationImpl implements ArmrSocketOperation {
        private final ArmrConstant operationName;
        private final Map<ArmrSocketType, ArmrString> addresses;
        private final ArmrInteger fromPort;
        private final ArmrInteger toPort;

        ArmrSocketOperationImpl(ArmrConstant operationName, Map<ArmrSocketType, ArmrString> addresses,
                                ArmrInteger fromPort, ArmrInteger toPort) {
            this.operationName = operationName;
            this.addresses = addresses;
            this.fromPort = fromPort;
            this.toPort = toPort;
        }

        @Override
        public ArmrConstant getOperationName() {
            return operationName;
        }

        @Override
        public ArmrBoolean onClientSocket() {
            return ArmrBoolean.valueOf(addresses.containsKey(ArmrSocketType.CLIENT));
        }

        @Override
        public ArmrBoolean onServerSocket() {
            return ArmrBoolean.valueOf(addresses.containsKey(ArmrSocketType.SERVER));
        }

        @Override
        public ArmrString getTargetIpAddress(ArmrSocketType type) {
            return addresses.get(type);
        }

        @Override
        public ArmrInteger getTargetFromPort(ArmrSocketType type) {
            return addresses.containsKey(type) ? fromPort : null;
        }

        @Override
        public ArmrInteger getTargetToPort(ArmrSocketType type) {
            return addresses.containsKey(type) ? toPort : null;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ArmrSocketOperationImpl)) return false;
            ArmrSocketOperationImpl that = (ArmrSocketOperationImpl) o;
            return operationName.equals(that.operationName) && addresses.equals(that.addresses)
                    && fromPort.equals(that.fromPort) && toPort.equals(that.toPort);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(operationName, addresses, fromPort, toPort);
        }

        @Override
        public String toString() {
            return operationName + "(" + addresses + ", ports: [" + fromPort + ", " + toPort + "])";
        }
    }
}
