package sylara.unsafe;

/**
 * Base class of the accessors that reach non-public members of JDK classes. The subclasses are
 * written as plain Java against those members; {@code valvirel.host.zones.MagicAccessorTransformer}
 * rewrites them at load time so that the VM lets them through, and instances are made by that
 * transformer only. Host only: guest code never sees this class.
 */
@Inaccessible
public abstract class PrivilegedAccessor {

    protected PrivilegedAccessor() {
    }
}
