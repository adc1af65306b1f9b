/*
 * Implements a java.nio Selector by forwarding each operation to a SelectorImplBackend handle.
 * register picks a backend registration call by the concrete channel class and wraps the returned
 * backend key in a SelectionKeyImpl that points back at this selector and the channel. The key set
 * and the selected-key set are live views: the backend answers their size, membership, iteration
 * and removal, so no key list is stored on the Java side. Before each select call, cancelled keys
 * are deregistered from their channels and in the host. Close deregisters every registered key,
 * wakes blocked selectors, closes the backend and then makes keys() and selectedKeys() throw.
 */
package valvirel.handle.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import valvirel.core.env.ProGuardNames;
import valvirel.host.nio.channels.SelectionKeyBackend;
import valvirel.host.nio.channels.SelectorImplBackend;

@Inaccessible
public final class SelectorImpl
    extends AbstractSelector
{
    /**
     * Backend handle shared with both set views; every select, wakeup, close and set query goes
     * through it.
     */
    private final SelectorImplBackend attachedBackend;

    /**
     * Used to implement the keys() and selectedKeys() methods of the
     * AbstractSelector:
     * the KeySet (keys), and the SelectedSet (selectedKeys)
     */
    private final KeySet keySet;

    private final SelectedSet selectedSet;

    /**
     * Read by keys() and selectedKeys(), which throw ClosedSelectorException once it is true.
     */
    private boolean closed;

    public SelectorImpl(final SelectorProvider provider,
                        final SelectorImplBackend attachedBackend)
    {
        super(provider);
        this.attachedBackend = attachedBackend;
        // init the keyset and selectedset
        keySet = new KeySet();
        // The views are built empty and then given the backend through a package-visible field
        // rather than a constructor argument, so they must not be queried before this assignment.
        keySet.attachedBackend = attachedBackend;

        selectedSet = new SelectedSet();
        selectedSet.attachedBackend = attachedBackend;
    }

    /**
     * Keys are deregistered but left in the key set (false). wakeup goes through the backend, so
     * it runs before the backend is closed.
     */
    @Override
    public void implCloseSelector()
        throws IOException
    {
        // clean the keys and attachments.
        // true would also remove the keys from the set
        cleanKeys(keySet, false);
        // wake up any thread blocked in select
        wakeup();
        // close the attached selector
        attachedBackend.close();
        closed = true;
    }

    /*
    * Registers the channel's attached backend with the backend selector
    * and wraps the resulting backend key in a SelectionKeyImpl.
    */
    @Override
    public SelectionKey register(final AbstractSelectableChannel ch,
                                 final int ops,
                                 final Object att)
    {
        // The key object is created before the backend call because each register* call receives
        // it, which ties the backend registration to this Java key; its remaining fields are
        // filled in only after the call returns.
        final SelectionKeyImpl sk = new SelectionKeyImpl();

        // call the attachedBackend to provide key
        // depending on the kind of channel
        final SelectionKeyBackend keyHandle;
        // Dispatch is on the concrete implementation class, since each backend register call needs
        // that channel's own backend handle from getAttachedBackend, which a plain
        // AbstractSelectableChannel does not have.
        if(ch instanceof SocketChannelImplJava4Plus)
        {
            final SocketChannelImplJava4Plus sc = (SocketChannelImplJava4Plus)ch;
            keyHandle = attachedBackend.registerSocket(sk,
                                                       sc.getAttachedBackend(),
                                                       ops, att);
        }
        else if(ch instanceof ServerSocketChannelImplJava4Plus)
        {
            final ServerSocketChannelImplJava4Plus ssc = (ServerSocketChannelImplJava4Plus)ch;
            keyHandle = attachedBackend.registerServerSocket(sk,
                                                             ssc.getAttachedBackend(),
                                                             ops, att);
        }
        else if (ch instanceof DatagramChannelImplJava4Plus)
        {
            final DatagramChannelImplJava4Plus sc = (DatagramChannelImplJava4Plus)ch;
            keyHandle = attachedBackend.registerDatagram(sk,
                                                         sc.getAttachedBackend(),
                                                         ops, att);
        }
        else if (ch instanceof PipeImpl.SourceChannel)
        {
            final PipeImpl.SourceChannel sc = (PipeImpl.SourceChannel) ch;
            keyHandle = attachedBackend.registerPipeSource(sk, sc.getAttachedBackend(), ops,
                att);
        }
        else if (ch instanceof PipeImpl.SinkChannel)
        {
            final PipeImpl.SinkChannel sc = (PipeImpl.SinkChannel) ch;
            keyHandle = attachedBackend.registerPipeSink(sk, sc.getAttachedBackend(), ops, att);
        }
        else
        {
            // Any other channel type, including null, ends in IllegalSelectorException. Only the
            // logging differs: classes in the valvirel package hit an assertion, others log a
            // stack trace.
            if(ch!=null)
            {
                final String chNameClass = ch.getClass().getName();

                if(chNameClass.startsWith(ProGuardNames.VALVIREL_PACKAGE))
                {
                    VMLog.__assert(false, "not implemented yet");
                }
                else
                {
                    VMLog.errorWithTrace("DON'T BELIEVE THIS IS IMPLEMENTED YET, ch="+ch+", ch.class="+ch.getClass());
                }
            }
            throw new IllegalSelectorException();
        }


        // set up the SelectionKeyImpl
        sk.attachedBackend = keyHandle;
        // Reached only after one of the register branches produced keyHandle; if a backend call
        // throws, the new key is never returned.
        sk.selector = this;
        sk.channel = ch;
        // The attachment is written through the nested accessor class rather than a plain field
        // store, and the same att object has already been handed to the backend register call.
        PrivilegedAccessor.setAttachment(sk, att);

        return sk;
    }

    /*
    * keys are the registered interests of this selector.
    */
    @Override
    public Set<SelectionKey> keys()
    {
        // Returns the same view object on each call; every answer it gives comes from the backend
        // at the moment the view method is called.
        if(!closed)
        {
            return keySet;
        }
        else
        {
            throw new ClosedSelectorException();
        }
    }

    /*
    * selectedKeys are all the keys that are ready for processing.
    */
    @Override
    public Set<SelectionKey> selectedKeys()
    {
        // Same shared-view behaviour as keys(); removing a handled key from this view is passed to
        // the backend through setRemove or the iterator's remove.
        if(!closed)
        {
            return selectedSet;
        }
        else
        {
            throw new ClosedSelectorException();
        }
    }

    /**
     * Deregisters each SelectionKeyImpl in set, first from its channel via
     * AbstractSelector.deregister and then in the host; with removeFromSet true, the iterator also
     * drops the key from set. Any failure, including an element that is not a SelectionKeyImpl, is
     * asserted and rethrown as InternalError, so the loop stops at the first bad key.
     */
    private void cleanKeys(
        final Set set,
        final boolean removeFromSet)
    {
        // Holds the set's monitor for the whole pass so the iteration and removals are not
        // interleaved with other code that locks the same set.
        synchronized(set)
        {
            if(set.isEmpty())
            {
                // nothing to clean
                return;
            }
            for(Iterator<SelectionKey> keyIt = set.iterator(); keyIt.hasNext();)
            {
                final SelectionKeyImpl key;
                try
                {
                    key = (SelectionKeyImpl)keyIt.next();
                    super.deregister(key);
                    // call into the host to clean up its attachments
                    attachedBackend.deregisterInHost(key.attachedBackend);
                }
                catch(final Throwable t)
                {
                    VMLog.__assert(false, t); // this shouldn't really happen
                    throw new InternalError("Selector error");
                }
                // Removal happens only after both deregistration steps succeeded; the exception
                // path above leaves the key in the set.
                if(removeFromSet)
                {
                    keyIt.remove();
                }
            }
        }
    }

    /**
     * Every select variant first purges cancelled keys with removal, so each cancelled key is
     * deregistered once and the backend has dropped it before it selects; the ready count comes
     * straight from the backend.
     */
    @Override
    public int selectNow()
        throws IOException
    {
        // clean the keys and attachments for cancelled
        cleanKeys(cancelledKeys(), true);
        return attachedBackend.selectNow();
    }

    /**
     * Same purge as selectNow, then a backend select bounded by timeout, which is passed through
     * unchanged.
     */
    @Override
    public int select(final long timeout)
      throws IOException
    {
        // clean the keys and attachments for cancelled
        cleanKeys(cancelledKeys(), true);
        return attachedBackend.select(timeout);
    }

    /**
     * Same purge as selectNow, then an unbounded backend select.
     */
    @Override
    public int select()
        throws IOException
    {
        // clean the keys and attachments for cancelled
        cleanKeys(cancelledKeys(), true);
        return attachedBackend.select();
    }

    /**
     * Returns this selector for chaining, as Selector.wakeup requires; implCloseSelector also uses
     * it to release threads blocked in select.
     */
    @Override
    public Selector wakeup()
    {
        attachedBackend.wakeup();
        return this;
    }

    /**
     * View over the backend's selected keys. size, isEmpty, contains, toString, hashCode,
     * iteration, clear and remove each go to the backend, while add and addAll throw. Membership
     * tests accept only SelectionKeyImpl objects and match them by their backend key handle; any
     * other object, including null, gives false.
     */
    static final class SelectedSet<E>
        extends AbstractSet
    {
        @Inaccessible
        SelectorImplBackend attachedBackend;

        @Override
        public int size()
        {
            return attachedBackend.setSize();
        }

        @Override
        public boolean isEmpty()
        {
            return attachedBackend.setIsEmpty();
        }

        @Override
        public boolean contains(final Object contains)
        {
            if(contains instanceof SelectionKeyImpl)
            {
                return attachedBackend.setContains(((SelectionKeyImpl)contains).attachedBackend);
            }
            else
            {
                return false;
            }
        }

        @Override
        public String toString()
        {
            return attachedBackend.setToString();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Iterator<E> iterator()
        {
            // Each call creates a fresh SelectedIterator, which obtains its own backend iterator.
            return new SelectedIterator(attachedBackend);
        }

        @Override
        public int hashCode()
        {
            return attachedBackend.setHashCode();
        }

        @Override
        public void clear()
        {
            // Unlike KeySet, this view passes clear and remove to the backend, so callers can
            // empty it after handling keys.
            attachedBackend.setClear();
        }

        @Override
        public boolean remove(final Object remove)
        {
            if(remove instanceof SelectionKeyImpl)
            {
                return attachedBackend.setRemove(((SelectionKeyImpl)remove).attachedBackend);
            }
            else
            {
                return false;
            }
        }

        /**
         * add not implemented for the Select Set, keys can only come from the
         * system.
         */
        @Override
        public boolean add(final Object add)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final Collection col)
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Wraps an opaque backend iterator handle. hasNext and remove need only that handle, while
     * next also passes the selector backend and casts the returned object to E.
     */
    static final class SelectedIterator<E>
        implements Iterator
    {
        @Inaccessible
        Object attachedBackend;

        @Inaccessible
        SelectorImplBackend __selector_backend;

        @Inaccessible
        SelectedIterator(final SelectorImplBackend sb)
        {
            __selector_backend = sb;
            // The backend iterator is obtained once at construction, so each SelectedIterator
            // walks its own backend iteration.
            attachedBackend = sb.setIterator();
        }

        @Override
        public boolean hasNext()
        {
            return SelectorImplBackend.iteratorHasNext(attachedBackend);
        }

        @Override
        @SuppressWarnings("unchecked")
        public E next()
        {
            return (E)SelectorImplBackend.iteratorNext(__selector_backend, attachedBackend);
        }

        @Override
        public void remove()
        {
            SelectorImplBackend.iteratorRemove(attachedBackend);
        }
    }


    /**
     * View of the registered keys, answered by the backend. clear, remove, add and addAll all
     * throw UnsupportedOperationException, but removal through its iterator is still passed to the
     * backend by KeySetIterator.
     */
    static final class KeySet<E>
        extends AbstractSet
    {
        @Inaccessible
        SelectorImplBackend attachedBackend;

        @Override
        public int size()
        {
            return attachedBackend.keySetSize();
        }

        @Override
        public boolean isEmpty()
        {
            return attachedBackend.keySetIsEmpty();
        }

        @Override
        public boolean contains(final Object contains)
        {
            if(contains instanceof SelectionKeyImpl)
            {
                return attachedBackend.keySetContains(((SelectionKeyImpl)contains).attachedBackend);
            }
            else
            {
                return false;
            }
        }

        @Override
        public String toString()
        {
            return attachedBackend.keySetToString();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Iterator<E> iterator()
        {
            return new KeySetIterator(attachedBackend);
        }

        @Override
        public int hashCode()
        {
            return attachedBackend.keySetHashCode();
        }

        @Override
        public void clear()
        {
            throw new UnsupportedOperationException("Attempt to clear selector key set");
        }

        @Override
        public boolean remove(final Object remove)
        {
            throw new UnsupportedOperationException("Attempt to remove a key from selector key set");
        }

        @Override
        public boolean add(final Object add)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final Collection col)
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Same shape as SelectedIterator, but bound to the backend's key-set iteration calls.
     */
    static final class KeySetIterator<E>
        implements Iterator
    {
        @Inaccessible
        Object attachedBackend;

        @Inaccessible
        SelectorImplBackend __selector_backend;

        @Inaccessible
        KeySetIterator(final SelectorImplBackend sb)
        {
            __selector_backend = sb;
            attachedBackend = sb.keySetIterator();
        }

        @Override
        public boolean hasNext()
        {
            return SelectorImplBackend.keySetIteratorHasNext(attachedBackend);
        }

        @Override
        @SuppressWarnings("unchecked")
        public E next()
        {
            return (E)SelectorImplBackend.keySetIteratorNext(__selector_backend, attachedBackend);
        }

        @Override
        public void remove()
        {
            SelectorImplBackend.keySetIteratorRemove(attachedBackend);
        }
    }

    /**
     * Writes the attachment field of a new key from register, so the attachment is in place before
     * the key is returned.
     */
    @Inaccessible
    private static final class PrivilegedAccessor
        extends sylara.unsafe.PrivilegedAccessor
    {
        private static void setAttachment(final SelectionKeyImpl sk,
                                          final Object att)
        {
            sk.attachment = att;
        }
    }
}
