package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;

import valvirel.host.jaf.FileEntitySecurityWrapper;

/**
 * Serves one host DirectoryStream to the guest one entry at a time.
 */
@Inaccessible
public class UnixDirectoryStreamBackend
{
		private final DirectoryStream<Path> hostStream;
		private final Path directory;
		private Iterator<Path> hostIterator;

		UnixDirectoryStreamBackend(DirectoryStream<Path> hostStream, Path directory) {
			this.hostStream = hostStream;
			this.directory = directory;
		}
		
		public void close() throws IOException {
			if (hostStream != null) {
				hostStream.close();
			}
		}

		/**
		 * Returns null at the end, when there is no stream, or after close, since the iterator
		 * then throws IllegalStateException.
		 */
		public FileEntitySecurityWrapper<Path> iteratorNext() {
			if (hostStream == null) {
				return null;
			}
			try {
				// A DirectoryStream hands out only one iterator, so it is fetched once and reused.
				if (hostIterator == null){
					hostIterator = hostStream.iterator();
				}
				// entries the guest cannot read are skipped
				while (hostIterator.hasNext()) {
					Path path = hostIterator.next();
					if (HostNioFileUtils.getPathSecurityWrapper(directory.resolve(path)).canRead())
					return HostNioFileUtils.getPathSecurityWrapper(path);
				}
			} catch (IllegalStateException e) {
				return null;
			}
			return null;
		}
}
