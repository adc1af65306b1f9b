/*
 * Base for extra data that writes itself into a CefEvent as extensions; EMPTY writes nothing.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

@Inaccessible
public abstract class Metadata {
	
	public static final Metadata EMPTY = new Metadata() {
		public void writeCefExtensions(final CefEvent event){
		}
	};
	
	public abstract void writeCefExtensions(CefEvent event);
	
}
