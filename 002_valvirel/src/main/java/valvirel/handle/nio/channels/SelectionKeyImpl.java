package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;

import valvirel.host.nio.channels.SelectionKeyBackend;

/**
 * The key SelectorImpl.register hands out. SelectorImpl sets its fields after the backend has
 * registered the channel; interest and ready sets are kept by the backend key.
 */
@Inaccessible
final class SelectionKeyImpl extends AbstractSelectionKey {

    SelectionKeyBackend attachedBackend;

    SelectorImpl selector;

    SelectableChannel channel;

    @Override
    public SelectableChannel channel() {
        return channel;
    }

    @Override
    public Selector selector() {
        return selector;
    }

    @Override
    public int interestOps() {
        ensureValid();
        return attachedBackend.interestOps();
    }

    @Override
    public SelectionKey interestOps(int ops) {
        ensureValid();
        attachedBackend.interestOps(ops);
        return this;
    }

    @Override
    public int readyOps() {
        ensureValid();
        return attachedBackend.readyOps();
    }

    private void ensureValid() {
        if (!isValid())
            throw new CancelledKeyException();
    }
}
