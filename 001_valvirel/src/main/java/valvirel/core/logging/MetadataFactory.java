/*
 * Wraps metadata text in a Metadata that adds it to a CefEvent as the metadata extension.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

@Inaccessible
public abstract class MetadataFactory {
	
	private static final Metadata from(String text) {
		if (text == null || text.length() == 0) {
			return Metadata.EMPTY;
		}
		return new MetadataText(text);
	}
	
	public static final Metadata withHeaderInfo(String headerInfo) {
		// The wrapped text is never empty, so even a null argument gives "HeaderInfo":{null}
		// rather than EMPTY.
		return from("\"HeaderInfo\":{" + headerInfo + "}");
	}
	
	private static class MetadataText extends Metadata {
		
		private final String text;

		private MetadataText(final String text) {
			this.text = text;
		}

		public void writeCefExtensions(CefEvent event) {
			event.addExtension("metadata", text);
		}
		
		
	}
	
}
