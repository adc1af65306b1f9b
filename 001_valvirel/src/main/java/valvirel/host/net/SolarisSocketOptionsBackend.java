/*
 * Gives reflective access to one jdk.net.SolarisSocketOptions instance per backend, through
 * handles registered under the NET self-test group. Calls to init0, setFlowOption0, getFlowOption0
 * and flowSupported0 are forwarded to that instance. getFlowOption0 first assembles a
 * jdk.net.SocketFlow from its scalar arguments, so callers never handle SocketFlow objects
 * directly.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.SocketException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public final class SolarisSocketOptionsBackend {

    private final static ConstructorAccess INIT = new ConstructorAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.<init>()V");

    private final static MethodAccess INIT0 = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.init0()V");
    private final static MethodAccess SET_FLOW_OPTION0 = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.setFlowOption0(IIJ)I");
    private final static MethodAccess GET_FLOW_OPTION0 = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.getFlowOption0(ILjdk/net/SocketFlow;)I");
    private final static MethodAccess FLOW_SUPPORTED0 = new MethodAccess(BuiltInSelfTest.NET,
            "jdk/net/SolarisSocketOptions.flowSupported0()Z");

    private final static MethodAccess SOCKET_FLOW_CREATE =
            new MethodAccess(BuiltInSelfTest.NET, "jdk/net/SocketFlow.create()Ljdk/net/SocketFlow;");
    private final static MethodAccess SOCKET_FLOW_SET_PRIORITY =
            new MethodAccess(BuiltInSelfTest.NET, "jdk/net/SocketFlow.priority(I)Ljdk/net/SocketFlow;");
    private final static MethodAccess SOCKET_FLOW_SET_BANDWIDTH =
            new MethodAccess(BuiltInSelfTest.NET, "jdk/net/SocketFlow.bandwidth(J)Ljdk/net/SocketFlow;");
    private final static MethodAccess SOCKET_FLOW_SET_STATUS =
            new MethodAccess(BuiltInSelfTest.NET, "jdk/net/SocketFlow.status(Ljdk/net/SocketFlow$Status;)V");
    private final static MethodAccess SOCKET_FLOW_STATUS_VALUE_OF =
            new MethodAccess(BuiltInSelfTest.NET, "jdk/net/SocketFlow$Status.valueOf(I)Ljdk/net/SocketFlow$Status;");


    /**
     * Built through the no-argument constructor when the backend is created, and the private
     * constructor leaves newInstance as the only way to get one.
     */
    private final Object options = INIT.newInstance();

    private SolarisSocketOptionsBackend() {
    }

    /**************/
    /* Interface */
    /************/

    public static SolarisSocketOptionsBackend newInstance() {
        return new SolarisSocketOptionsBackend();
    }

    public void init0() {
        // Passes an empty argument array because init0 takes no parameters.
        INIT0.invoke(options, new Object[]{});
    }

    public int setFlowOption0(int service, int status, long bandwidth) throws SocketException {
        // The int result is returned as the callee produced it, without being interpreted.
        return SET_FLOW_OPTION0.invokeInt(options, service, status, bandwidth);
    }

    public int getFlowOption0(int service, int priority, long bandwidth, int status) throws SocketException {
        // The flow is assembled in order: create, set priority, set bandwidth, then status. Only
        // after that is it passed with service to getFlowOption0.
        Object flowInHolder = SOCKET_FLOW_CREATE.invokeStatic();
        SOCKET_FLOW_SET_PRIORITY.invoke(flowInHolder, priority);
        SOCKET_FLOW_SET_BANDWIDTH.invoke(flowInHolder, bandwidth);

        // Converts the int status into a SocketFlow.Status through valueOf before it can be stored
        // on the flow.
        Object statusHolder = SOCKET_FLOW_STATUS_VALUE_OF.invoke(flowInHolder, status);
        SOCKET_FLOW_SET_STATUS.invoke(flowInHolder, statusHolder);

        return GET_FLOW_OPTION0.invokeInt(options, service, flowInHolder);
    }

    public boolean flowSupported0() {
        return FLOW_SUPPORTED0.invokeBoolean(options);
    }
}
