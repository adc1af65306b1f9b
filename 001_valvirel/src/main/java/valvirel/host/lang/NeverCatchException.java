package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

/**
 * Runtime exception that is not meant to be caught.
 */
@Inaccessible
public class NeverCatchException extends RuntimeException {
}
