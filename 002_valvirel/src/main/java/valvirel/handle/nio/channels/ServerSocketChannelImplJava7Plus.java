/*
 * Adds the java.net.SocketOption API to the server socket channel. Options and values are
 * translated to the backend's StandardSocketOptionsEnum and value structs by
 * StandardSocketOptionsMarshalling before calls reach the inherited backend handle. The set of
 * supported options is read from the backend when the instance is created and kept as an
 * unmodifiable set.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.SocketOption;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.net.StandardSocketOptionsMarshalling;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.channels.ServerSocketChannelBackend;

@Inaccessible
@KeepClass
public final class ServerSocketChannelImplJava7Plus
    extends ServerSocketChannelImplJava4Plus
{
    /**
     * Field initializers run after the superclass constructor, so attachedBackend is already set
     * when this first query of the backend's options runs.
     */
    private Set<SocketOption<?>> defaultOptions = getDefaultOptions();

    /**
     * Private; instances are created through the inherited CONSTRUCTOR descriptor in newInstance.
     */
    private ServerSocketChannelImplJava7Plus(ServerSocketChannelBackend backend, SelectorProvider selectorProvider)
    {
        super(backend, selectorProvider);
    }

    @Override
    @KeepClassMember
    public <T> ServerSocketChannel setOption(SocketOption<T> name, T value)
            throws IOException
    {
        attachedBackend.setOption(StandardSocketOptionsMarshalling.toEnum(name), StandardSocketOptionsMarshalling.toValueStruct(name, value));
        return this;
    }

    @Override
    @KeepClassMember
    public Set<SocketOption<?>> supportedOptions()
    {
        // The cached set is reused and is rebuilt only if the field is null.
        if (defaultOptions == null)
        {
            defaultOptions = getDefaultOptions();
        }
        return defaultOptions;
    }

    /**
     * Converts each backend enum to its SocketOption; duplicate enums collapse into one entry, and
     * the returned set rejects modification.
     */
    private Set<SocketOption<?>> getDefaultOptions()
    {
        StandardSocketOptionsEnum[] enums = attachedBackend.supportedOptions();
        final HashSet<SocketOption<?>> options = new HashSet<SocketOption<?>>(enums.length);
        for (StandardSocketOptionsEnum option: enums)
        {
            options.add(StandardSocketOptionsMarshalling.fromEnum(option));
        }
        return Collections.unmodifiableSet(options);
    }

    @Override
    @SuppressWarnings("unchecked")
    @KeepClassMember
    public <T> T getOption(SocketOption<T> name) throws IOException
    {
        // The option is turned into its backend enum for the lookup and then used again to decode
        // the returned value struct into T.
        return (T) StandardSocketOptionsMarshalling.fromValueStruct(name,
                attachedBackend.getOption(StandardSocketOptionsMarshalling.toEnum(name)));
    }
}
