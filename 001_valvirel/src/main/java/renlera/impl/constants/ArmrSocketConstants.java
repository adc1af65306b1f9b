package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrRuleType;

public final class ArmrSocketConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant SOCKET_KEY = ArmrRuleType.SOCKET.getName();

	/** accept(server: "0.0.0.0"), bind(server: "0.0.0.0", ports: [8000, 8100]), connect(client: "10.0.0.1", port: 443) */
	public static final ArmrConstant ACCEPT_KEY = new ArmrConstant( "accept" );
	public static final ArmrConstant BIND_KEY = new ArmrConstant( "bind" );
	public static final ArmrConstant CONNECT_KEY = new ArmrConstant( "connect" );
	public static final ArmrConstant PORT_KEY = new ArmrConstant( "port" );
	public static final ArmrConstant PORTS_KEY = new ArmrConstant( "ports" );
}
