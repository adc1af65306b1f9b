/*
 * Socket operation settings: an operation name, flags saying whether client and server sockets
 * apply, and a target address and port range for each socket type.
 */
package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

public interface ArmrSocketOperation extends ArmrObject
{
	ArmrConstant getOperationName();
	
	ArmrBoolean onClientSocket();
	ArmrBoolean onServerSocket();
	
	/**
	 * Each target getter takes the socket type, so client and server sides can have different
	 * address and port values.
	 */
	ArmrString getTargetIpAddress( ArmrSocketType type );
	ArmrInteger getTargetFromPort( ArmrSocketType type );
	ArmrInteger getTargetToPort( ArmrSocketType type );
}
