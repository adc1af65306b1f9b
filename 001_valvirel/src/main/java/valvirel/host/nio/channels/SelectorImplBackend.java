/*
 * Wraps a host NIO selector for a guest-side selector, registering host channels on it and mapping
 * each host SelectionKey to the guest key object supplied at registration. Guest code reads the
 * host selected-key set and key set through delegating set and keySet methods. Iterators travel as
 * plain Objects, and the static iterator helpers turn each host key back into its guest key
 * through the map. The three select methods are synchronized and each runs purgeInvalidKeys
 * afterwards. Blocking selects are bracketed by socketUtils.setReceiving calls for the current
 * thread.
 */
package valvirel.host.nio.channels;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.utils.ThrowableUtils;
import valvirel.host.misc.SocketUtils;

@Inaccessible public final class SelectorImplBackend {
	private AbstractSelector hostSelector;
	/**
	 * Live views captured once in openSelector; the delegating set methods and the purge checks
	 * read them directly rather than asking the selector again.
	 */
	private Set hostSelectedSet;
	private Set hostKeySet;
	private final SocketUtils socketUtils;
	/**
	 * Must hold an entry for every host key reachable through either host set, or iteratorNext and
	 * keySetIteratorNext fail with InternalError; a concurrent map because registration is not
	 * synchronized while select and purge run under the lock.
	 */
	private ConcurrentHashMap<SelectionKey, Object> hostToGuestKeys;
	
	public SelectorImplBackend() {
		this.socketUtils = new SocketUtils();
		this.hostToGuestKeys = new ConcurrentHashMap<SelectionKey, Object>();
	}
	
	/**
	 * The provider argument is not used; the selector always comes from the default host
	 * SelectorProvider.
	 */
	public static SelectorImplBackend openSelector(Object provider) throws IOException {
		AbstractSelector hostSelector = SelectorProvider.provider().openSelector();
		
		SelectorImplBackend dis = new SelectorImplBackend();
		dis.hostSelector = hostSelector;
		dis.hostSelectedSet = hostSelector.selectedKeys();
		dis.hostKeySet = hostSelector.keys();
		
		return dis;
	}
	
	public void close() throws IOException {
		hostSelector.close();
	}
	
	public void deregisterInHost(SelectionKeyBackend guestKey) {
		SelectionKey hostKey = guestKey.hostKey;
		hostKey.cancel();
		// The mapping is kept while the cancelled host key stays in either host set; it is dropped
		// by purgeInvalidKeys after the next select.
		if (!hostKeySet.contains(hostKey) && !hostSelectedSet.contains(hostKey)) {
			hostToGuestKeys.remove(hostKey);
		}
	}
	
	/**
	 * Registering a channel that is already registered here makes register return the existing
	 * host key, so putIfAbsent finds the earlier guest key and the call ends in an assertion and
	 * InternalError.
	 */
	public SelectionKeyBackend registerSocket(Object guestKey, SocketChannelBackend channel, int ops, Object att) {
		try {
			SelectionKey hostKey = channel.channel.register(hostSelector, ops, att);
			SelectionKeyBackend rc = new SelectionKeyBackend();
			rc.hostKey = hostKey;
			if (hostToGuestKeys.putIfAbsent(hostKey, guestKey) != null) {
				VMLog.__assert(false, "prev mapping exists");
				throw new InternalError("Selector error");
			}
			return rc;
		} catch (ClosedChannelException e) {
			// The ClosedChannelException is handed to rethrowAsUncheckedException; null is
			// returned only if that call comes back normally.
			ThrowableUtils.rethrowAsUncheckedException(e);
			return null;
		}
	}
	
	/**
	 * Same registration and duplicate-key rule as registerSocket, for a server socket channel.
	 */
	public SelectionKeyBackend registerServerSocket(Object guestKey, ServerSocketChannelBackend channel, int ops, Object att) {
		try {
			SelectionKey hostKey = channel.channel.register(hostSelector, ops, att);
			SelectionKeyBackend rc = new SelectionKeyBackend();
			rc.hostKey = hostKey;
			if (hostToGuestKeys.putIfAbsent(hostKey, guestKey) != null) {
				VMLog.__assert(false, "prev mapping exists");
				throw new InternalError("Selector error");
			}
			return rc;
		} catch (ClosedChannelException e) {
			ThrowableUtils.rethrowAsUncheckedException(e);
			return null;
		}
	}
	
	/**
	 * Same registration and duplicate-key rule as registerSocket, for a datagram channel.
	 */
	public SelectionKeyBackend registerDatagram(Object guestKey, DatagramChannelBackend channel, int ops, Object att) {
		try {
			SelectionKey hostKey = channel.channel.register(hostSelector, ops, att);
			SelectionKeyBackend rc = new SelectionKeyBackend();
			rc.hostKey = hostKey;
			if (hostToGuestKeys.putIfAbsent(hostKey, guestKey) != null) {
				VMLog.__assert(false, "prev mapping exists");
				throw new InternalError("Selector error");
			}
			return rc;
		} catch (ClosedChannelException e) {
			ThrowableUtils.rethrowAsUncheckedException(e);
			return null;
		}
	}
	
	/**
	 * Registers the read end of the pipe; the sink end goes through registerPipeSink.
	 */
	public SelectionKeyBackend registerPipeSource(Object guestKey, PipeBackend channel, int ops, Object att) {
		try {
			SelectionKey hostKey = channel.source().register(hostSelector, ops, att);
			SelectionKeyBackend rc = new SelectionKeyBackend();
			rc.hostKey = hostKey;
			if (hostToGuestKeys.putIfAbsent(hostKey, guestKey) != null) {
				VMLog.__assert(false, "prev mapping exists");
				throw new InternalError("Selector error");
			}
			return rc;
		} catch (ClosedChannelException e) {
			ThrowableUtils.rethrowAsUncheckedException(e);
			return null;
		}
	}
	
	/**
	 * Registers the write end of the pipe, with the same duplicate-key rule.
	 */
	public SelectionKeyBackend registerPipeSink(Object guestKey, PipeBackend channel, int ops, Object att) {
		try {
			SelectionKey hostKey = channel.sink().register(hostSelector, ops, att);
			SelectionKeyBackend rc = new SelectionKeyBackend();
			rc.hostKey = hostKey;
			if (hostToGuestKeys.putIfAbsent(hostKey, guestKey) != null) {
				VMLog.__assert(false, "prev mapping exists");
				throw new InternalError("Selector error");
			}
			return rc;
		} catch (ClosedChannelException e) {
			ThrowableUtils.rethrowAsUncheckedException(e);
			return null;
		}
	}
	
	/**
	 * Drops a mapping only when its host key is invalid and in neither host set. For example, a
	 * key cancelled before select is removed from the key set by that select, turns invalid, and
	 * loses its mapping here.
	 */
	private void purgeInvalidKeys() {
		if (hostToGuestKeys.size() == 0) {
			return;
		}
		// The concurrent map's key-set iterator tolerates registrations adding entries during the
		// loop, and it.remove deletes the mapping itself.
		Iterator it = hostToGuestKeys.keySet().iterator();
		while (it.hasNext()) {
			SelectionKey hostKey = (SelectionKey)it.next();
			if (!hostKey.isValid() && !hostSelectedSet.contains(hostKey) && !hostKeySet.contains(hostKey)) {
				it.remove();
			}
		}
	}
	
	/**
	 * Unlike the select methods, registration and deregistration are not synchronized, so they
	 * depend on the concurrent map.
	 */
	public synchronized int selectNow() throws IOException {
		int rc = hostSelector.selectNow();
		purgeInvalidKeys();
		return rc;
	}
	
	public synchronized int select(long timeout) throws IOException {
		int rc = selectImpl(timeout);
		purgeInvalidKeys();
		return rc;
	}
	
	public synchronized int select() throws IOException {
		int rc = selectImpl(0L);
		purgeInvalidKeys();
		return rc;
	}
	
	/**
	 * A timeout of 0 blocks until a key is selected, a wakeup or an interrupt, per the host
	 * selector's rules; selectNow bypasses this path.
	 */
	private int selectImpl(long timeout) throws IOException {
		Thread currentThread = Thread.currentThread();
		try {
			socketUtils.setReceiving(currentThread, true);
			int rc = hostSelector.select(timeout);
			if (rc != 0) {
				socketUtils.hasData = true;
			}
			return rc;
		} finally {
			// Runs in finally so the receiving flag is cleared even when the host select throws.
			socketUtils.setReceiving(currentThread, false);
		}
	}
	
	public void wakeup() {
		hostSelector.wakeup();
	}
	
	
	/**
	 * The set methods act on the host selected-key set, unwrapping any guest key argument to its
	 * hostKey.
	 */
	public int setSize() {
		return hostSelectedSet.size();
	}
	
	public boolean setIsEmpty() {
		return hostSelectedSet.isEmpty();
	}
	
	public boolean setContains(SelectionKeyBackend key) {
		return hostSelectedSet.contains(key.hostKey);
	}
	
	public String setToString() {
		return hostSelectedSet.toString();
	}
	
	/**
	 * The returned raw host iterator must be fed to iteratorNext to yield guest keys.
	 */
	public Object setIterator() {
		return hostSelectedSet.iterator();
	}
	
	public int setHashCode() {
		return hostSelectedSet.hashCode();
	}
	
	/**
	 * Clearing the selected set leaves mappings in place; purgeInvalidKeys drops them later once
	 * their keys are invalid.
	 */
	public void setClear() {
		hostSelectedSet.clear();
	}
	
	public boolean setRemove(SelectionKeyBackend guestKey) {
		return hostSelectedSet.remove(guestKey.hostKey);
	}
	
	public static boolean iteratorHasNext(Object it) {
		return ((Iterator)it).hasNext();
	}
	
	/**
	 * A host key with no mapping, such as one registered on this selector outside the register
	 * methods, triggers the assertion and InternalError.
	 */
	public static Object iteratorNext(SelectorImplBackend hSelector, Object it) {
		SelectionKey hostKey = (SelectionKey)((Iterator)it).next();
		Object guestKey = hSelector.hostToGuestKeys.get(hostKey);
		if (guestKey != null) {
			return guestKey;
		}
		VMLog.__assert(false, "no guest key for=" + hostKey);
		throw new InternalError("Selector error");
	}
	
	public static void iteratorRemove(Object it) {
		((Iterator)it).remove();
	}
	
	
	public int keySetSize() {
		return hostKeySet.size();
	}
	
	public boolean keySetIsEmpty() {
		return hostKeySet.isEmpty();
	}
	
	public boolean keySetContains(SelectionKeyBackend key) {
		return hostKeySet.contains(key.hostKey);
	}
	
	public String keySetToString() {
		return hostKeySet.toString();
	}
	
	/**
	 * Values from this iterator are translated by keySetIteratorNext.
	 */
	public Object keySetIterator() {
		return hostKeySet.iterator();
	}
	
	public int keySetHashCode() {
		return hostKeySet.hashCode();
	}
	
	public static boolean keySetIteratorHasNext(Object it) {
		return ((Iterator)it).hasNext();
	}
	
	public static Object keySetIteratorNext(SelectorImplBackend hSelector, Object it) {
		SelectionKey hostKey = (SelectionKey)((Iterator)it).next();
		Object guestKey = hSelector.hostToGuestKeys.get(hostKey);
		if (guestKey != null) {
			return guestKey;
		}
		VMLog.__assert(false, "no guest key for=" + hostKey);
		throw new InternalError("Selector error");
	}
	
	public static void keySetIteratorRemove(Object it) {
		((Iterator)it).remove();
	}
	

	/**
	 * The same SocketUtils whose receiving flag and hasData field selectImpl updates.
	 */
	public SocketUtils getSocketUtils() {
		return socketUtils;
	}
	
	public AbstractSelector getHostSelector() {
		return hostSelector;
	}
}
