/*
 * Steps through a java.util.Iterator held as Object.
 */
package valvirel.handle.access;

import java.util.Iterator;

import valvirel.core.access.IteratorAccess;

final public class GuestIteratorAccess extends IteratorAccess {
	@Override
	public boolean hasNext(Object iterator) {return ((Iterator)iterator).hasNext();}

	/**
	 * Throws NoSuchElementException once the iterator is exhausted, so call hasNext first.
	 */
	@Override
	public Object next(Object iterator) {return ((Iterator)iterator).next();}
}
